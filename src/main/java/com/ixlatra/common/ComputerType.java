package com.ixlatra.common;

import com.renrilin.utils.ArrayUtils;

import java.util.EnumSet;
import java.util.List;

/**
 * <pre>
 * Source : The type of computer that can back up, normal client.
 * Target : A computer which can receive backups.
 * Server : A server instance.
 * Local: Desktop computer with the browser app, does not login to backup archives but provides local access to those on this computer. 
 * Mobile: Backup and restore only via the web service
 * </pre>
 */
public enum ComputerType {
    SERVER, COMPUTER, MOBILE, LOCAL;

    /**
     * Only COMPUTER can back up. MOBILE is in neither set, so it is neither a source nor a target.
     */
    private static final EnumSet<ComputerType> source = EnumSet.of(COMPUTER);
    private static final EnumSet<ComputerType> target = EnumSet.of(SERVER, COMPUTER, LOCAL);

    /**
     * EnumSet.contains returns false for null, so a null type is neither a source nor a target.
     */
    public static boolean isSource(ComputerType type) {
        return source.contains(type);
    }

    public static boolean isTarget(ComputerType type) {
        return target.contains(type);
    }

    /**
     * List of ComputerTypes excluded from licensing.
     */
    public static final List<String> EXCLUDE_FROM_LICENSING =  ArrayUtils.asList(new String[] { SERVER.toString(), LOCAL.toString() });
}
