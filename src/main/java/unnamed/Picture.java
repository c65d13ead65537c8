/*
 * A leaf component that draws an AnimatedSprite. The image size on each axis is the absolute
 * offset plus the absolute bounds. That size stands in for width and height when the base size is
 * 0, and it sets a floor in computeSize. Painting schedules an AnimationHandler on the primary
 * scheduler when needed, and relayout cancels it, then places the sprite inside the insets by its
 * align flags. The static accessors give same-package code the size and image fields.
 */
package unnamed;

import java.util.Objects;

public final class Picture extends Component
{
	/**
	 * Returned for "align" when no value is set.
	 */
	private static final EdgeFlags ALIGN_KEY = EdgeFlags.FILL;

	/**
	 * Parsed from attribute 6 and copied into the sprite's facing on each relayout.
	 */
	private int borderWidth = 0;
	private int imageWidth;
	private int imageHeight;
	private WorkerTask imageLoader;
	private AnimatedSprite image;
	int pixelCount;
	/**
	 * Set from attribute 57 as a comma-separated int list; pixelCount goes back to 0 whenever a
	 * new list is parsed.
	 */
	int pixels[];

	static int setImageWidth(Picture picture, int i)
	{
		return picture.imageWidth = i;
	}

	/**
	 * With imageLoader cleared, the next paintChildren call schedules a new AnimationHandler.
	 */
	static WorkerTask clearImageLoader(Picture picture)
	{
		return picture.imageLoader = null;
	}

	static int getImageWidth(Picture picture)
	{
		return picture.imageWidth;
	}

	static int setImageHeight(Picture picture, int i)
	{
		return picture.imageHeight = i;
	}

	static int getImageHeight(Picture picture)
	{
		return picture.imageHeight;
	}

	static AnimatedSprite getImage(Picture picture)
	{
		return picture.image;
	}

	public Picture(byte b)
	{
		this();
	}

	private Picture()
	{
		super(51);
	}

	@Override
	public final boolean isShown()
	{
		// Shown only if this node and every ancestor are visible; reaching a null parent counts as
		// shown.
		if (visible)
			return null != parent ? parent.isShown() : true;
		else
			return visible;
	}

	public final Picture setImage(AnimatedSprite animatedsprite)
	{
		image = animatedsprite;
		if (null != animatedsprite)
		{
			// With offsetX -4 and boundsW 20, imageWidth is 24.
			imageWidth = Math.abs(animatedsprite.data.offsetX) + Math.abs(animatedsprite.data.boundsW);
			imageHeight = Math.abs(animatedsprite.data.offsetY) + Math.abs(animatedsprite.data.boundsH);
		} else
		{
			imageWidth = 0;
			imageHeight = 0;
		}
		invalidate();
		return this;
	}

	@Override
	protected final Object getDefaultProperty(String s)
	{
		return "align".equals(s) ? ALIGN_KEY : super.getDefaultProperty(s);
	}

	@Override
	public final boolean setOption(int i, Object obj)
	{
		// Option 59 sets the image; obj must be an AnimatedSprite or null.
		if (59 == i)
		{
			setImage((AnimatedSprite)obj);
			return true;
		} else
		{
			return super.setOption(i, obj);
		}
	}

	@Override
	public final boolean applyAttribute(int i, String s)
	{
		switch (i)
		{
		case 4: // '\004'
			setImageName(s);
			return true;

		case 6: // '\006'
			borderWidth = Parser.parseInt(s);
			return true;

		case 58: // ':'
			// The value is only parsed, and nothing is stored; non-numeric text throws
			// NumberFormatException.
			Integer.parseInt(s);
			return true;

		case 57: // '9'
			pixels = Parser.parseIntArray(s, 1, ",");
			pixelCount = 0;
			return true;
		}
		return super.applyAttribute(i, s);
	}

	@Override
	public final Component appendChild(Component component)
	{
		// Never adds the child and always returns null, so a Picture keeps no children.
		return null;
	}

	@Override
	protected final void paintChildren(Graphics g)
	{
		if (image != null)
		{
			// Scheduled once; later paints reuse it until relayout or clearImageLoader drops it.
			if (imageLoader == null)
			{
				imageLoader = new AnimationHandler(this);
				TaskScheduler.primary.schedule(imageLoader, 0);
			}
			image.draw(g);
		}
	}

	@Override
	public final boolean onKey(int i)
	{
		return 59 == i ? true : super.onKey(i);
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return null;
	}

	@Override
	public final Object getValueFor(int i)
	{
		return super.getValueFor(i);
	}

	@Override
	public final Component cloneFor(DataNode context)
	{
		// The copy takes the same sprite reference through setImage, along with border, style and
		// classes; listeners are rebuilt as in LayoutContainer, and there are no children to
		// clone.
		Picture picture = new Picture((byte)0);
		picture.visible = visible;
		picture.setName(getName());
		picture.borderWidth = borderWidth;
		picture.setImage(image);
		if (getStyle() != null)
			picture.setStyle(getStyle().copy());
		picture.setStyleClasses(getStyleClasses());
		if (null != getContext())
		{
			picture.setContext(context);
			if (hasListeners())
			{
				MessageNode node = (MessageNode)listeners.getHead();
				picture.listeners = new LinkedNodeList();
				for (int i = 0; i < listeners.getSize(); i++)
				{
					picture.listeners.append(new MessageNode(Objects.requireNonNull(picture), node.messageId, node.options, node.template));
					node = node.next;
				}

			}
			context.addListener(picture);
		}
		return picture;
	}

	@Override
	public final Dimension computeSize(int i)
	{
		Dimension dimension;
		// A fresh layout grows the base size by how much the image exceeds the minimum size: a
		// minimum width of 10 with an image of 24 adds 14, and an image of 6 adds 0. Otherwise the
		// cached scratch size is returned.
		if (isLayoutStale(i))
		{
			dimension = super.computeSize(i);
			if (null != image)
			{
				Dimension dimension1 = getMinSize();
				dimension.width += Math.max(dimension1.width, imageWidth) - dimension1.width;
				dimension.height += Math.max(dimension1.height, imageHeight) - dimension1.height;
			}
		} else
		{
			dimension = getScratchSize();
		}
		return dimension;
	}

	public final Picture setImageName(String s)
	{
		// A null or empty name leaves the current image in place.
		if (null != s && 0 != s.length())
			setImage((AnimatedSprite)ResourceCache.INSTANCE.getModel(s));
		return this;
	}

	@Override
	public final void relayout()
	{
		if (null != imageLoader)
		{
			TaskScheduler.primary.cancel(imageLoader);
			imageLoader = null;
		}
		if (null != image)
		{
			image.facing = borderWidth;
			Insets insets = getTotalInsets();
			int i = insets.left;
			int j = insets.top;
			EdgeFlags edgeflags = getAlign();
			if (null != edgeflags)
			{
				// The sprite is aligned within the inner area, then shifted by its offsetX and by
				// the part of imageHeight above boundsH; with no align flags it sits at the inner
				// top-left.
				i += edgeflags.computeHorizontal((getWidth() - insets.left) - insets.right, imageWidth);
				j += edgeflags.computeVertical((getHeight() - insets.top) - insets.bottom, imageHeight);
				i += Math.abs(image.data.offsetX);
				j += imageHeight - Math.abs(image.data.boundsH);
			}
			image.offsetX = i;
			image.offsetY = j;
		}
		markUnlaidOut();
	}

	@Override
	public final int getWidth()
	{
		// Falls back to the image width whenever the base width is 0.
		return 0 != super.getWidth() ? super.getWidth() : imageWidth;
	}

	@Override
	public final int getHeight()
	{
		return 0 != super.getHeight() ? super.getHeight() : imageHeight;
	}
}
