/*
 * A container whose default "layout" property is a shared, centred InlineLayout, and which can
 * deep-copy itself for a new data context. A copy takes the state flags, text, actions, style and
 * classes, and gets rebuilt listeners bound to the copy. It is registered with the new context,
 * and every child is cloned recursively with that same context.
 */
package unnamed;

import java.util.Objects;

public class LayoutContainer extends ScriptedElement
{
	/**
	 * One instance serves every container that sets no layout of its own.
	 */
	private static final LayoutStrategy layoutStyle = new InlineLayout(true, EdgeFlags.CENTER);

	@Override
	protected final Object getDefaultProperty(String s)
	{
		return "layout".equals(s) ? layoutStyle : super.getDefaultProperty(s);
	}

	@Override
	public void draw(Graphics g)
	{
		super.draw(g);
	}

	@Override
	public Component cloneFor(DataNode context)
	{
		LayoutContainer layoutcontainer = new LayoutContainer();
		layoutcontainer.visible = visible;
		layoutcontainer.setName(getName());
		layoutcontainer.autoEvaluate = autoEvaluate;
		layoutcontainer.disabled = disabled;
		layoutcontainer.selectable = selectable;
		layoutcontainer.setFocusable(focusable);
		layoutcontainer.setText(readFlash());
		layoutcontainer.setVisible2(isInteractive());
		layoutcontainer.setHoverAction(getHoverAction());
		layoutcontainer.setDisabledAction(getDisabledAction());
		if (getStyle() != null)
			layoutcontainer.setStyle(getStyle().copy());
		layoutcontainer.setStyleClasses(getStyleClasses());
		// Only an original that is already bound to a context passes on the new context and its
		// listeners; an unbound original gives an unbound copy.
		if (null != getContext())
		{
			layoutcontainer.setContext(context);
			if (hasListeners())
			{
				MessageNode node = (MessageNode)listeners.getHead();
				layoutcontainer.listeners = new LinkedNodeList();
				// Walks listeners.getSize() nodes from the head; each copy keeps the id, options
				// and template but targets the new container.
				for (int i = 0; i < listeners.getSize(); i++)
				{
					layoutcontainer.listeners.append(new MessageNode(Objects.requireNonNull(layoutcontainer), node.messageId, node.options, node.template));
					node = node.next;
				}

			}
			context.addListener(layoutcontainer);
		}
		for (Component component = getFirstChild(); null != component; component = component.next)
			layoutcontainer.appendChild(component.cloneFor(context));

		return layoutcontainer;
	}

	public LayoutContainer(int i)
	{
		super(i);
	}

	public LayoutContainer()
	{
		this(9);
	}
}
