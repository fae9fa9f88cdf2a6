/*
 * Serves TCP clients by sending back the IPv4 address and port their connection arrived from, and
 * provides a static client call that asks such a server for that public endpoint. listen binds the
 * server socket, defaults the external location to the bind address and starts a Runner thread
 * that answers one connection at a time; stop clears the run flag and closes the socket to end
 * that loop. Each reply is 8 bytes: 4 address bytes, then the port as a 4-byte big-endian int,
 * which reflect decodes into a public address returned alongside the local endpoint it used.
 */
package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

class Reflector {
    private static Logger       log                         = LoggerFactory.getLogger( Reflector.class.getName() );

    private static final int    CONNECT_TIMEOUT             = 1000;

    /**
     * Integer.SIZE >>> 3 is 32 / 8 = 4 bytes; the port is also sent as a full 4-byte int, so a
     * reply totals 8 bytes.
     */
    private static final int    IP_V4_ADDRESS_SIZE          = Integer.SIZE >>> 3;
    private static final int    PORT_SIZE                   = Integer.SIZE >>> 3;
    private static final int    IP_V4_ADDRESS_PORT_SIZE     = IP_V4_ADDRESS_SIZE + PORT_SIZE;

    private final String           threadName;
    
    /**
     * Volatile so the Runner thread sees stop() clearing it.
     */
    private volatile boolean    shouldRun                   = false;
    private ServerSocket        server                      = null;
    private InetSocketAddress   bindAddress                 = null;

    private Location            externalLocation;

    
    Reflector() {
        this( "Reflector" );
    }

    Reflector( String threadName ) {
        this.threadName = threadName;
    }
    
    /**
     * Needs to be called to set the location that is shared as reflected to all who connect 
     */
    void setExternalLocation( final Location externalLocation ) {
        this.externalLocation = externalLocation;
    }
    
    Location getExternalLocation() {
        return externalLocation;
    }

    void listen( InetSocketAddress bindAddress ) throws IOException {
        this.bindAddress = bindAddress;
        // assume that the bindAddress is the external location if we havent already set one - public sockets only?
        if( this.externalLocation == null ) {
            this.externalLocation = new Location( bindAddress );
        }
        
        if( this.server == null ) {
            this.server = new ServerSocket();
        }

        this.server.bind( bindAddress );

        // The flag keeps repeated listen calls from starting a second Runner while one is running.
        if( !shouldRun ) {
            shouldRun = true;
            Thread t = new Thread( new Runner(), threadName );
            t.start();
        }
    }

    /**
     * Closing the server makes a blocked accept throw, letting the Runner reach its shouldRun
     * check and exit.
     */
    void stop() {
        shouldRun = false;
        if( server != null ) {
            try {
                server.close();
            } catch ( IOException e ) {
                // ignore
            }
        }
    }

    /**
     * Returns the [ addr , bindAddr ].
     * 
     * @throws Exception
     */
    static InetSocketAddress[] reflect( final InetSocketAddress address, InetSocketAddress bindAddress, long retryDuration ) throws Exception {
        // With retryDuration <= 0 there is exactly one attempt and any failure propagates;
        // otherwise attempts repeat until retryDuration milliseconds have passed since start, with
        // duration updated only in the loop condition.
        long start = System.currentTimeMillis();
        long duration = 0L;
        int bindExceptionCount = 0;
        int socketTimeoutExceptionCount = 0;
        int socketExceptionCount = 0;
        do {
            // Each attempt uses a fresh socket, which the finally block closes whether or not the
            // attempt succeeded.
            Socket s = new Socket();
            try {
                // Reuse lets a retry bind the same local endpoint soon after the previous
                // attempt's socket was closed.
                s.setReuseAddress( true );
                s.setTcpNoDelay( true );
                // A reflector that accepts but stays silent causes a SocketTimeoutException after
                // 2 seconds, which counts as retryable.
                s.setSoTimeout( 2000 );
                // A null bindAddress lets the socket pick an ephemeral port on a local address.
                s.bind( bindAddress );
                if( log.isTraceEnabled() ) {
                    log.trace( "Reflector: BEFORE connect - duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress );
                }
                s.connect( address, CONNECT_TIMEOUT );
                // Recording the real local endpoint tells the caller which port was used, and
                // since the variable outlives this attempt, later retries bind to that same
                // endpoint.
                bindAddress = new InetSocketAddress( s.getLocalAddress(), s.getLocalPort() );
                if( log.isTraceEnabled() ) {
                    log.trace( "Reflector: AFTER connect - duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress );
                }
                byte[] addr = new byte[IP_V4_ADDRESS_SIZE];
                // A short read means the reflector closed before sending the whole address.
                if ( s.getInputStream().readNBytes( addr, 0, addr.length ) < addr.length ) {
                    throw new IOException( "Reflector: End of the stream has been reached reading addr. duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress );
                }
                byte[] port = new byte[PORT_SIZE];
                if ( s.getInputStream().readNBytes( port, 0, port.length ) < port.length ) {
                    throw new IOException( "Reflector: End of the stream has been reached reading port. duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress );
                }
    
                // Four bytes always yield an IPv4 address here, so this call cannot fail on the
                // address length.
                InetAddress iaddr = InetAddress.getByAddress( addr );
                int iport = getInt( port );
                InetSocketAddress publicAddress = new InetSocketAddress( iaddr, iport );
                
                return new InetSocketAddress[] { publicAddress, bindAddress };
            } catch (Exception e) {
                // BindException is tested before SocketException because it is a subclass;
                // SocketTimeoutException is not a SocketException and needs its own branch.
                if (retryDuration > 0) {
                    if (e instanceof BindException) {
                        bindExceptionCount++;
                        Thread.sleep(1000); // retrying immediately gives the same error...
                    } else if (e instanceof SocketTimeoutException) {
                        socketTimeoutExceptionCount++;
                        // no sleep here, the timeout already took time from our duration
                    } else if (e instanceof SocketException) {
                        socketExceptionCount++;
                        Thread.sleep(1000);
                    } else {
                        // Other errors, including the IOException for a short reply, are rethrown
                        // at once even while retry time remains.
                        throw e;
                    }
                    log.trace( e.getClass().getName() + ": duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress + ", bindExceptionCount=" + bindExceptionCount + ", socketTimeoutExceptionCount=" + socketTimeoutExceptionCount + ", socketExceptionCount=" + socketExceptionCount + ", " + e );
                } else {
                    throw e;
                }
            } finally {
                // abortive close so the connection doesn't linger
                try {
                    s.setSoLinger( true, 0 );
                } catch ( Exception e ) {
                    // ignore
                }
                // Closed even after a successful return, since the public address has already been
                // read.
                shutdownSocket( s );
            }
        } while (retryDuration > 0 && (duration = (System.currentTimeMillis() - start)) < retryDuration);
        
        // Reached only when retryDuration > 0 and every retryable failure used up the time; the
        // counters show which failures happened.
        throw new IOException( "Failed to reflect after duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress + ", bindExceptionCount=" + bindExceptionCount + ", socketTimeoutExceptionCount=" + socketTimeoutExceptionCount + ", socketExceptionCount=" + socketExceptionCount );
    }

    /**
     * Needs at least 4 bytes; for example 0x00 0x00 0x1F 0x90 gives 0x1F90 = 8080.
     */
    static int getInt( byte[] b ) {
        // big-endian
        return ( ( b[3] & 0xFF ) << 0 ) + ( ( b[2] & 0xFF ) << 8 ) + ( ( b[1] & 0xFF ) << 16 ) + ( ( b[0] & 0xFF ) << 24 );
    }

    /**
     * Each step has its own try so a failure in one, such as shutting down an unconnected socket,
     * still lets close run.
     */
    private static void shutdownSocket( Socket s ) {
        try {
            s.shutdownOutput();
        } catch ( Exception e ) {
            // ignore
        }

        try {
            s.shutdownInput();
        } catch ( Exception e ) {
            // ignore
        }

        try {
            s.close();
        } catch ( Exception e ) {
            // ignore
        }
    }

    /**
     * Serves clients one after another on a single thread: accept, write 8 bytes, close.
     */
    private final class Runner implements Runnable {
        // assumption that we dont act as clients - its a reflector only...
        public void run() {
            log.info( "Reflector STARTED on " + bindAddress + ", externalLocation=" + externalLocation);
            try {
                // One buffer is reused for every client and cleared before each reply.
                ByteBuffer buffer = ByteBuffer.allocate( IP_V4_ADDRESS_PORT_SIZE );

                while ( shouldRun ) {
                    Socket client = null;
                    try {
                        // Blocks until a client connects; after stop() closes the server this
                        // throws a SocketException, which is logged before the loop condition ends
                        // the thread.
                        client = server.accept();
                        client.setTcpNoDelay( true );
                        buffer.clear();

                        // use the address seen on the client socket so the translation is reflected
                        InetAddress addr = client.getInetAddress();
                        // The remote port as seen by this server, after any address translation,
                        // is what the client wants to learn.
                        int port = client.getPort();
                        // ByteBuffer is big-endian by default, so the port bytes come out in the
                        // order getInt reads them.
                        buffer.put( addr.getAddress() );
                        buffer.putInt( port );
                        buffer.flip();
                        // The whole backing array is written, which is exactly the 8 bytes just
                        // filled.
                        client.getOutputStream().write( buffer.array() );
                        client.getOutputStream().flush();

                        if( log.isDebugEnabled() ) {
                            log.debug( "Reflector served request for " + addr + ":" + port );
                        }
                    } catch ( SocketException e ) {
                        // this happens if the socket is closed, i.e -> Socket closed - its pretty benign
                        log.warn( "SocketException in Reflector - e=" + e );
                    } catch ( Exception e ) {
                        log.warn( "Exception in Reflector!! " + e, e );
                    } finally {
                        if( client != null ) {
                            // abortive close so the connection doesn't linger
                            try {
                                client.setSoLinger( true, 0 );
                            } catch ( Exception e ) {
                                // ignore
                            }
                            shutdownSocket( client );
                        }
                    }
                }
            } catch ( Throwable t ) {
                // Anything escaping the per-client handling ends the Runner, and the finally below
                // still closes the server.
                log.warn( threadName + " Exception", t );
            } finally {
                try {
                    server.close();
                } catch ( Exception e ) {
                    // ignore
                }
            }
            log.info( "Reflector STOPPED" );
        }
    }
}
