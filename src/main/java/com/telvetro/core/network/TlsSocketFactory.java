/*
 * Every createSocket overload passes its arguments to the wrapped factory and post-processes the
 * socket it returns, while the cipher-suite queries pass straight through. ApiClient installs this
 * wrapper on API 16 to 21.
 */
package com.telvetro.core.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Wraps an SSLSocketFactory and restricts every created socket to TLSv1.2
public class TlsSocketFactory extends SSLSocketFactory {
	/**
	 * setEnabledProtocols replaces the whole list, so TLS 1.0 and 1.1 are turned off and no later
	 * version is enabled either.
	 */
	private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};
	final SSLSocketFactory delegate;

	public TlsSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	private Socket enableTlsProtocols(Socket socket) {
		// A socket that is not an SSLSocket is returned unchanged.
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
		}
		return socket;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This layered form wraps an already-connected socket s, and autoClose decides whether
		// closing the SSL socket also closes s.
		final Socket socket = delegate.createSocket(s, host, port, autoClose);
		return enableTlsProtocols(socket);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		final Socket socket = delegate.createSocket(host, port);
		return enableTlsProtocols(socket);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		final Socket socket = delegate.createSocket(host, port, localHost, localPort);
		return enableTlsProtocols(socket);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		final Socket socket = delegate.createSocket(host, port);
		return enableTlsProtocols(socket);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		final Socket socket = delegate.createSocket(address, port, localAddress, localPort);
		return enableTlsProtocols(socket);
	}
}
