/*
 * Runnable that builds an AlertDialog on the host activity, gives it the title and view, and shows
 * it.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;
import android.view.View;

import unnamed.PlatformServices;

final class DialogShower implements Runnable {

	private PlatformServices host;
	private AlertDialog[] dialogs;
	private String title;
	private View view;

	DialogShower(AlertDialog[] dialogs,
				PlatformServices host,
				String title,
				View view) {
		this.dialogs = dialogs;
		this.host = host;
		this.title = title;
		this.view = view;
	}

	@Override
	public final void run() {
		// The dialog goes into slot 0 of the shared array so that a runnable posted later with the
		// same array, such as DialogDismisser, can reach it.
		dialogs[0] = new AlertDialog.Builder(host.getActivity()).create();
		dialogs[0].setTitle(title);
		dialogs[0].setView(view);
		dialogs[0].show();
	}

}
