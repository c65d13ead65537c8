/*
 * Single-line text leaf that draws its text either through a bitmap "paten" taken from its style
 * or with the font, optionally with a one-pixel outline colour. relayout aligns the text in the
 * inner area and, when the text is wider than that area, creates a BoundedScroller that moves
 * topOffset between two bounds, with sign holding the direction. Style lookups are cached until
 * resetCache, and neighbour changes restart or stop the scroll.
 */
package unnamed;

import java.util.Objects;

public final class TextElement extends StyledText
{

	/*
	 * when set, scrolling only starts while the focus is in the tree
	 */
	private boolean autoWrap = true;

	/*
	 * the inner height available for the text.
	 */
	private int availableWidth;

	/*
	 * the initial left edge of the displayed text
	 */
	private int savedTop;

	/*
	 * the displayed text left edge.
	 */
	protected int topOffset;

	/*
	 * the scroll direction, 1 or -1.
	 */
	private int sign = 1;

	/*
	 * whether the paten property was looked up
	 */
	private boolean patenLoaded = false;

	/*
	 * whether the border color property was looked up
	 */
	private boolean borderLoaded = false;

	/*
	 * the displayed text top edge
	 */
	private int innerLeft;

	/*
	 * the requested animation for scrolling the text
	 */
	private WorkerTask activeAnimation;

	/*
	 * the paten used to draw the text
	 */
	private BitmapLabel patenPainter;

	/*
	 * the color of the text outline
	 */
	private Color borderPainter;

	private TextElement()
	{
		super(14);
	}

	public TextElement(final byte tag)
	{
		this();
	}

	/**
	 * Reverses the scroll direction and returns the new sign, 1 or -1.
	 */
	static int flipSign(final TextElement el)
	{
		return el.sign = -el.sign;
	}

	/*
	 * returns the predefined paten for this item or null
	 */
	private BitmapLabel getPaten()
	{
		// The lookup runs once and a null result is cached too, until resetCache clears the flag.
		if(!this.patenLoaded)
		{
			patenLoaded = true;

			patenPainter = (BitmapLabel)getProperty("paten", true);
		}
		return patenPainter;
	}

	/*
	 * returns the predefined outline color for this item or null
	 */
	private Color getBorderPainter()
	{
		if( !borderLoaded )
		{
			this.borderLoaded = true;

			borderPainter = ((Color)getProperty("border-sizscolor", true));
		}
		return borderPainter;
	}

	static int getSign(final TextElement el)
	{
		return el.sign;
	}

	@Override
	public final Component appendChild(final Component c)
	{
		// Children are refused: nothing is attached and null is returned.
		return null;
	}

	@Override
	public final boolean applyAttribute(final int id, final String value)
	{
		if(48 == id)
		{
			this.autoWrap = TileMap.parseBoolean(value);
		}
		else return super.applyAttribute(id, value);
		return true;
	}

	@Override
	protected final void paintChildren(final Graphics g)
	{
		final String text = getDisplayText();
		if(text == null)
			return;
		final BitmapLabel paten = getPaten();
		if(paten != null)
		{
			paten.applyAttribute(15, text);
			paten.drawText(g, text, topOffset, innerLeft);
			return;
		}

		g.setFont(this.getFont());
		final Color color = getColor();
		final Color edge = getBorderPainter();

		int w = 0;
		int h = 0;
		// The outline is the text drawn four times around the point one pixel right and down,
		// where the fill then lands: offsets 10,5 give outline copies at 11,5 12,6 11,7 10,6 and
		// the fill at 11,6.
		if(edge != null)
		{
			g.setColor(edge.getValue());
			g.drawString(text, topOffset + 1, innerLeft    , 0);
			g.drawString(text, topOffset + 2, innerLeft + 1, 0);
			g.drawString(text, topOffset + 1, innerLeft + 2, 0);
			g.drawString(text, topOffset    , innerLeft + 1, 0);
			w = 1;
			h = 1;
		}

		if(color != null)
			g.setColor(color.getValue());
		else
			g.setColor(0);
		g.drawString(text, topOffset + w, innerLeft + h, 0);
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return null;
	}

	@Override
	public final Component cloneFor(final DataNode ctx)
	{
		final TextElement item = new TextElement((byte) 0);
		// The copy gets text, visibility, name, flags, a style copy and classes; listeners are
		// re-bound to the copy only when a context exists.
		item.text = this.text;
		item.visible = this.visible;
		item.setName(getName());
		item.setInputFlags(getInputFlags());
		if( getStyle() != null )
			item.setStyle(this.getStyle().copy());
		item.setStyleClasses(getStyleClasses());
		if( this.getContext() != null )
		{
			item.setContext( ctx );
			if( hasListeners() )
			{
				MessageNode ln = (MessageNode)this.listeners.getHead();

				item.listeners = new LinkedNodeList();
				for(int i = 0, sz = this.listeners.getSize(); i < sz; i++)
				{
					item.listeners.append(new MessageNode(Objects.requireNonNull(item), ln.messageId, ln.options, ln.template));
					ln = ln.next;
				}
			}
			ctx.addListener(item);
		}

		for(Component c = getFirstChild(); c != null; c = c.next)
			c.cloneFor( ctx );

		return item;
	}

	@Override
	public final void resetCache(final boolean strong)
	{
		// Clearing both flags makes the next paint or size query look up paten and outline colour
		// again.
		this.borderLoaded = false;
		this.patenLoaded = false;
		super.resetCache(strong);
	}

	/*
	 * the distance between the text and the edge
	 * is included in sizecalculation.
	 */
	@Override
	public final Dimension computeSize(final int hint)
	{
		// Only a stale layout for this hint is recomputed; otherwise the cached scratch size is
		// returned.
		if(isLayoutStale(hint))
		{
			final int border=2;
			final Dimension my    = super.computeSize(hint);
			final String     text = this.getText();
			final FontStyle font = this.getFont();
			final BitmapLabel paten = this.getPaten();

			if(paten != null)
			{
				final Dimension style = getMinSize();
				paten.applyAttribute(15, text);
				// The base size grows only by how far the measured text exceeds the minimum size,
				// never shrinking.
				my.width  = my.width + ( Math.max(style.width, paten.measure(text)) - style.width );
				my.height = my.height + ( Math.max(style.height, paten.cellHeight) - style.height );
			}
			else
			if( font != null )
			{
				int padding = 0;
				int context = 0;

				if( getBorderPainter() != null )
				{
					padding = border;
					context = border;
				}

				{
					final Dimension style = getMinSize();
					// An outline adds 2 pixels to text width and height; e.g. minimum width 20 and
					// text width 50 with outline add 52 - 20 = 32. Without text the font ascent
					// stands in for the width.
					my.width  = my.width + ( Math.max(style.width, text != null?(context + font.measureString(text)):font.getAscent()) - style.width );
					my.height = my.height + ( Math.max(style.height, (padding + font.getHeight())) - style.height );
				};
			}
			return my;
		}

		return this.getScratchSize();
	}



	@Override
	protected final void onPrevChanged( final Component oldPrev )
	{

		if(this.activeAnimation != null)
		{
			// Cancelling and rescheduling at delay 0 restarts a running scroll at once.
			TaskScheduler.primary.cancel(this.activeAnimation);
			TaskScheduler.primary.schedule(this.activeAnimation, 0);
		}
	}

	@Override
	protected final void onNextChanged( final Component oldNext )
	{

		if(this.activeAnimation != null)
		{
			// The scroll stops, the text returns to its aligned start and the direction is reset
			// to forward.
			TaskScheduler.primary.cancel(this.activeAnimation);
			topOffset=this.savedTop;
			sign = 1;
		}
	}

	@Override
	public final void relayout()
	{
		final Insets insets = getTotalInsets();

		// availableWidth receives the inner height, used below for vertical alignment; topOffset
		// becomes the text's x and innerLeft its y.
		availableWidth = getHeight() - insets.top - insets.bottom;

		this.topOffset = insets.left;
		this.innerLeft = insets.top;

		final String text = getDisplayText();
		if(text != null)
		{
			final FontStyle font = this.getFont();
			final EdgeFlags align = this.getAlign();
			// The font is read only when no paten is used, so a paten does not require a font.
			int textW;
			int textH;
			final BitmapLabel paten = this.getPaten();

			if(paten != null)
			{
				paten.applyAttribute(15, text);
				textW = paten.measure(text);
				textH = paten.cellHeight;
			}
			else
			{
				textW = font.measureString(text);
				textH = font.getHeight();
			}

			final int space = getWidth() - insets.left - insets.right;

			if(align != null)
			{
				topOffset = topOffset + align.computeHorizontal(space, textW);
				innerLeft = innerLeft + align.computeVertical(availableWidth, textH);
			}
			// savedTop keeps the aligned x so onNextChanged can restore it after scrolling.
			savedTop = topOffset;

			// Any earlier scroller is cancelled and dropped before a new one may be made.
			if(this.activeAnimation != null)
			{
				TaskScheduler.primary.cancel( this.activeAnimation );
				this.activeAnimation = null;
			}

			if(textW > space)
			{
				// The range spans the overflow: left inset 2, space 100 and text width 150 aligned
				// left give remaining 50 and minPos min(2, 2 - 50) = -48, so the scroller runs
				// between -48 and 2.
				int remaining = textW - space;
				int minPos    = Math.min(topOffset, insets.left-remaining);
				sign = 1;

				this.activeAnimation = new BoundedScroller(this, minPos, minPos + remaining);
				// With autoWrap off the scroll starts at once; otherwise it waits for focus in the
				// tree, and onPrevChanged can schedule it later.
				if(!autoWrap || hasFocusInTree())
				{
					TaskScheduler.primary.schedule( this.activeAnimation, 0 );
				}
			}
		}

		markUnlaidOut();
	}

	@Override
	public final String toString()
	{
		return "TEXT:" + this.text;
	}
}
