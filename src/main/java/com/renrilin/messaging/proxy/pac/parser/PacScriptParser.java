package com.renrilin.messaging.proxy.pac.parser;

/**
 * Runs a PAC script: evaluate calls its FindProxyForURL(url, host) and returns the rule text,
 * such as "PROXY a:8080; DIRECT".
 */
public abstract class PacScriptParser {
    /**
     * The functions a PAC script may call besides its own, in JavaScript. The two that need the
     * network (dnsResolve, myIpAddress) call java.net.InetAddress.
     */
    protected static final String PAC_FUNCTIONS = ""
            + "function isPlainHostName(host) { return host.indexOf('.') < 0; }\n"
            + "function dnsDomainIs(host, domain) { host = String(host); domain = String(domain);"
            + " return host.length >= domain.length && host.substring(host.length - domain.length) == domain; }\n"
            + "function localHostOrDomainIs(host, hostdom) { return host == hostdom || hostdom.lastIndexOf(host + '.', 0) == 0; }\n"
            + "function dnsResolve(host) { try { return String(java.net.InetAddress.getByName(host).getHostAddress()); }"
            + " catch (e) { return null; } }\n"
            + "function myIpAddress() { try { return String(java.net.InetAddress.getLocalHost().getHostAddress()); }"
            + " catch (e) { return '127.0.0.1'; } }\n"
            + "function isResolvable(host) { return dnsResolve(host) != null; }\n"
            + "function dnsDomainLevels(host) { return String(host).split('.').length - 1; }\n"
            + "function convert_addr(ipchars) { var b = String(ipchars).split('.');"
            + " return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff); }\n"
            + "function isInNet(host, pattern, mask) { var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host);"
            + " if (ip == null) { return false; }"
            + " return (convert_addr(ip) & convert_addr(mask)) == (convert_addr(pattern) & convert_addr(mask)); }\n"
            + "function shExpMatch(str, shexp) { var re = String(shexp).replace(/[.+^${}()|\\[\\]\\\\]/g, '\\\\$&')"
            + ".replace(/\\*/g, '.*').replace(/\\?/g, '.'); return new RegExp('^' + re + '$').test(str); }\n"
            + "var PAC_DAYS = ['SUN','MON','TUE','WED','THU','FRI','SAT'];\n"
            + "function weekdayRange(wd1, wd2, gmt) { var d = new Date(); var today = (wd2 == 'GMT' || gmt == 'GMT') ? d.getUTCDay() : d.getDay();"
            + " var a = PAC_DAYS.indexOf(wd1); var b = (wd2 && wd2 != 'GMT') ? PAC_DAYS.indexOf(wd2) : a;"
            + " return a <= b ? (today >= a && today <= b) : (today >= a || today <= b); }\n"
            + "function timeRange(h1, h2, gmt) { var d = new Date(); var h = (h2 == 'GMT' || gmt == 'GMT') ? d.getUTCHours() : d.getHours();"
            + " if (h2 === undefined || h2 == 'GMT') { return h == h1; } return h1 <= h2 ? (h >= h1 && h < h2) : (h >= h1 || h < h2); }\n";

    protected final PacScriptSource source;

    protected PacScriptParser(PacScriptSource source) {
        this.source = source;
    }

    /**
     * Gives the rule text for one request by calling the script's FindProxyForURL(url, host); host
     * is passed separately rather than parsed from url, so callers must supply both.
     */
    public abstract String evaluate(String url, String host) throws Exception;
}
