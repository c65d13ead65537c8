/*
 * A dialog with a content area and an optional soft-key button bar. appendChild redirects children
 * into contentFrame inside contentView, while the bar and its select and cancel ActionButtons are
 * created on first use and are also reachable as child ids 44, 45 and 46. Focus goes through a
 * DialogFocusManager, which relayout resets when the focused component is missing or hidden. When
 * attached with a menuId other than -1 it schedules an EventForwarder; on detach it can reset
 * itself, runs hasPendingWork and refreshes GameContext.
 */
package unnamed;

import java.util.Objects;

public class Dialog extends ScriptedElement
{
	private static final LayoutData layoutDataStyle = new LayoutParams(EdgeFlags.FILL);
	private Component buttonBar;
	private ActionButton selectButton;
	private ActionButton cancelButton;
	public WorkerTask cachedView;
	private int menuId = -1;
	private boolean needsRefresh = false;
	private String title = "cache";
	private final Component contentView = new StyleNode(this);
	private final Component contentFrame;
	public boolean compactMode = false;
	private final FocusManager controller;
	
	public Dialog() {
		this(41);
	}
	
	public Dialog(final int kind) {
		super(kind);
		// super.appendChild is required here because this class's appendChild forwards to
		// contentFrame, which is not assigned until the next line.
		super.appendChild(this.contentView);
		this.contentFrame = new SizeLimitedCache(this);
		this.contentView.appendChild(this.contentFrame);
		this.controller = new DialogFocusManager(this, this);
	}
	
	static ActionButton selectButtonOf(final Dialog dialog) {
		return dialog.selectButton;
	}
	
	private Component ensureButtonBar() {
		if (this.buttonBar == null) {
			// Appended to the dialog itself, after contentView, not into the content frame.
			this.buttonBar = new ItemNode(this);
			super.appendChild(this.buttonBar);
		}
		return this.buttonBar;
	}
	
	@Override
	public final Color getBgColor() {
		return null;
	}
	
	@Override
	public final Image[] getBgImages() {
		return null;
	}
	
	@Override
	public final boolean isInteractive() {
		return false;
	}
	
	@Override
	public final FocusManager getFocusOwner() {
		return this.controller;
	}
	
	@Override
	public final LayoutData getLayoutData() {
		return LayoutParams.DEFAULT;
	}
	
	@Override
	protected final Object getDefaultProperty(final String s) {
		return "layout".equals(s) ? GridLayout.DEFAULT : ("layout-data".equals(s) ? Dialog.layoutDataStyle : super.getDefaultProperty(s));
	}
	
	@Override
	public final Component getChildAt(final int n) {
		return 44 == n ? this.ensureButtonBar() : ((45 == n) ? this.getSelectButton() : ((46 == n) ? this.getCancelButton() : super.getChildAt(n)));
	}
	
	@Override
	public final void draw(final Graphics graphics) {
		super.draw(graphics);
	}
	
	public final void setContent(final Object o) {
		// Strings become rich-text WrapText. Any other value, null included, leaves the frame
		// empty.
		this.contentFrame.removeAll();
		if (o instanceof String) {
			final WrapText node = new WrapText();
			node.setText((String)o);
			node.setRichText(true);
			this.contentFrame.appendChild(node);
		}
		else if (o instanceof Component) {
			this.contentFrame.appendChild((Component)o);
		}
	}
	
	@Override
	public final boolean applyAttribute(final int n, final String s) {
		boolean b = false;
		switch (n) {
			case 40: {
				this.controller.setEnabled(TileMap.parseBoolean(s));
				b = true;
				break;
			}
			case 41: {
				this.needsRefresh = TileMap.parseBoolean(s);
				b = true;
				break;
			}
			case 42: {
				this.compactMode = TileMap.parseBoolean(s);
				// Invalidates because getLayout switches between AnchorLayout and RegionLayout on
				// this flag.
				super.invalidate();
				b = true;
				break;
			}
			case 65: {
				this.title = s;
				b = true;
				break;
			}
			default: {
				b = super.applyAttribute(n, s);
				break;
			}
		}
		return b;
	}
	
	@Override
	protected final void onDetach() {
		if (this.needsRefresh) {
			this.resetSelf();
		}
		// Only the effects of hasPendingWork matter here; its result is dropped.
		this.hasPendingWork();
		GameContext.refresh();
	}
	
	/**
	 * Closes the dialog once its display time (menuId milliseconds) has run out.
	 */
	public final void confirm() {
		detach();
	}
	
	public final void markDirty() {
		this.needsRefresh = true;
	}
	
	public final Object getContentValue() {
		final Component firstChild = this.contentFrame.getFirstChild();
		// Reverses setContent: returns the text for a WrapText, the component otherwise, and null
		// when the frame is empty.
		return (firstChild instanceof WrapText) ? ((WrapText)firstChild).getText() : ((firstChild instanceof Component) ? firstChild : null);
	}
	
	public final ParentAwareNode getSelectButton() {
		if (this.selectButton == null) {
			this.selectButton = new ActionButton(this, 45, true);
			this.ensureButtonBar().appendChild(this.selectButton);
		}
		return this.selectButton;
	}
	
	public final ParentAwareNode getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new ActionButton(this, 46, false);
			this.ensureButtonBar().appendChild(this.cancelButton);
		}
		return this.cancelButton;
	}
	
	public final void createButtons() {
		// Each call hides the old buttons, which stay in the bar, and appends a new pair with
		// localized SELECT and CANCEL labels, so repeated calls grow the bar.
		if (this.selectButton != null) this.selectButton.setVisible(false);
		if (this.cancelButton != null) this.cancelButton.setVisible(false);
		this.selectButton = new ActionButton(this, 45, true);
		this.selectButton.setStyleClass("menubuttom");
		this.selectButton.appendChild(new TextElement((byte) 0).setText(GameContext.getMessage("SELECT")));
		this.ensureButtonBar().appendChild(this.selectButton);
		this.cancelButton = new ActionButton(this, 46, false);
		this.cancelButton.setStyleClass("menubuttom");
		this.cancelButton.appendChild(new TextElement((byte) 0).setText(GameContext.getMessage("CANCEL")));
		this.ensureButtonBar().appendChild(this.cancelButton);
	}
	
	@Override
	public final Component appendChild(final Component component) {
		return this.contentFrame.appendChild(component);
	}
	
	@Override
	public final LayoutStrategy getLayout() {
		return this.compactMode ? AnchorLayout.INSTANCE : RegionLayout.INSTANCE;
	}
	
	@Override
	public final Object getValueFor(final int n) {
		return 65 == n ? this.title : super.getValueFor(n);
	}
	
	@Override
	public final Component cloneFor(final DataNode context) {
		final Dialog dialog = new Dialog();
		dialog.setName(this.getName());
		dialog.visible = this.visible;
		// Buttons are cloned against the same context and added to the clone's bar. Content
		// children are cloned through dialog.appendChild, which places them in its contentFrame.
		if (this.selectButton != null) {
			dialog.selectButton = (ActionButton)this.selectButton.cloneFor(context);
			dialog.ensureButtonBar().appendChild(dialog.selectButton);
		}
		if (this.cancelButton != null) {
			dialog.cancelButton = (ActionButton)this.cancelButton.cloneFor(context);
			dialog.ensureButtonBar().appendChild(dialog.cancelButton);
		}
		if (super.getStyle() != null) {
			dialog.setStyle(super.getStyle().copy());
		}
		dialog.setStyleClasses(super.getStyleClasses());
		if (this.getContext() != null) {
			dialog.setContext(context);
			if (this.hasListeners()) {
				MessageNode message = (MessageNode)this.listeners.getHead();
				dialog.listeners = new LinkedNodeList();
				for (int size = this.listeners.getSize(), i = 0; i < size; ++i) {
					dialog.listeners.append(new MessageNode(Objects.requireNonNull(dialog), message.messageId, message.options, message.template));
					message = message.next;
				}
			}
			context.addListener(dialog);
		}
		Component component = this.contentFrame.getFirstChild();
		while (component != null) {
			dialog.appendChild(component.cloneFor(context));
			component = component.next;
		}
		// Only the focus controller's enabled flag is carried over; title, menuId, compactMode and
		// needsRefresh keep the new dialog's defaults.
		dialog.controller.setEnabled(this.controller.isEnabled());
		return dialog;
	}
	
	@Override
	public final Insets getMargin() {
		return Component.defaultMargin;
	}
	
	protected boolean onBack(final boolean b) {
		return false;
	}
	
	@Override
	public final Insets getBorder() {
		return Component.defaultBorder;
	}
	
	@Override
	public final Insets getPadding() {
		return Component.defaultPadding;
	}
	
	public final void setMenuId(final int menuId) {
		this.menuId = menuId;
	}
	
	@Override
	public final EdgeFlags getAlign() {
		return Component.defaultAlign;
	}
	
	public final ParentAwareNode getButtonFor(final int n) {
		// With unswapped keys 64 selects, and with swapped keys 32 does; any other key asks for
		// cancel. A wanted button that is missing or hidden gives null, without falling back to
		// the other button.
		if ((GameContext.softKeysSwapped && n == 32) || (!GameContext.softKeysSwapped && n == 64)) {
			if (this.selectButton != null && this.selectButton.isShown()) {
				return this.selectButton;
			}
		}
		else if (this.cancelButton != null && this.cancelButton.isShown()) {
			return this.cancelButton;
		}
		return null;
	}
	
	@Override
	protected final void onParentSet(final Component component) {
		// A menuId of -1 means nothing is scheduled. The forwarder is made once and reused on
		// later attaches, scheduled with 0 and menuId.
		if (this.menuId != -1) {
			if (this.cachedView == null) {
				this.cachedView = new EventForwarder(this);
			}
			TaskScheduler.primary.scheduleAfter(this.cachedView, 0, this.menuId);
		}
	}
	
	@Override
	public final Size getGap() {
		return Component.defaultGap;
	}
	
	@Override
	public final void relayout() {
		super.relayout();
		final Component focus = this.controller.getFocus();
		// Resets focus when nothing is focused or the focused component is no longer shown after
		// layout.
		if (focus == null || (focus != null && !focus.isShown())) {
			this.controller.reset();
		}
	}
}
