/*
 * Android click listener bound to one LabeledButtonItem, stored at construction for the listener's
 * lifetime.
 */
package unnamed;

import android.view.View;

final class ClickHandler implements View.OnClickListener {
	private LabeledButtonItem target;

	ClickHandler(LabeledButtonItem labeledButtonItem) {
		this.target = labeledButtonItem;
	}

	@Override
	public final void onClick(View view) {

	}
}
