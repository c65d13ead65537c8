package com.ea.android.eadroid.plugin.gcf;

import unnamed.IoAction;

/**
 * An sms: connection. It only holds the address; sending is not supported.
 */
public final class AndroidMessageConnection implements IoAction {

	private final String address;

	public AndroidMessageConnection(final String url) {
		// Drops the first four characters, the length of "sms:"; whether the url really starts
		// with that prefix is not checked.
		address = url.substring("sms:".length());
	}

	@Override
	public final void close() {
	}
}
