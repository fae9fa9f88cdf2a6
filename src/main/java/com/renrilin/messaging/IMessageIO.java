package com.renrilin.messaging;

/**
 * The read/write side of a message channel: activity times, pending messages and rates.
 */
public interface IMessageIO {
    long getLastReadTime();

    long getLastWriteTime();

    boolean isActive();

    int getNumberPendingMessages();

    double getReadRateInBytesPerSec();

    double getAverageReadRateInBytesPerSec();

    double getWriteRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();
}
