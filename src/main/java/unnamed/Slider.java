/*
 * A focusable widget holding a fixed-point value, clamped to 0..FixedPoint.scale and optionally
 * snapped to a step. Keys 4 and 8 under events 10 or 12 move it by one step, and pointer events 20
 * or 22 set it from the horizontal position. Attributes set the step, the value and a tooltip
 * script. Each change invalidates the widget and, when interactive, posts the tooltip message;
 * relayout turns the value into the track's packed width.
 */
package unnamed;

public final class Slider extends FocusableWidget
{
	private int value;
	private int step = 0;
	private String tooltip;

	private final LayoutParams range = new LayoutParams(EdgeFlags.TOP, 0, -1);
	private final Component trackNode = new ScreenSource(this);

	private Slider()
	{
		super(24);
		appendChild(trackNode);
		setVisible2(false);
	}

	public Slider(byte b)
	{
		this();
	}

	static LayoutParams getRange(Slider slider)
	{
		return slider.range;
	}

	@Override
	public final Component getChildAt(int i)
	{
		// Id 25 resolves to the track child created with the slider.
		return 25 == i ? trackNode : super.getChildAt(i);
	}

	@Override
	public final boolean fireScript(byte b, int k)
	{
		if (isInteractive() && (b == 10 || b == 12))
		{
			switch (k)
			{
			case 4: // '\004'
				setValue(value - step);
				return true;

			case 8: // '\b'
				setValue(value + step);
				return true;
			}
		}
		return super.fireScript(b, k);
	}

	@Override
	public final boolean handleEventAt(byte b, int x, int y)
	{
		if (isInteractive() && (b == 20 || b == 22))
		{
			// convert to coordinates local to this slider
			for (Component child = this; null != child; child = child.parent)
				x -= child.getX();

			Insets insets = getTotalInsets();
			// The position becomes a fraction of the inner width: x 50 over an inner width of 200
			// gives 0.25 in fixed point, which setValue then snaps and clamps.
			int fixed = FixedPoint.toFixed(x - insets.left);
			int fixed1 = FixedPoint.toFixed((getWidth() - insets.left) - insets.right);
			setValue(FixedPoint.divide(fixed, fixed1));
			return true;
		} else
		{
			return super.handleEventAt(b, x, y);
		}
	}

	@Override
	public final boolean applyAttribute(int i, String s)
	{
		switch (i)
		{
		case 13: // '\r'
			step = FixedPoint.parse(s);
			return true;

		case 52: // '4'
			tooltip = s;
			return true;

		case 12: // '\f'
			// A null or empty value leaves the current value unchanged.
			if (!"".equals(s) && null != s)
				setValue(FixedPoint.parse(s));
			return true;
		}
		return super.applyAttribute(i, s);
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return AnchorLayout.INSTANCE;
	}

	@Override
	public final Object getValueFor(int i)
	{
		// Reports the value as formatted text under id 12, the same id that sets it.
		return 12 == i ? FixedPoint.format(value) : super.getValueFor(i);
	}

	public final void setValue(int i)
	{
		// The first check skips an identical raw value; the second skips when snapping lands on
		// the current value.
		if (i != value)
		{
			// Rounds up to a multiple of step, so with step 0.25 an input of 0.3 becomes 0.5. It
			// then clamps to 0..scale, so a drag past either end gives the limit.
			int fixed = 0 != step ? FixedPoint.multiply(FixedPoint.ceil(FixedPoint.divide(i, step)), step) : i;
			fixed = Math.min(FixedPoint.scale, Math.max(0, fixed));
			if (fixed != value)
			{
				value = fixed;
				invalidate();
				if (isInteractive() && null != tooltip)
				{
					FunctionCall message = GameContext.createMessage(tooltip, this);
					GameContext.post(message);
				}
			}
		}
	}

	@Override
	public final void relayout()
	{
		Insets insets = getTotalInsets();
		int fixed = FixedPoint.toFixed((getWidth() - insets.left) - insets.right);
		int multiply = FixedPoint.multiply(fixed, value);
		// Nonzero widths below one unit are replaced by FixedPoint.parse("1.1"); zero stays zero.
		if (0 != multiply && multiply < FixedPoint.scale)
			multiply = FixedPoint.parse("1.1");
		range.packedWidth = multiply;
		// range is updated first, and other code reads it through getRange, so the superclass
		// layout sees the new width.
		super.relayout();
	}
}
