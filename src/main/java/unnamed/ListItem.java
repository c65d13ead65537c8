/*
 * One entry of an ItemList. It owns a FormControl that carries its text, choice value, active
 * state and selected state, and that control is the entry the list puts into its navigator. Markup
 * attributes set these values and the handler names. A change of active state posts the click or
 * release handler as a game message. Changes made with propagation, or to the selected flag, ask
 * the owning list to set or move its selection. cloneFor copies the entry, its listeners and its
 * children into a new context.
 */
package unnamed;

public final class ListItem extends Component {
	private String caption;
	private String label;
	private ItemList ownerList;
	private String releaseHandler;
	private String clickHandler;
	private final FormControl state = new FormControl(this);
	private static final LayoutStrategy layoutProperty = GridLayout.DEFAULT;
	private final FocusManager focusGroup = new FocusManager(this,
			false);
	private ListItem() {
		super(18);
	}
	public ListItem(byte b) {
		this();
	}
	public final LayoutData getLayoutData() {
		return LayoutParams.DEFAULT;
	}
	public final FocusManager getFocusOwner() {
		return focusGroup;
	}
	public final Component getChildAt(int index) {
		switch (index) {
		case 19:
			return state;
		}
		return super.getChildAt(index);
	}
	protected final void onParentSet(Component newParent) {
		// The owner list is the parent's parent, since ItemList attaches items under its handler
		// component.
		if (newParent.parent instanceof ItemList) {
			ownerList = (ItemList) newParent.parent;
		}
	}
	private void setLabel(String s) {
		if (state != null) {
			state.setTextValue(s);
		}
		this.label = s;
	}
	private void setCaption(String s) {
		if (state != null) {
			state.setChoiceValue(s);
		}
		this.caption= s ;
	}
	protected final Object getDefaultProperty(String name) {
		return ("layout".equals(name)) ? layoutProperty
				: (super.getDefaultProperty(name));
	}
	/**
	 * With propagate, activation makes the owner list select this item, and deactivation asks it
	 * to move forward with cycling, so the selection is cleared when no other item qualifies.
	 * Messages are posted only when the state really changes: becoming active posts the click
	 * handler, becoming inactive the release handler.
	 */
	protected final void setActive(boolean active, boolean propagate) {
		if (propagate) {
			if (ownerList != null) {
				if (active) {
					ownerList.setSelectedItem(this);
				} else {
					ownerList.moveSelection(true, true);
				}
			}
		}
		if (active != state.isActive()) {
			state.setActive(active);
			if (active && clickHandler != null) {
				GameContext.post(GameContext.createMessage(clickHandler, this));
			} else if (!active && releaseHandler != null) {
				GameContext.post(GameContext.createMessage(releaseHandler, this));
			}
		}
	}
	public final boolean applyAttribute(int markupId, String value) {
		switch (markupId) {
		case 25:
			setLabel(value);
			return true;
		case 26:
			setCaption(value);
			return true;
		case 53:
			clickHandler = (value);
			return true;
		case 54:
			releaseHandler = (value);
			return true;
		// Attribute 11 sets the active state with propagation, and only when it differs.
		case 11: {
			boolean active = TileMap.parseBoolean(value);
			if (active != state.isActive()) {
				setActive(active, true);
			}
			return true;
		}
		// Attribute 28 sets the selected flag and updates the owner list through applySelection.
		case 28: {
			applySelection(TileMap.parseBoolean(value));
			return true;
		}
		}
		return super.applyAttribute(markupId, value);
	}
	protected final void onDetach() {
		if (state != null) {
			state.detach();
		}
		ownerList = null;
	}
	public final boolean isSelected() {
		return state.isSelected();
	}
	public final boolean isActive() {
		return state.isActive();
	}
	/**
	 * Selecting this item makes it the list's selection only if the list has none. Deselecting the
	 * list's current selection moves forward; if no other item qualifies, the selection stays here
	 * and is then cleared.
	 */
	private void applySelection(boolean selected) {
		state.setSelected(selected);
		if (ownerList != null) {
			if (selected) {
				if (ownerList.readFlash() == null) {
					ownerList.setSelectedItem(this);
				}
			} else {
				if (ownerList.readFlash() == this) {
					ownerList.selectNext();
					if (ownerList.readFlash() == this) {
						ownerList.setSelectedItem(null);
					}
				}
			}
		}
	}
	public final void relayout() {
		super.relayout();
		// The focus group is reset when it has no focus or the focused component is no longer
		// shown.
		Component currentFocus = focusGroup.getFocus();
		if (currentFocus == null
				|| ((currentFocus != null) && (!currentFocus.isShown()))) {
			focusGroup.reset();
		}
	}
	public final String getCaption() {
		return caption;
	}
	public final Component cloneFor(DataNode ctx) {
		ListItem newItem = new ListItem((byte) 0);
		newItem.visible = visible;
		newItem.setLabel(label);
		newItem.setCaption(caption);
		newItem.applySelection(state.isSelected());
		newItem.clickHandler = clickHandler;
		newItem.releaseHandler = releaseHandler;
		newItem.setName(getName());
		if (getStyle() != null) {
			newItem.setStyle(getStyle().copy());
		}
		newItem.setStyleClasses(this.getStyleClasses());
		// The context, the listener copies and the registration with ctx apply only when this item
		// has a context; the new item then uses ctx, not the original context.
		if (getContext() != null) {
			newItem.setContext(ctx);
			if (hasListeners()) {
				MessageNode current = ((MessageNode) listeners.getHead());
				newItem.listeners = new LinkedNodeList();
				int count = listeners.getSize();
				// Each MessageNode is rebuilt for the new item with the same message id, options
				// and template, following next for getSize entries.
				for (int i = 0; i < count; i++) {
					newItem.listeners.append(new MessageNode(newItem,
							current.messageId, current.options,
							current.template));
					current = current.next;
				}
			}
			ctx.addListener(newItem);
		}
		for (Component child = getFirstChild(); child != null; child = child.next) {
			newItem.appendChild(child.cloneFor(ctx));
		}
		// FormControl state is copied last, after the children have been cloned and appended.
		state.copyTo(newItem.state, ctx);
		return newItem;
	}
	/**
	 * The tab folder that holds the item, or null.
	 */
	static final ItemList hostOf(ListItem item) {
		return item.ownerList;
	}

	public final FormControl readFlash() {
		return state;
	}
}
