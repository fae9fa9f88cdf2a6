/*
 * Lists three cluster kinds as enum constants with no extra behavior.
 */
package com.ixlatra.common;

public enum ClusterType {
    CONSUMER, BUSINESS, ENTERPRISE 
}
