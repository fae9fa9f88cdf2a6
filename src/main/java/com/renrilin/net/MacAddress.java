/*
 * Identifies the host by a hardware address scraped from OS command output. os.name picks the
 * Windows or Linux reader. Each reader runs a command, scans its lowercased output line by line
 * and stops at the first match, and release then closes the process streams and destroys the
 * process. Any exception is logged and handled as no match.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the machine's MAC address as an identifier for the client.
 *
 * Currently we only implement getting the address from two OS's - run the agent elsewhere and we'll identify that
 * address as "NA".
 */
public class MacAddress {
    private static final Logger log = LoggerFactory.getLogger(MacAddress.class.getName());


    /**
     * Get the MAC address of the client machine. If unrecognized, we'll return NA for not available.
     */
    public static String getMacAddress() {
        String mac = null;

        try {
            // A null os.name skips both readers.
            String osName = SystemProperties.getOptional("os.name");
            log.trace("os.name=" + osName);
            if (osName != null) {
                // Lowercasing lets names such as "Windows 10" match the substring "window".
                osName = osName.toLowerCase();
                if (osName.indexOf("window") > -1) {
                    mac = getWindowsMacAddress();
                } else if (osName.indexOf("linux") > -1) {
                    mac = getLinuxMacAddress();
                }
            }
        } catch (Exception e) {
            log.info("Exception", e);
        }

        if (mac == null) {
            mac = "NA";
        }
        log.trace("mac=" + mac);

        return mac;
    }


    private static String getWindowsMacAddress() throws Exception {
        String mac = null;

        Process p = Runtime.getRuntime().exec("ipconfig /all");
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.toLowerCase();
            if (line.indexOf("physical") > -1) {
                // Takes everything after the first colon of the first line containing "physical",
                // trimmed and lowercased; a line with no colon is returned whole, since indexOf
                // gives -1 and substring then starts at 0.
                mac = line.substring(line.indexOf(':') + 1).trim();
                break;
            }
        }
        release(p);

        return mac;
    }

    private static void release(Process p) throws IOException {
        try {
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
        } finally {
            // destroy runs even if closing a stream throws, and the process is ended without its
            // remaining output being read.
            p.destroy();
        }
    }

    private static String getLinuxMacAddress() throws Exception {
        String mac = null;

        Process p = Runtime.getRuntime().exec("/sbin/ifconfig eth0");
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {

            line = line.toLowerCase();
            int hwInd = -1;

            if ((hwInd = line.indexOf("hwaddr")) > -1) {
                // 6 is the length of "hwaddr", so the rest of that line after it is taken, trimmed
                // and lowercased.
                mac = line.substring(hwInd + 6).trim();
                break;
            }
        }
        release(p);

        return mac;
    }

    public static void main(String[] args) {
        System.out.println("MAC=" + getMacAddress());
    }
}
