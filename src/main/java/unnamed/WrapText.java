/*
 * Multi-line text container that splits its text into TextElement children, one per line fragment,
 * and re-wraps when computeSize gets a narrower width or the text or rich flag changed. Plain text
 * goes through breakLines; rich text is wrapped in a <t> root and parsed by a TextTagParser. The
 * static accessors and breakLinesInto expose the wrap state to other classes in the package, and a
 * shared WrapLayout positions the fragments.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Objects;

public class WrapText extends StyledText
{

	/*
	 * set when the text has to be wrapped again.
	 */
	private boolean needsLayout;

	/*
	 * the gap, created on demand
	 */
	private Size margins;

	/*
	 * the inner width used for the last wrapping
	 */
	private int lastWidth;

	/*
	 * the width left on the current line.
	 */
	private int remainingWidth;

	/*
	 * whether the text is parsed as markup
	 */
	private boolean richText = false;

	/*
	 * the rendering algorithm of text elements
	 */
	private static final LayoutStrategy defaultRenderer = new WrapLayout(EdgeFlags.RIGHT );

	public WrapText()
	{
		this(15);
	}

	public WrapText(final int id)
	{
		super(id);
	}

	static int getRemainingWidth(final WrapText t)
	{
		return t.remainingWidth;
	}


	static int setRemainingWidth(final WrapText t, final int dd)
	{
		return t.remainingWidth = dd;
	}

	/**
	 * Greedy breaking: it finds a remaining prefix that fits by halving its length, extends it one
	 * character at a time, and appends it as a TextElement, carrying remainingWidth over from
	 * earlier calls. When the prefix shrinks to 0, a new line starts with remainingWidth reset to
	 * lastWidth.
	 */
	private void breakLines( final String text, final int size, final String style, final String cls )
	{
		char[] rem    = text.toCharArray();
		int    remIdx = rem.length;

		do{

			final int tokenLen = this.getFont().measureChars( rem, 0, remIdx);
			if( remIdx == 0 )
			{
				remainingWidth = this.lastWidth;
			}

			// Trace with lastWidth 100 and 10-pixel characters on 25 chars: 25 and 12 are too
			// wide, 6 fit leaving 40, four more are added, giving 10 chars; the next 15 halve down
			// to 0, start a new line and give 10 more, then the last 5.
			if( remainingWidth >= tokenLen )
			{

				remainingWidth-= tokenLen;

				int bufIdx;
				if( remIdx < rem.length )
				{
					for(bufIdx = remIdx; bufIdx < rem.length; bufIdx++)
					{
						final int charWidth = getFont().measureChars(rem, bufIdx, 1);
						// The bufIdx > 0 check places the first character of a fresh array even
						// when it is wider than the line, so the loop always progresses and
						// remainingWidth may go negative.
						if(remainingWidth < charWidth && bufIdx > 0)
							break;
						remainingWidth-= charWidth;
					}
				}
				else
				{
					bufIdx = remIdx;
				}

				final TextElement first = new TextElement((byte) 0);
				first.setText(new String(rem, 0, bufIdx));
				if( size != 0 )
				{
					first.setFontStyle(size);
				}

				if( style != null )
					first.parseStyle(style);
				if( cls != null )
					first.setStyleClass(cls);

				first.setInputFlags(getInputFlags());
				this.appendChild(first);

				// The unplaced tail becomes the new array; an empty tail ends the loop.
				remIdx = rem.length - bufIdx;
				char[] nxt    = new char[remIdx];

				if(nxt.length > 0)
				{
					System.arraycopy(rem, bufIdx, nxt, 0, remIdx);
					rem    = nxt;
					remIdx = rem.length;
				}
				else
				{
					break;
				}

			}else remIdx >>= 1;

		}while(true);
	}

	/*
	 * delegate to breakLines.
	 */
	static void breakLinesInto(final WrapText w, final String text, final int size, final String style, final String cls)
	{
		w.breakLines(text, size, style, cls);
	}

	static int getLastWidth(final WrapText w)
	{
		return w.lastWidth;
	}

	/*
	 * the change of the inner layout should have no
	 * effect on the outer parent.
	 */
	@Override
	protected final void propagateChange(final Component c, final boolean hasLayoutImpact)
	{}

	@Override
	public boolean applyAttribute(final int id, final String value)
	{
		if(18 == id)
		{
			this.setRichText(TileMap.parseBoolean(value));
			this.needsLayout = true;
		}
		else return super.applyAttribute(id, value);
		return true;
	}

	@Override
	protected void paintChildren( final Graphics g )
	{
		final int clipY = g.getClipY();
		// Only children overlapping the clip's band are drawn.
		final int clipBottom = g.getClipHeight() + clipY;
		for(Component c = this.getFirstChild(); c != null; c = c.next)
		{
			// E.g. with clip 100 to 200, a child at y 180 with height 50 is drawn and one at y 200
			// is not.
			if(c.getY() + c.getHeight() >= clipY && c.getY() < clipBottom)
			{
				c.draw(g);
			}
		}
	}

	@Override
	public final void invalidateStyles(final boolean local)
	{
		// Dropping the gap makes getGap create a fresh zero-sized one on next use.
		this.margins = null;
		super.invalidateStyles(local);
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return defaultRenderer;
	}

	@Override
	public final Component cloneFor(final DataNode ctx)
	{
		final WrapText item = new WrapText();

		item.visible = this.visible;
		item.setName(this.getName());
		item.setRichText(this.richText);
		item.setInputFlags(getInputFlags());
		item.text = this.text;
		item.richText = this.richText;
		if( this.getStyle() != null )
			item.setStyle(this.getStyle().copy());
		item.setStyleClasses(this.getStyleClasses());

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

		// Child fragments are cloned and attached, so the copy starts with the current lines.
		for(Component c = this.getFirstChild(); c != null; c = c.next)
			item.appendChild(c.cloneFor(ctx));

		return item;
	}

	@Override
	public final Dimension computeSize(final int hint)
	{
		// Re-wrapping needs a positive hint and happens when flagged, on first use, or when the
		// hint is below the last inner width; a wider hint keeps the current lines.
		if((this.needsLayout || this.lastWidth == 0 || this.lastWidth > hint) && hint > 0)
		{

			// Both widths become the hint minus the horizontal insets, so the first fragment
			// starts on an empty line.
			this.lastWidth = hint - this.getTotalInsets().left - this.getTotalInsets().right;
			this.remainingWidth = hint - this.getTotalInsets().left - this.getTotalInsets().right;
			this.needsLayout = false;
			// Old fragments are removed first so lines are not duplicated.
			this.removeAll();

			if(this.text != null && this.text.length() != 0)
			{
				if(!richText)
				{
					breakLines( this.text, 0, null, null );
				}
				else
				{
					final String markup="<t>" + this.text + "</t>";
					try
					{
						// Parse failures are printed and not rethrown; the size is still computed
						// below.
						LineReader.parse(new ByteArrayInputStream(markup.getBytes("UTF-8")), "UTF-8", new TextTagParser(this));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return super.computeSize(hint);
	}

	public final void setRichText(final boolean r)
	{
		this.richText = r;
		this.needsLayout = true;
	}

	@Override
	public final Size getGap()
	{
		if(this.margins == null)
		{
			this.margins = new Size(0, 0);
		}
		return this.margins;
	}

	@Override
	public StyledText setText(String t) {
		super.setText(t);
		// Any text change makes the next computeSize re-wrap.
		needsLayout=true;
		return this;
	}
}
