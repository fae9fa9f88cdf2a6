/*
 * Answers two questions about a network endpoint. parseProtocolHostAndPort splits an address into
 * protocol, host and port, first with java.net.URL and, when that rejects the text, with
 * URL_PARSER. isReachable opens a fresh TCP socket for each attempt and resolves the host on a
 * daemon thread, so resolution is bounded by the connect timeout. It retries some socket failures
 * until the retry window closes. The outcome of each test is gathered in a ConnectivityTestResult.
 */
package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectivityTester {
    private static final Logger log = LoggerFactory.getLogger(ConnectivityTester.class.getName());

    /**
     * Group 1 is an optional listed protocol, group 2 the host up to the first colon, slash,
     * question mark or hash, group 3 an optional numeric port, and group 4 the rest;
     * "myhost.example:1234" gives null, "myhost.example" and "1234".
     */
    static final Pattern URL_PARSER = Pattern.compile("\\A(?:(ldaps?|https?|file|ftps?|sftp)://)?([^:/?#]*)?:?(\\d+)?/?(.*)?$");

    /**
     * Use the URL or our URL pattern to populate [0]=protocol, [1]=host, [2]=port.
     */
    public static String[] parseProtocolHostAndPort(String urlString) throws MalformedURLException {
        String protocol = null;
        String host = null;
        String port = null;

        try {
            final URL url = new URL(urlString);
            protocol = url.getProtocol();
            host = url.getHost();
            if (url.getPort() > 0) {
                port = String.valueOf(url.getPort());
            }
        } catch (MalformedURLException mue) {
            final Matcher m = URL_PARSER.matcher(urlString);
            if (m.find()) {
                protocol = m.group(1);
                host = m.group(2);
                port = m.group(3);
            } else {
                throw mue;
            }
        }

        return new String[] {protocol, host, port,};
    }

    public static ConnectivityTestResult isReachable(final String address, final int port, final int connectTimeout, final long retryDuration) {

        log.info("Connectivity testing " + address + ", port=" + port + ", connectTimeout(ms)=" + connectTimeout + ", retryDuration(ms)=" + retryDuration);

        final ConnectivityTestResult result = new ConnectivityTestResult();

        final long start = System.currentTimeMillis();
        long duration = 0;

        try {
            // Each pass uses a new socket, which the finally block shuts down whether the attempt
            // connected, failed or returned.
            do {
                final Socket s = new Socket();

                try {
                    // An address that does not resolve within connectTimeout leaves socketAddress
                    // null; no connect is tried, and the result returns at once with reachable
                    // false.
                    result.socketAddress = getSocketAddress(address, port, connectTimeout);
                    if (result.socketAddress != null) {
                        s.connect(result.socketAddress, connectTimeout);
                        final boolean connected = s.isConnected();
                        result.reachable = connected;
                    }

                    result.duration = System.currentTimeMillis() - start;

                    log.info("Connectivity test done. " + address + ", " + result);

                    return result;
                } catch (Exception e) {
                    result.exception = e;

                    if (retryDuration > 0) {
                        // BindException is tested before SocketException because it is a subclass;
                        // ConnectException, also a SocketException, takes the delayed-retry
                        // branch.
                        if (e instanceof BindException) {
                            ThreadUtils.delay(connectTimeout); // wait for port to come free then try again
                        } else if (e instanceof SocketTimeoutException) {
                            // In a do-while, continue jumps to the loop condition, so a timed-out
                            // attempt is retried at once while the window is open.
                            continue; // we can just try again
                        } else if (e instanceof SocketException) {
                            // no host route, so wait for it to come back, then try again
                            ThreadUtils.delay(connectTimeout);
                        } else {
                            throw e; // don't know how to help these other problems
                        }
                    } else {
                        throw e; // no retry so just rethrow the exception caught
                    }

                } finally {
                    shutdownSocket(s);
                }

            } while (retryDuration > 0 && (duration = System.currentTimeMillis() - start) < retryDuration);

        } catch (Exception e) {
            result.exception = e;
        }

        // duration is the elapsed time at the last loop check and stays 0 when no retry window was
        // given. With connectTimeout 1000 and retryDuration 2000 against a refused port, the first
        // attempt plus a 1000 ms wait leaves about 1000 ms elapsed, so a second attempt runs, and
        // after that the check ends the loop.
        log.info("Failed to connect after duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", connectTimeout=" + connectTimeout + ", e=" + result.exception);
        result.duration = duration;
        return result;
    }

    //
    // PRIVATE UTILS
    //

    private static void shutdownSocket(final Socket s) {
        // Each step is guarded on its own, since shutting down an unconnected socket throws and
        // close must still run.
        try {
            s.shutdownOutput();
        } catch (Exception e) {
            // don't care
        }
        try {
            s.shutdownInput();
        } catch (Exception e) {
            // don't care
        }
        try {
            s.close();
        } catch (Exception e) {
            // don't care
        }
    }

    /**
     * The caller waits at most timeout ms and gets null if no address was stored, including when
     * the constructor throws, for example for a port outside 0 to 65535. A timeout of 0 makes wait
     * block until notified.
     */
    private static InetSocketAddress getSocketAddress(final String addr, final int port, final int timeout) {
        final InetSocketAddress[] socketAddress = new InetSocketAddress[1];

        final Thread resolver = new Thread() {
            @Override
            public void run() {
                super.run();
                socketAddress[0] = new InetSocketAddress(addr, port);
                synchronized (socketAddress) {
                    socketAddress.notify();
                }
            }
        };
        resolver.setDaemon(true);

        // resolve in the background so the wait below can time out
        resolver.start();

        synchronized (socketAddress) {
            // If the resolver has already finished, the wait is skipped, because its notify has
            // already happened.
            if (socketAddress[0] == null) {
                try {
                    socketAddress.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return socketAddress[0];
    }

    /**
     * isReachable sets these fields directly; the getters only expose them.
     */
    public static class ConnectivityTestResult {
        private InetSocketAddress socketAddress;
        private boolean reachable;
        private long duration;
        private Exception exception;

        public ConnectivityTestResult() {
        }

        public ConnectivityTestResult(final boolean reachable) {
            this.reachable = reachable;
        }

        //
        // GETTERS & SETTERS
        //

        public InetSocketAddress getSocketAddress() {
            return socketAddress;
        }

        public void setSocketAddress(final InetSocketAddress socketAddress) {
            this.socketAddress = socketAddress;
        }

        public boolean isReachable() {
            return reachable;
        }

        public long getDuration() {
            return duration;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            // Prints the address (empty when unresolved), then the reachable flag, the elapsed
            // milliseconds and any stored exception.
            return (socketAddress != null ? socketAddress : "") + " " + reachable + " in " + duration + " ms" + (exception != null ? ", ERROR: " + exception : "");
        }

        /**
         * Tries a sample host with a 1000 ms connect timeout and a 2000 ms retry window.
         */
        public static void main(final String[] args) {
            final String addr = "testhost.example";
            final int port = 7142;
            final ConnectivityTestResult result = ConnectivityTester.isReachable(addr, port, 1000, 2000);
            System.out.println(addr + ": " + result);
        }
    }

    public static void main(final String[] args) throws Exception {
        final URL url = new URL("http://ldap.corp.example/dc=example,dc=com");
        System.out.println(url.getProtocol());
        System.out.println(url.getPort());

        match("myhost.example");
        match("myhost.example:1234");
        match("http://myhost.example");
        match("https://myhost.example:443/hi/mom?nevermore");
        match("ldaps://myhost.example:363?joe=x");
        match("ftp://192.168.1.1#t=abc");
        match("file:///etc/hosts");
    }

    private static void match(final String url) {
        System.out.println("====================");
        System.out.println(url);
        final Pattern urlParser = ConnectivityTester.URL_PARSER;
        final Matcher m = urlParser.matcher(url);
        if (m.find()) {
            // The loop runs while i is below groupCount, so groups 1 to 3 are printed.
            for (int i = 1; i < m.groupCount(); i++) {
                System.out.println("" + i + ": " + m.group(i));
            }
        } else {
            System.out.println("No match");
        }
    }
}
