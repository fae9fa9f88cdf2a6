/*
 * Sends one HTTP/1.0 form POST over a fresh TLS socket for each request and returns the reply as
 * raw text. init requires url, host and port settings to be present. doSend opens the socket,
 * writes the request and reads until the server closes the stream, then closes everything, so
 * close has nothing to release. The static send runs init, send and close in one call, and getCopy
 * puts the same settings into a new instance.
 */
package com.renrilin.net.ssl;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Connection;
import com.renrilin.utils.Stopwatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Security;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SSL Connection that does the HTTP post.
 * 
 */
public class SSLPostConnection extends Connection {

	// ********************************************************************************
	// Constants
	// ********************************************************************************

	/** Our log */
	private static final Logger log = LoggerFactory.getLogger(SSLPostConnection.class.getName());

	/** Config key for the url to the servlet */
	public static final String URL = "url";

	// ********************************************************************************
	// Member Variables
	// ********************************************************************************

	/** The servlet url */
	private String url = "";

	// ********************************************************************************
	// Implementation - Connection
	// ********************************************************************************

	@Override
	public void init(Map config) {
		// The base init runs before the checks below, which read host and port through getHost and
		// getPort.
		super.init(config);
		// The value goes into the request line verbatim, e.g. "/servlet/x" produces "POST
		// /servlet/x HTTP/1.0".
		url = (String) config.get(URL);
		if (url == null || url.length() < 1)
			throw new RuntimeException("Required '" + URL + "' config is missing, config=" + config);
		if (getHost() == null || getHost().length() < 1)
			throw new RuntimeException("Required 'host' config is missing, config=" + config);
		if (getPort() < 1)
			throw new RuntimeException("Required 'port' config is missing, config=" + config);
	}

	// ********************************************************************************
	// Public Class Methods
	// ********************************************************************************

	/**
	 * A convenience method for connecting to and sending a request to a server and getting the response back in one easy
	 * step. Abstracts away the use and closing of the connection.
	 * 
	 * @return String (the server's response)
	 */
	public static String send(Map config, String request) {
		// A new connection is made on every call, so calls share no state; a RuntimeException from
		// init about missing config reaches the caller.
		Connection c = new SSLPostConnection();
		c.init(config);
		String response = c.send(request);
		c.close();
		return response;
	}

	// ********************************************************************************
	// Implementation
	// ********************************************************************************

	@Override
	protected String doSend(String request) {
		String response = null;
		OutputStream out = null;
		BufferedReader in = null;
		SSLSocket socket = null;
		try {
			Stopwatch st = new Stopwatch();
			log.trace("Opening SSL Connection to host=" + host + " port=" + port);
			// addProvider returns -1 and changes nothing if the provider is already installed, so
			// repeating this on every request adds no duplicates.
			Security.addProvider(Security.getProvider("SunJSSE"));
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			socket = (SSLSocket) factory.createSocket(host, port);
			SSLParameters sslParams = socket.getSSLParameters();
			// The "HTTPS" identification algorithm makes the handshake check the server
			// certificate against the host name; a mismatch fails as an IOException, which is
			// rethrown unchecked below.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParams);
			// Limits each blocking read of the reply; a stalled server causes a
			// SocketTimeoutException, which is wrapped below.
			socket.setSoTimeout(timeout);
			out = socket.getOutputStream();
			// Content-length counts the body's bytes in the platform default charset, e.g.
			// "a=1&b=2" gives 7; the trailing "\r\n" after the body is not counted.
			byte[] requestBytes = new StringBuilder().append("POST ").append(url).append(" HTTP/1.0\r\n").append(
					"Content-Type: application/x-www-form-urlencoded\r\n").append("Content-length: ").append(
					request.getBytes().length).append("\r\n\r\n").append(request).append("\r\n").toString().getBytes();
			out.write(requestBytes);
			out.flush();
			if (log.isTraceEnabled()) {
				log.trace("Total POST sent to the connection:\n" + new String(requestBytes));
				log.trace("waiting for response...");
			}
			String line = null;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuffer buf = new StringBuffer();
			// HTTP/1.0 without keep-alive means the loop ends when the server closes the stream.
			// readLine strips line terminators and '\n' is appended, so the status line and
			// headers are kept and each "\r\n" becomes "\n".
			while ((line = in.readLine()) != null) {
				log.trace("reading response line: " + line);
				buf.append(line).append('\n');
			}
			response = buf.toString();
			if (log.isTraceEnabled()) {
				log.trace("response received in " + st.stop() + "ms.");
			}
		}
		catch (IOException e) {
			// Any I/O failure, including a handshake error or timeout, surfaces as an unchecked
			// exception, and the finally block still closes the resources.
			throw new RuntimeException(e);
		}
		finally {
			// Each resource is closed in its own try block, so a failing close does not skip the
			// rest.
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
					// ignore
				}
			}
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
					// ignore
				}
			}
			if (socket != null) {
				try {
					socket.close();
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
		return response;
	}

	/**
	 * Nothing is held between requests because doSend closes its socket itself.
	 */
	@Override
	public void close() {
		// nothing to do here
	}

	// ********************************************************************************
	// Support
	// ********************************************************************************

	public Object getCopy() throws Exception {
		// Fields are copied directly and init is not called, so the config checks are not run
		// again for the copy.
		SSLPostConnection copy = new SSLPostConnection();
		copy.host = host;
		copy.port = port;
		copy.timeout = timeout;
		copy.url = url;
		return copy;
	}

}
