package com.ixlatra.common;

/**
 * Marker for the objects the service exchanges with the authority server (users, computers).
 */
public interface ICPCApi {
}
