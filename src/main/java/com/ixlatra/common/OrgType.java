/*
 * Names three organization kinds: consumer, business and enterprise.
 */
package com.ixlatra.common;

public enum OrgType {

    CONSUMER, BUSINESS, ENTERPRISE;

}
