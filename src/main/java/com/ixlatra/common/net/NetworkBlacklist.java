/*
 * Decides whether the network interface that owns a local address should be avoided, by matching
 * it against two pattern lists. The interface is excluded if its name, display name or MAC matches
 * the interface list. It is also excluded if it carries the SSID the native helper reports and
 * that SSID matches the wireless list. Only Windows and Mac are checked; elsewhere, and whenever
 * lookup fails, the answer is false.
 */
package com.ixlatra.common.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.net.Network;
import com.renrilin.os.CPNative;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.net.NetworkInterface;

public class NetworkBlacklist {

    private static final Logger log = Logger.getLogger(NetworkBlacklist.class.getName());

    private static final String MAC_ADDR_SEP = ":";

    /**
     * Errs toward not blacklisting. An address with no owning interface returns false, and so does
     * any exception, which is logged as a warning through a DebugException wrapper.
     */
    public static boolean isBlackListed(String address, PatternList networkInterfacesExcludes, PatternList wirelessExcludes,
            CPNative nativeHelper)
    {
        // only applies to windows & mac currently
        if (!SystemProperties.isOs(Os.Windows) && !SystemProperties.isOs(Os.Macintosh)) {
            return false;
        }

        try {

            NetworkInterface ni = Network.getNetworkInterfaceForAddress(address);
            if (ni == null) {
                return false;
            }

            // Interface patterns are checked first, so the native helper is called only when none
            // of them match.
            boolean networkExcluded = isNetworkExcluded(ni, networkInterfacesExcludes);
            if (networkExcluded) {
                return true;
            }

            boolean wirelessExcluded = isWirelessExcluded(ni, wirelessExcludes, nativeHelper);
            if (wirelessExcluded) {
                return true;
            }

            // nope
            return false;

        } catch (Exception e) {
            DebugException d = new DebugException("Exception checking network blacklist! address=" + address + ", " + e, e);
            log.warn(d.getMessage(), d);
            return false;
        }
    }

    private static boolean isNetworkExcluded(NetworkInterface ni, PatternList networkInterfacesExcludes) throws Exception {
        String niName = ni.getName();
        String niDisplayName = ni.getDisplayName();
        // The MAC is rendered with colons and may be null, in which case only the two names are
        // checked.
        String niMac = Network.macToString(ni, MAC_ADDR_SEP);

        // is NI name excluded?
        boolean excluded = networkInterfacesExcludes.match(niName)
                || networkInterfacesExcludes.match(niDisplayName);
        if (excluded) {
            return true;
        }

        if (niMac != null) {
            // is MAC address excluded?
            boolean macAddressExcluded = isMacAddressExcluded(networkInterfacesExcludes, niMac);
            if (macAddressExcluded) {
                return true;
            }
        }

        return false;
    }

    private static boolean isWirelessExcluded(NetworkInterface ni, PatternList wirelessExcludes, CPNative nativeHelper) throws Exception {
        // is this a wireless network device in the Wireless Exclude list?
        String[] currentSSIDAndMAC = nativeHelper.currentSSIDAndMAC();
        if (currentSSIDAndMAC != null && currentSSIDAndMAC.length == 2) {
            String currentSSID = currentSSIDAndMAC[0];
            String macForSSID = currentSSIDAndMAC[1];

            String niMac = Network.macToString(ni, MAC_ADDR_SEP);

            // The SSID list is consulted only when the SSID's MAC belongs to this interface, so a
            // matching SSID on another adapter does not exclude this one.
            if (macsMatch(macForSSID, niMac)) {
                // is SSID excluded?
                return wirelessExcludes.match(currentSSID);
            }
        }
        return false;
    }

    /**
     * Tries the MAC as given, then with dashes turned to colons, then with colons turned to
     * dashes, so a pattern written with either separator can match. For example, aa:bb:cc:dd:ee:ff
     * is also tried as aa-bb-cc-dd-ee-ff.
     */
    static boolean isMacAddressExcluded(PatternList excludes, String niMac) {
        boolean matchMac = excludes.match(niMac)
                || excludes.match(macWithColons(niMac))
                || excludes.match(macWithDashes(niMac));
        if (matchMac) {
            return true;
        }

        return false;
    }

    // Returns true if mac1 and mac2 are the same mac address
    static boolean macsMatch(String mac1, String mac2) {
        // Ignores case and separator style. For example, "AA-BB-CC-01-02-03" and
        // "aa:bb:cc:01:02:03" still differ after lowercasing, but both become aa:bb:cc:01:02:03 in
        // colon form, so they match. A null on either side gives false.
        if (mac1 != null && mac2 != null) {
            mac1 = mac1.toLowerCase();
            mac2 = mac2.toLowerCase();
            // test matching
            boolean match = mac1.equals(mac2);
            if (match) {
                return true;
            }
            // test matching with : separator
            boolean match2 = macWithColons(mac1).equals(macWithColons(mac2));
            if (match2) {
                return true;
            }
            // test matching with - separator
            return macWithDashes(mac1).equals(macWithDashes(mac2));
        }
        return false;
    }

    static String macWithColons(String mac) {
        return mac.replace('-', ':');
    }

    static String macWithDashes(String mac) {
        return mac.replace(':', '-');
    }
}
