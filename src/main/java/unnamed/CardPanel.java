/*
 * A card list bound to data nodes. It keeps cardCount placeholder containers (empty text,
 * attribute 21 false), colours its children cyclically from colors, and builds one real child per
 * data node from an XML template stream. Real children fill placeholder slots in order through
 * insertChild, tracked by currentIndex, and childMap maps each data node to its child.
 * handleAction reacts to data-list events (add, insert beside a neighbour, remove, reorder, sync,
 * clear), while setOption 38 rebuilds the panel and reset empties it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Objects;

public class CardPanel extends Component
{
    private static final EdgeFlags alignAttr = EdgeFlags.CENTER_LEFT;
    private static final LayoutStrategy layoutAttr = new InlineLayout(false, EdgeFlags.CENTER);
    private ByteArrayInputStream inputStream;
    private final Hashtable childMap = new Hashtable();
    private Component templateChild;
    private int currentIndex;
    private int cardCount = 0;
    private String[] colors;
    
	public CardPanel()
	{
	    this(8);
	}
	
	public CardPanel(final int kind) {
	    super(kind);
	}
	
	/**
	 * ByteArrayInputStream.reset returns to its mark, which starts at position 0, so each load
	 * reads the whole template again. With no stream, nothing is built and null is returned.
	 */
	private Component loadChild(final DataNode context, final DataNode neighbor, final boolean b) {
		Component child = null;
		if (this.inputStream != null) {
			this.inputStream.reset();
			child = buildChild(context, this.inputStream, (neighbor != null) ? this.findChild(neighbor) : null, b);
		}
		return child;
	}
	
	/**
	 * When cardListNode is given, the child is inserted relative to it; otherwise it is appended.
	 * Either way the call goes through this class's insertChild, so the child may take a
	 * placeholder slot instead.
	 */
	private Component buildChild(final DataNode context, final InputStream inputStream, final Component cardListNode, final boolean b) {
		Component child;
		// the first child is built from the stream, later ones are cloned from it
		if (this.templateChild == null) {
			child = GameContext.loadXml(inputStream, context);
			this.templateChild = child;
		}
		else {
			child = this.templateChild.cloneFor(context);
		}
		child.setContext(context);
		if (cardListNode != null) {
			this.insertChild(child, cardListNode, b);
		}
		else {
			this.appendChild(child);
		}
		// Keyed by data node so later events can find and remove this child; a repeated context
		// replaces the earlier mapping.
		this.childMap.put(context, child);
		return child;
	}
	
	private void rebuild(final NodeIterator iterator) {
		this.reset();
		for (int i = 0; i < this.cardCount; ++i) {
			Component container = new LayoutContainer();
			StyledText label = new TextElement((byte) 0);
			container.appendChild(label);
			label.setText("");
			container.applyAttribute(21, "false");
			// Goes to super.insertChild so placeholders are added without taking slots or moving
			// currentIndex.
			super.insertChild(container, this.getLastChild(), true);
		}
		this.applyColors();
		if (iterator != null) {
			try {
				// Each iterator item must be a DataNode; a ClassCastException is printed and stops
				// the remaining loads.
				for (iterator.reset(); iterator.hasNext(); this.loadChild((DataNode)iterator.next(), null, false)) {}
			}
			catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	}
	
	private Component findChild(final DataNode context) {
		return (Component)this.childMap.get((Object)context);
	}
	
	/**
	 * Gives the child at position i the colour colors[i % colors.length]. The n == 0 pass styles
	 * the first child without moving, and every later pass advances first. With colors A,B and
	 * three children they get A, B, A. An existing style has its bg-color entry replaced;
	 * otherwise one is parsed.
	 */
	private void applyColors() {
		if (this.colors != null) {
			Component component = super.getFirstChild();
			int n = 0;
			while (component != null) {
				if (n == 0) {
					if (component.getStyle() != null) {
						component.getStyle().replaceProp(new LinkedEntry("bg-color", this.colors[n % this.colors.length]));
					}
					else {
						component.parseStyle("bg-color:" + this.colors[n % this.colors.length]);
					}
				}
				else {
					component = component.next;
					if (component != null) {
						if (component.getStyle() != null) {
							component.getStyle().replaceProp(new LinkedEntry("bg-color", this.colors[n % this.colors.length]));
						}
						else {
							component.parseStyle("bg-color:" + this.colors[n % this.colors.length]);
						}
					}
				}
				++n;
			}
		}
	}
	
	private void unlinkChild(final Component component) {
		if (component != null) {
			// Forgetting the template makes the next build parse the stream again.
			if (component.equals(this.templateChild)) {
				this.templateChild = null;
			}
			this.childMap.remove((Object)component.getContext());
			component.resetSelf();
			component.detach();
			// A fresh placeholder is appended at the end and the colours are reapplied to the
			// shifted positions.
			if (this.cardCount > 0) {
				Component container = new LayoutContainer();
				StyledText label = new TextElement((byte) 0);
				container.appendChild(label);
				label.setText("");
				container.applyAttribute(21, "false");
				super.insertChild(container, this.getLastChild(), true);
				this.applyColors();
			}
		}
	}
	
	@Override
	protected final Object getDefaultProperty(final String s) {
		return "layout".equals(s) ? CardPanel.layoutAttr : ("align".equals(s) ? CardPanel.alignAttr : super.getDefaultProperty(s));
	}
	
	@Override
	public final Component insertChild(Component child, final Component node, final boolean b) {
		// while placeholder cards remain, the new child takes the place of the next one
		Component slot = null;
		// The loop stops on the child at 0-based position currentIndex. With currentIndex 2 it
		// moves from the first child to the second, then to the third, and stops at i = 3.
		if (this.currentIndex < this.cardCount) {
			slot = this.getFirstChild();
			for (int i = 1; i < this.currentIndex + 1 && slot != null; slot = slot.next, ++i) {}
		}
		// Only LayoutContainer children advance currentIndex.
		if (child instanceof LayoutContainer) {
			++this.currentIndex;
		}
		// With a slot, the child is inserted beside it with flag false and the slot is then
		// detached, so the child count is unchanged. Without a slot, the caller's node and flag
		// are used.
		child = slot != null ? super.insertChild(child, slot, false) : super.insertChild(child, node, b);
		if (slot != null) {
			slot.detach();
		}
		this.applyColors();
		return child;
	}
	
	@Override
	public final boolean handleAction(final byte b, final String s, final DataNode node, final NodeIterator iterator) {
		Component current;
		// The first listener whose options contain s decides. An unknown b falls through to the
		// next listener, and false is returned when none handles it.
		if (this.hasListeners()) {
			for (MessageNode message = (MessageNode)this.listeners.getHead(); message != null; message = message.next) {
				if (message.hasOption(s)) {
					switch (b) {
						case 1: {
							this.loadChild(node, null, false);
							return true;
						}
						case 2: {
							// Inserts relative to the child of the neighbouring data node. If that
							// node has no child, findChild gives null and the new child is
							// appended.
							this.loadChild(node, (DataNode)node.getNext(), false);
							return true;
						}
						case 3: {
							this.loadChild(node, (DataNode)node.getPrev(), true);
							return true;
						}
						case 4: {
							if (this.currentIndex > 0) {
								--this.currentIndex;
							}
							this.unlinkChild(this.findChild(node));
							return true;
						}
						case 5: {
							// Reorders existing children to the iterator's order: the first is
							// moved to the front and each next one is placed after the previous.
							// Nodes without a child are skipped.
							iterator.reset();
							if (iterator.hasNext()) {
								current = this.findChild((DataNode)iterator.next());
								super.prependChild(current);
							}
							else {
								current = null;
							}
							while (iterator.hasNext()) {
								final Component child = this.findChild((DataNode)iterator.next());
								if (child != null) {
									super.insertAfter(child, current);
									current = child;
								}
							}
							return true;
						}
						case 6: {
							iterator.reset();
							if (iterator.hasNext()) {
								final LinkedNodeList list = iterator.getList();
								Object expected = iterator.next();
								current = this.getFirstChild();
								// walks the data list and the children together, adding and removing children to match
								for (Object entry = list.getHead(); entry != null; entry = ((ListNode)entry).getNext()) {
									// For each entry of the full list: if it is both the next
									// expected item and the current child's node, both advance. If
									// it is only expected, a child is built before current, or
									// appended at the end. If it is only current, that child is
									// removed. The walk returns once both run out.
									final boolean isExpected = ((ListNode)entry).equals(expected);
									final boolean isCurrent = current != null && ((ListNode)entry).equals(current.getContext());
									if (isCurrent || isExpected) {
										if (isCurrent && isExpected) {
											expected = (iterator.hasNext() ? iterator.next() : null);
											current = current.next;
										}
										else {
											if (!isCurrent && isExpected) {
												if (current != null) {
													if (this.inputStream != null) {
														this.inputStream.reset();
													}
													this.buildChild((DataNode)expected, this.inputStream, current, false);
												}
												else {
													this.loadChild((DataNode)expected, null, false);
												}
												if (iterator.hasNext()) {
													expected = iterator.next();
												}
												else {
													expected = null;
												}
											}
											else if (isCurrent && !isExpected) {
												final Component next = current.next;
												this.unlinkChild(current);
												current = next;
											}
											if (expected == null && current == null) {
												return true;
											}
										}
									}
								}
								return true;
							}
							// An empty iterator means no items remain, so the panel is cleared.
							this.reset();
							return true;
						}
						case 7: {
							this.reset();
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public final boolean setOption(final int n, final Object o) {
		boolean b = false;
		// Option 38 rebuilds from a NodeIterator, or builds only placeholders for null; any other
		// value returns false.
		if (38 == n) {
			if (o instanceof NodeIterator) {
				this.rebuild((NodeIterator)o);
				b = true;
			}
			else if (o == null) {
				this.rebuild(null);
				b = true;
			}
		}
		else {
			b = super.setOption(n, o);
		}
		return b;
	}
	
	@Override
	public boolean applyAttribute(final int n, final String s) {
		boolean b = false;
		switch (n) {
			case 60: {
				// Placeholders are added only from currentIndex up to the new count; for example,
				// currentIndex 1 and count 3 adds two. A non-numeric value throws
				// NumberFormatException.
				this.cardCount = Integer.parseInt(s.toString());
				for (int i = this.currentIndex; i < this.cardCount; ++i) {
					Component container = new LayoutContainer();
					StyledText label = new TextElement((byte) 0);
					label.setText("");
					container.appendChild(label);
					container.applyAttribute(21, "false");
					super.insertChild(container, this.getLastChild(), true);
				}
				this.applyColors();
				b = true;
				break;
			}
			case 61: {
				this.colors = StringSplitter.split(s, ',');
				this.applyColors();
				b = true;
				break;
			}
			case 37: {
				if (s != null && s.length() != 0) {
					// The template XML is kept as bytes in the platform default charset. Null or
					// empty leaves the old template and returns false.
					this.inputStream = new ByteArrayInputStream(s.getBytes());
					b = true;
					break;
				}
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
	public final boolean applyBinaryAttribute(final int n, final byte[] array) {
		boolean b = false;
		if (37 == n && array != null && array.length != 0) {
			this.inputStream = new ByteArrayInputStream(array);
			b = true;
		}
		return b;
	}
	
	public void reset() {
		// Clears slot position, template, children and the data-to-child map together, so none of
		// them refers to removed children.
		this.currentIndex = 0;
		this.templateChild = null;
		super.resetChildren();
		this.removeAll();
		this.childMap.clear();
	}
	
	@Override
	public final void transferListeners(final DataNode context) {
		// Moves this panel's listener registration from its current context to the new one, then
		// passes on to the next sibling. Children are visited only when there is no template
		// stream.
		if (this.getContext() != null && this.hasListeners()) {
			this.getContext().removeListener(this);
			context.addListener(this);
		}
		if (super.next != null) {
			super.next.transferListeners(context);
		}
		if (super.getFirstChild() != null && this.inputStream == null) {
			super.getFirstChild().transferListeners(context);
		}
	}
	
	@Override
	public final boolean onKey(final int n) {
		return 38 == n || super.onKey(n);
	}
	
	@Override
	public Component cloneFor(final DataNode context) {
		final CardPanel card = new CardPanel();
		card.setName(this.getName());
		card.visible = this.visible;
		// The clone shares the colors array and the template stream with this panel. Children are
		// copied only when there is no template stream.
		card.cardCount = this.cardCount;
		card.colors = this.colors;
		card.inputStream = this.inputStream;
		if (super.getStyle() != null) {
			card.setStyle(super.getStyle().copy());
		}
		card.setStyleClasses(super.getStyleClasses());
		if (this.getContext() != null) {
			card.setContext(context);
			if (this.hasListeners()) {
				MessageNode message = (MessageNode)this.listeners.getHead();
				card.listeners = new LinkedNodeList();
				for (int size = this.listeners.getSize(), i = 0; i < size; ++i) {
					card.listeners.append(new MessageNode(Objects.requireNonNull(card), message.messageId, message.options, message.template));
					message = message.next;
				}
			}
			context.addListener(card);
		}
		Component component = super.getFirstChild();
		while (component != null && this.inputStream == null) {
			card.appendChild(component.cloneFor(context));
			component = component.next;
		}
		return card;
	}
}
