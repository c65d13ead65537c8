/*
 * Exposes one local file as a stream connection. The constructor turns the file URL into a
 * java.io.File, and each open call returns a new stream on that file. close here does nothing, so
 * the caller must close every stream it opened.
 */
package com.ea.android.eadroid.plugin.gcf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import unnamed.StreamConnection;

/**
 * A file:///path connection: reads or replaces the file.
 */
public final class AndroidFileConnection implements StreamConnection {

	private final File file;

	public AndroidFileConnection(final String url) throws IOException {
		try {
			// A malformed URI, or a URI that File cannot accept, is reported as an IOException.
			file = new File(new URI(url));
		} catch (final Exception e) {
			throw new IOException("Bad file URL: " + url);
		}
	}

	@Override
	public final DataInputStream openInputStream() throws IOException {
		return new DataInputStream(new FileInputStream(file));
	}

	@Override
	public final DataOutputStream openOutputStream() throws IOException {
		return new DataOutputStream(new FileOutputStream(file));
	}

	@Override
	public final void close() {
	}
}
