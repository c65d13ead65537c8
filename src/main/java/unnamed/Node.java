package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * Tree node with a name and an optional parent form.
 */
abstract public class Node {
	private View view;
	private FormBase parent = null;
	private ArrayList children = new ArrayList();
	private String name;

	public Node(String text) {
		// parent is always null during construction, so this branch never runs.
		if (parent != null) {
			parent.getView().postInvalidate();
		}

		name = text;
	}

	public View getView() {
		return this.view;
	}

	public void setName(String text) {
		name = text;
	}

	final void setParent(FormBase widget) {
		parent = widget;
	}

}
