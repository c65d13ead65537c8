/*
 * Wraps one HttpURLConnection. Callers set the method and headers, may write a request body, and
 * then read the response. Each of the two streams is created once and cached. Reading the response
 * code or opening the input first flushes the pending body, so buffered bytes become part of the
 * request. close closes both cached streams and always disconnects, even when closing a stream
 * throws.
 */
package com.ea.android.eadroid.plugin.gcf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import unnamed.HttpContentConnection;

/**
 * An http:// connection on java.net.HttpURLConnection. Method and headers are set before the
 * request body is written; the request is sent when the response code or body is first read.
 */
public final class AndroidHttpConnection implements HttpContentConnection {

	private final HttpURLConnection connection;

	private DataInputStream input;

	private DataOutputStream output;

	public AndroidHttpConnection(final String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoInput(true);
		// Caching is turned off, so each request goes to the server.
		connection.setUseCaches(false);
	}

	@Override
	public final void setMethod(final String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	@Override
	public final void setHeader(final String name, final String value) throws IOException {
		connection.setRequestProperty(name, value);
	}

	@Override
	public final int getResponseCode() throws IOException {
		if (output != null) {
			// The flush passes on any bytes that the wrapped streams still hold, before
			// getResponseCode completes the request.
			output.flush();
		}
		return connection.getResponseCode();
	}

	@Override
	public final DataInputStream openInputStream() throws IOException {
		if (input == null) {
			if (output != null) {
				output.flush();
			}
			input = new DataInputStream(connection.getInputStream());
		}
		return input;
	}

	@Override
	public final DataOutputStream openOutputStream() throws IOException {
		if (output == null) {
			// setDoOutput must be set before getOutputStream, which is why this happens only on
			// the first call that creates the stream.
			connection.setDoOutput(true);
			output = new DataOutputStream(connection.getOutputStream());
		}
		return output;
	}

	@Override
	public final void close() throws IOException {
		try {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
