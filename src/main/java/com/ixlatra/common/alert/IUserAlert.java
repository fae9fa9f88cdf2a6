package com.ixlatra.common.alert;

/**
 * An alert about another user.
 */
public interface IUserAlert extends IAlert {

    public int getUserId();
}
