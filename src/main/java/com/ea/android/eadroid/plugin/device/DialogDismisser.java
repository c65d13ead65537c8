/*
 * Runnable that dismisses the dialog held in slot 0 of a shared one-element array, doing nothing
 * while that slot is empty.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;

final class DialogDismisser implements Runnable {

	private AlertDialog[] dialogs;

	DialogDismisser(AlertDialog[] dialogs) {
		this.dialogs = dialogs;
	}

	@Override
	public final void run() {
		if (dialogs[0] != null) {
			dialogs[0].dismiss();
		}
	}

}
