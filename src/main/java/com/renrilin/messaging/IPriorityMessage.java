package com.renrilin.messaging;

/**
 * Marks a message that is written ahead of the ordinary ones.
 */
public interface IPriorityMessage {
}
