/*
 * Takes a URL that must begin with "sms:". The first four characters are dropped unchecked and the
 * rest is kept as the address.
 */
package com.ea.android.eadroid.plugin.gcf;

import unnamed.Connection;

/**
 * An sms: connection. It only holds the address; sending is not supported.
 */
public final class AndroidMessageConnection implements Connection {

	private final String address;

	public AndroidMessageConnection(final String url) {
		address = url.substring("sms:".length());
	}

	@Override
	public final void close() {
	}
}
