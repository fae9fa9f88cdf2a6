package com.renrilin.backup.identity;

/**
 * Who a computer is: its guid and the user that owns it.
 */
public interface Identity {

    long getGuid();

    int getUserId();
}
