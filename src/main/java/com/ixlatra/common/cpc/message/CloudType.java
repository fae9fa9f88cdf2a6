/*
 * Two-value enum telling fully hosted apart from on-premise deployment.
 */
package com.ixlatra.common.cpc.message;

public enum CloudType {

    FULLY_HOSTED,
    ON_PREMISE;

}
