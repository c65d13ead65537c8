/*
 * Shows an owning list item's caption as an optional image child and a text value as an optional
 * text child. copyTo fills a given FormControl from this control and its owner, re-binds listeners
 * to the copy and registers the copy with the data context. hasPendingWork posts a message built
 * from the flash text and otherwise selects the owner in its host.
 */
package unnamed;

import java.util.Objects;

public final class FormControl extends SelectableItem
{

	private TextElement textBox;

	private ImageWidget choiceBox;

	private final ListItem owner12;

	public FormControl(final ListItem owner){
		super(19);
		this.owner12=owner;
	}

	@Override
	public final boolean isInteractive()
	{
		return false;
	}

	/**
	 * The choice value comes from the owner's caption, not from this control; listeners are copied
	 * only when this control has a context.
	 */
	public final Component copyTo(final FormControl copy,final DataNode ctx)
	{
		copy.setChoiceValue( owner12.getCaption());

		copy.setName(getName());
		copy.setText(readFlash());
		if( getStyle() != null )
			copy.setStyle(this.getStyle().copy());
		copy.setStyleClasses(getStyleClasses());

		if( this.getContext() != null )
		{
			if( hasListeners() )
			{
				// Walks the source list through next, making a MessageNode per entry that targets
				// the copy instead of this control.
				MessageNode ln = (MessageNode)this.listeners.getHead();

				copy.listeners = new LinkedNodeList();
				for(int i = 0, sz = this.listeners.getSize(); i < sz; i++)
				{
					copy.listeners.append(new MessageNode(Objects.requireNonNull(copy), ln.messageId, ln.options, ln.template));
					ln = ln.next;
				}
			}
			ctx.addListener(copy);
		}

		return copy;
	}

	@Override
	public final boolean hasPendingWork()
	{
		// With no flash text, or when posting returns false, the owner is selected in its host;
		// with no host nothing happens, yet true is returned either way.
		if(ListItem.hostOf(this.owner12) != null)
		{
			if(!(this.readFlash() != null && GameContext.post(GameContext.createMessage(this.readFlash(), this))))
				ListItem.hostOf(this.owner12).setSelectedItem(this.owner12);
		}
		return true;
	}

	/**
	 * The text child is created and attached on the first call; a later null detaches and forgets
	 * it.
	 */
	public final void setTextValue(final String text)
	{
		if(textBox == null)
		{
			this.textBox = new TextElement((byte) 0);
			this.appendChild(textBox);
		}
		else if(text == null)
		{
			this.textBox.detach();
			this.textBox=null;
			return;
		}
		this.textBox.setText(text);
	}

	/**
	 * Same lazy pattern as setTextValue, using an image widget whose source name is the choice.
	 */
	public final void setChoiceValue(final String choice)
	{
		if(this.choiceBox == null)
		{
			this.choiceBox = new ImageWidget((byte) 0);
			this.appendChild(choiceBox);
		}
		else if(choice == null)
		{
			this.choiceBox.detach();
			this.choiceBox=null;
			return;
		}
		this.choiceBox.setSourceName(choice);
	}
}
