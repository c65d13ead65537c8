package com.ea.android.eadroid.plugin.gcf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import unnamed.SocketStreamConnection;

/**
 * A socket://host:port connection on java.net.Socket; it connects when opened, in the caller's
 * thread.
 */
public final class AndroidSocketConnection implements SocketStreamConnection {

	/** Socket option codes of setSocketOption, as in MIDP's SocketConnection. */
	private static final byte DELAY = 0;
	/**
	 * The option codes are compared in the switch of setSocketOption. Any other code is rejected
	 * there.
	 */
	private static final byte LINGER = 1;
	private static final byte KEEPALIVE = 2;
	private static final byte RCVBUF = 3;
	private static final byte SNDBUF = 4;

	private final Socket socket;

	private DataInputStream input;

	private DataOutputStream output;

	public AndroidSocketConnection(final String url) throws IOException {
		// socket://host:port
		final String address = url.substring("socket://".length());
		final int colon = address.lastIndexOf(':');
		if (colon <= 0) {
			throw new IllegalArgumentException("Port missing: " + url);
		}
		final String host = address.substring(0, colon);
		// A port that is not a number makes parseInt throw NumberFormatException.
		final int port = Integer.parseInt(address.substring(colon + 1).trim());
		socket = new Socket(host, port);
	}

	/**
	 * Sets a socket option: DELAY (0 turns Nagle's algorithm off), LINGER (seconds, 0 off),
	 * KEEPALIVE (0 off), RCVBUF and SNDBUF (bytes).
	 */
	@Override
	public final void setSocketOption(final byte option, final int value) throws SocketException {
		// Negative values are rejected for every option before the switch runs.
		if (value < 0) {
			throw new IllegalArgumentException();
		}
		switch (option) {
		case DELAY:
			socket.setTcpNoDelay(value == 0);
			break;
		case LINGER:
			// Linger is turned on only for a positive value, and that value is the timeout. With
			// 0, linger is turned off and the timeout argument is unused.
			socket.setSoLinger(value != 0, value);
			break;
		case KEEPALIVE:
			socket.setKeepAlive(value != 0);
			break;
		case RCVBUF:
			socket.setReceiveBufferSize(value);
			break;
		case SNDBUF:
			socket.setSendBufferSize(value);
			break;
		default:
			throw new IllegalArgumentException("Bad socket option " + option);
		}
	}

	@Override
	public final DataInputStream openInputStream() throws IOException {
		if (input == null) {
			// Every call returns the same wrapper, so data buffered in it is not lost between
			// calls.
			input = new DataInputStream(socket.getInputStream());
		}
		return input;
	}

	@Override
	public final DataOutputStream openOutputStream() throws IOException {
		if (output == null) {
			output = new DataOutputStream(socket.getOutputStream());
		}
		return output;
	}

	@Override
	public final void close() throws IOException {
		socket.close();
	}
}
