/*
 * Deprecated set of string keys naming properties such as OS details, Java version, timezone,
 * minimum version, endpoint build and product version; implementers inherit them as constants.
 */
package com.ixlatra.common.cpc.message;

@Deprecated
public interface VersionAuthorityMessageProperty {

    public static final String OS_NAME = "os.name";
    public static final String OS_HOSTNAME = "os.hostname";
    public static final String OS_VERSION = "os.version";
    public static final String OS_ARCH = "os.arch";
    public static final String JAVA_VERSION = "java.version";
    public static final String TIMEZONE = "timezone";
    public static final String MIN_VERSION = "minimumVersion";
    public static final String ENDPOINT_BUILD = "endpoint.build";
    public static final String PRODUCT_VERSION = "product.version";
}
