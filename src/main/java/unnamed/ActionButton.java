/*
 * A soft-key button owned by a Dialog. Its layout edge depends on whether it is the primary button
 * and on GameContext.softKeysSwapped; that edge is merged into the inherited layout data and
 * cached in style until invalidateStyles clears it. hasPendingWork first lets the owning dialog's
 * onBack react, telling it whether this is that dialog's select button.
 */
package unnamed;

import java.util.Objects;

public final class ActionButton extends ParentAwareNode
{
	private final Dialog owner;
	private boolean primary;
	private LayoutData style;
	
	public ActionButton(final Dialog owner, final int kind, final boolean primary) {
		super(kind);
		this.owner = owner;
		this.primary = primary;
	}

	@Override
	public final boolean isInteractive() {
		return false;
	}
	
	@Override
	public final LayoutData getLayoutData() {
		if (this.style == null) {
			EdgeFlags alignment;
			// The edge is TOP exactly when softKeysSwapped equals primary. A primary button with
			// unswapped keys goes to BOTTOM, and with swapped keys it goes to TOP.
			if ((GameContext.softKeysSwapped && this.primary) || (!GameContext.softKeysSwapped && !this.primary)) {
				alignment = EdgeFlags.TOP;
			}
			else {
				alignment = EdgeFlags.BOTTOM;
			}
			final LayoutData layoutData = super.getLayoutData();
			if (layoutData instanceof LayoutParams) {
				final LayoutParams layoutParams = (LayoutParams)layoutData;
				// Keeps the inherited packed width and height and combines the inherited alignment
				// bits with the chosen edge.
				this.style = new LayoutParams(EdgeFlags.combine(layoutParams.alignmentBits, alignment), layoutParams.packedWidth, layoutParams.packedHeight);
			}
			else {
				this.style = new LayoutParams(alignment);
			}
		}
		return this.style;
	}
	
	@Override
	public final boolean hasPendingWork() {
		// A true result from the owner's onBack short-circuits the superclass check.
		return this.owner.onBack(this == Dialog.selectButtonOf(this.owner)) || super.hasPendingWork();
	}
	
	@Override
	public final int getTypeId() {
		return this.primary ? 33 : 34;
	}
	
	@Override
	public final void invalidateStyles(final boolean b) {
		// Dropping the cache makes the next getLayoutData recompute the edge, for example after
		// softKeysSwapped changes.
		this.style = null;
		super.invalidateStyles(b);
	}
	
	@Override
	public final Component cloneFor(final DataNode context) {
		final ActionButton button = new ActionButton(this.owner, this.getKind(), this.primary);
		button.setName(this.getName());
		button.visible = this.visible;
		button.defaultMaxSize = this.defaultMaxSize;
		button.defaultMinSize = this.defaultMinSize;
		button.defaultBgRepeat = this.defaultBgRepeat;
		button.defaultSize = this.defaultSize;
		button.setText(this.readFlash());
		button.setVisible2(false);
		button.setHoverAction(this.getHoverAction());
		button.setDisabledAction(this.getDisabledAction());
		if (super.getStyle() != null) {
			button.setStyle(super.getStyle().copy());
		}
		button.setStyleClasses(super.getStyleClasses());
		if (this.getContext() != null) {
			button.setContext(context);
			if (this.hasListeners()) {
				// Each listener is recreated bound to the clone with the same message id, options
				// and template, and the clone then registers on the new context. This happens only
				// when the original has a context.
				MessageNode message = (MessageNode)this.listeners.getHead();
				button.listeners = new LinkedNodeList();
				for (int size = this.listeners.getSize(), i = 0; i < size; ++i) {
					button.listeners.append(new MessageNode(Objects.requireNonNull(button), message.messageId, message.options, message.template));
					message = message.next;
				}
			}
			context.addListener(button);
		}
		Component component = super.getFirstChild();
		while (component != null) {
			button.appendChild(component.cloneFor(context));
			component = component.next;
		}
		return button;
	}
}
