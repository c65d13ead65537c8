package unnamed;

/**
 * Animation task that advances the picture's drawable one frame each time more than getMaxCount
 * milliseconds have passed.
 */
final class PeriodicTask implements KeyFilter
{
	private final Picture2 dropdown;

	PeriodicTask(final Picture2 picture)
	{
		this.dropdown = picture;
	}

	@Override
	public final void onSelect(final int direction)
	{
		Picture2.setImageSource(this.dropdown);
	}

	@Override
	public final boolean isSelectable(final int speed)
	{
		if(this.dropdown.isVisible())
		{
			// A start time of 0 means the timing has not started yet; the first call only records
			// it.
			if( Picture2.getStartTime(this.dropdown) == 0 )
				Picture2.setStartTime(this.dropdown, System.currentTimeMillis());
			else
			if(System.currentTimeMillis() - Picture2.getStartTime(this.dropdown) > Picture2.getMaxCount(this.dropdown))
			{
				Picture2.setStartTime(this.dropdown, System.currentTimeMillis());
				Picture2.getDrawable(this.dropdown).advance();
			}
		}
		// The task keeps running while the picture is shown; its next paint starts a new one.
		return !this.dropdown.isShown();
	}
}
