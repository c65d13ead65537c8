package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;

/**
 * Cancels the dialog in the shared slot when its timeout ends; it does nothing if the dialog has
 * not been created yet.
 */
final class DialogCloser implements Runnable {

	/**
	 * A one-slot array shared with whoever shows the dialog, so the dialog can be stored after
	 * this runnable is made.
	 */
	private AlertDialog[] dialogs;

	DialogCloser(AlertDialog[] dialogs) {
		this.dialogs = dialogs;
	}

	@Override
	public final void run() {
		if (dialogs[0] != null) {
			dialogs[0].cancel();
		}
	}

}
