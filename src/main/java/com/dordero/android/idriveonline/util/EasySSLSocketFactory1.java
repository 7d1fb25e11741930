/*
 * Supplies TLS sockets to an Apache HttpClient scheme and confirms, after each connect or layering
 * step, that the server certificate matches the host name; on a mismatch it closes the socket. The
 * SSLContext comes from createEasySSLContext, which uses platform defaults, and is created once
 * per instance on first request. connectSocket takes its connect and read timeouts from the
 * HttpParams it is given.
 */
package com.dordero.android.idriveonline.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EasySSLSocketFactory1 implements LayeredSocketFactory 
{
	private SSLContext sslcontext = null;

	public static SSLContext createEasySSLContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			return context;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public SSLContext getSSLContext() throws IOException {
		// Lazy creation: later calls reuse the same context.
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
	throws IOException, UnknownHostException, ConnectTimeoutException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);

		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket sslsock = (SSLSocket) (socket == null ? createSocket() : socket);

		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0) {
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}

		// A connection timeout of 0 makes connect wait without limit; soTimeout is applied only
		// after connecting.
		sslsock.connect(remoteAddress, connTimeout);

		sslsock.setSoTimeout(soTimeout);
		// Uses the browser-compatible verifier from Apache HttpClient; a mismatch throws
		// IOException after the socket is closed.
		verifyHostname(host, sslsock);
		return sslsock;
	}

	private static void verifyHostname(String host, SSLSocket sslsock) throws IOException {
		try {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
		} catch (IOException e) {
			try {
				sslsock.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Wraps an existing socket; with autoClose true, closing the TLS socket also closes the
		// one beneath it.
		SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host,
				port, autoClose);
		verifyHostname(host, sslSocket);
		return sslSocket;
	}

	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		// Reports every socket as secure without inspecting it.
		return true;
	}
}
