/*
 * Container that shows one selected ListItem at a time. Each appended item is placed twice: its
 * readFlash component goes under the navigator, a vertical layout table listing every entry, and
 * the item itself goes under the handler. Changing the selection hides the previous item and shows
 * the new one. Two configurable key codes step the selection forward or back through the
 * navigator's children. An optional extra item, built on first request, is shown only when nothing
 * is selected, and the navigator is hidden in that case.
 */
package unnamed;

public final class ItemList extends CardPanel {
	private ListItem selectedItem;
	private ListItem extraItem;
	private int nextKeyCode;
	private int prevKeyCode;
	private final ScrollPane navigator;
	private final Component handler;
	private ItemList() {
		super(20);
		this.navigator = new LayoutDataTable();
		navigator.setVertical(true);
		navigator.setScrollBarEnabled(false);
		navigator.setLayoutDataEnabled(true);
		super.appendChild(navigator);
		this.handler = new CompletionHandler(this);
		super.appendChild(handler);
	}
	public ItemList(byte b) {
		this();
	}
	public boolean hasFocusInTree() {
		return false;
	}
	/**
	 * Indices 21 to 23 give the extra item, the navigator and the handler; the extra item is built
	 * lazily here and attached to the handler.
	 */
	public final Component getChildAt(int index) {
		switch (index) {
		case 21:
			if (extraItem == null) {
				extraItem = new ListItem((byte) 0);
				updateExtraState();
			}
			return extraItem;
		case 22:
			return navigator;
		case 23:
			return handler;
		}
		return super.getChildAt(index);
	}
	public final void setSelectedItem(ListItem w) {
		// Items not attached to the handler are ignored; null is accepted and clears the
		// selection.
		if (w != null && w.parent != handler) {
			return;
		}
		if (selectedItem != null) {
			selectedItem.setActive(false, false);
			selectedItem.setVisible(false);
		}
		this.selectedItem = w;
		if (selectedItem != null) {
			selectedItem.setActive(true, false);
			selectedItem.setVisible(true);
			// Scrolls the navigator to the selected item's entry.
			navigator.scrollIntoView(selectedItem.readFlash(), false);
		}
		if (extraItem != null) {
			extraItem.setVisible(selectedItem == null);
			navigator.setVisible(selectedItem != null);
		}
	}
	public final boolean fireScript(byte eventType, int keyCode) {
		boolean consumed = false;
		if (selectedItem != null) {
			// Only event types 10 and 12 are matched against the key codes; other keys, and
			// unmatched ones, go to the selected item's focus manager.
			if (eventType == 10 || eventType == 12) {
				if (keyCode == prevKeyCode) {
					moveSelection(false, false);
					consumed = true;
				} else if (keyCode == nextKeyCode) {
					moveSelection(true, false);
					consumed = true;
				}
			}
			if (!consumed) {
				consumed = selectedItem.getFocusOwner()
						.handleKey(eventType, keyCode);
			}
		}
		return consumed;
	}
	public final boolean applyAttribute(int markupId, String value) {
		// Attribute 44 sets the forward key and 43 the backward key, both parsed as integers.
		if (44 == markupId) {
			nextKeyCode = Parser.parseInt(value);
			return true;
		}
		if (43 == markupId) {
			prevKeyCode = Parser.parseInt(value);
			return true;
		}
		return super.applyAttribute(markupId, value);
	}
	public final void reset() {
		if (extraItem != null) {
			extraItem.detach();
		}
		super.reset();
	}
	public final void selectNext() {
		moveSelection(true, false);
	}
	protected final void propagateChange(Component source,
			boolean increase) {
		if (increase) {
			onNextChanged(source);
		} else {
			onPrevChanged(source);
		}
	}
	/**
	 * Walks the navigator's children from the selected item's entry, wrapping at either end, and
	 * stops at the first whose isSelected is true, calling hasPendingWork on it. Coming back to
	 * the start ends the walk, and the start entry itself is never tested. If nothing matched and
	 * cycle is set, the selection is cleared. Example: with entries A, B, C, B selected and only A
	 * flagged, going forward visits C, wraps to A and stops.
	 */
	protected final void moveSelection(boolean forward, boolean cycle) {
		Component start = null;
		if (selectedItem != null) {
			start = selectedItem.readFlash();
		} else {
			if (forward) {
				start = navigator.readFlash().getFirstChild();
			} else {
				start = navigator.readFlash().getLastChild();
			}
		}
		Component next = start;
		while (next != null) {
			if (forward) {
				next = next.next;
			} else {
				next = next.prev;
			}
			if (next == null) {
				if (forward) {
					next = navigator.readFlash().getFirstChild();
				} else {
					next = navigator.readFlash().getLastChild();
				}
			}
			if (next != null) {
				if (next == start) {
					break;
				} else if (((SelectableItem) next).isSelected()) {
					next.hasPendingWork();
					return;
				}
			} else {
				break;
			}
		}
		if (cycle) {
			setSelectedItem(null);
		}
	}
	public final Component appendChild(Component w) {
		if (w instanceof ListItem) {
			ListItem li = (ListItem) w;
			// An item already under the handler is skipped, so appending it twice does nothing.
			if (li != null && li.parent != handler) {
				navigator.appendChild(li.readFlash());
				handler.appendChild(li);
				// The new item takes the selection if it is flagged selected and either nothing is
				// selected yet or it is active; otherwise it starts hidden.
				if ((selectedItem == null || li.isActive()) && li.isSelected()) {
					setSelectedItem(li);
				} else {
					li.setVisible(false);
				}
			}
		}
		// Returns the list itself, not the child; components that are not ListItems are ignored.
		return this;
	}
	public final LayoutStrategy getLayout() {
		return RegionLayout.INSTANCE;
	}
	public final Object getValueFor(int key) {
		// Key 46 yields the selected item.
		return ((46 == key)) ? selectedItem
				: (super.getValueFor(key));
	}
	protected final void onParentSet(Component newParent) {
		FocusManager fm;
		if ((fm = getFocusOwner()) != null) {
			fm.setFocus(this);
		}
	}
	/**
	 * Clearing the handler also removes the extra item, so it is re-added before the selection is
	 * cleared.
	 */
	public final void removeAll() {
		handler.removeAll();
		updateExtraState();
		setSelectedItem(null);
	}
	private void updateExtraState() {
		if (extraItem != null) {
			handler.appendChild(extraItem);
			extraItem.setVisible(selectedItem == null);
			navigator.setVisible(selectedItem != null);
		}
	}
	public final ListItem readFlash() {
		return selectedItem;
	}
}
