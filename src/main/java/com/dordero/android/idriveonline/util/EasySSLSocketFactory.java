/*
 * Creates TLS sockets for Apache HttpClient connections and checks each one against the requested
 * host. One SSLContext is built on first use and shared by every socket this instance makes.
 * connectSocket opens a fresh or given socket, optionally binds it locally, connects with the
 * timeouts from HttpParams and then verifies the host. The layering createSocket wraps an existing
 * socket in TLS and verifies it the same way.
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

public class EasySSLSocketFactory implements LayeredSocketFactory 
{
	private SSLContext sslcontext = null;

	public static SSLContext createEasySSLContext() throws IOException 
	{
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null arguments select the platform's default key managers, trust managers and random
			// source.
			context.init(null, null, null);
			return context;
		} catch (Exception e) {
			// Any lookup or init failure surfaces as an IOException carrying only the message.
			throw new IOException(e.getMessage());
		}
	}

	public SSLContext getSSLContext() throws IOException 
	{
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	public Socket createSocket() throws IOException 
	{
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
	throws IOException, UnknownHostException, ConnectTimeoutException 
	{
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);

		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket supplied by the caller must be an SSLSocket.
		SSLSocket sslsock = (SSLSocket) (socket == null ? createSocket() : socket);

		// Binds only when a local address or a positive port is given; with an address and a
		// negative port, the port becomes 0 so the system picks one.
		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0) {
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}

		sslsock.connect(remoteAddress, connTimeout);

		sslsock.setSoTimeout(soTimeout);
		verifyHost(host, sslsock);
		return sslsock;
	}

	private static void verifyHost(String host, SSLSocket sock) throws IOException
	{
		try {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sock);
		} catch (IOException e) {
			// Closes the failed socket and ignores close errors so the verification exception
			// reaches the caller.
			try { sock.close(); } catch (IOException ignored) { }
			throw e;
		}
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException 
	{
		SSLSocket sslsock = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host,
				port, autoClose);
		verifyHost(host, sslsock);
		return sslsock;
	}

	public boolean isSecure(Socket sock) throws IllegalArgumentException 
	{
		return true;
	}
}
