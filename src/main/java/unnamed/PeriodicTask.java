/*
 * Steps an ImageWidget's drawable one frame at a time while the widget is visible, using the
 * widget's start time and getMaxCount value as the frame interval.
 */
package unnamed;

final class PeriodicTask implements WorkerTask
{
	private final ImageWidget picture;

	PeriodicTask(final ImageWidget picture)
	{
		this.picture = picture;
	}

	@Override
	public final void onRemoved(final int id)
	{
		ImageWidget.clearAnimationTask(this.picture);
	}

	@Override
	public final boolean run(final int id)
	{
		if(this.picture.isVisible())
		{
			// The first visible run only records the start; later runs advance one frame once more
			// than getMaxCount milliseconds passed, e.g. start 1000 and interval 200 advance at
			// 1201.
			if( ImageWidget.getStartTime(this.picture) == 0 )
				ImageWidget.setStartTime(this.picture, System.currentTimeMillis());
			else
			if(System.currentTimeMillis() - ImageWidget.getStartTime(this.picture) > ImageWidget.getMaxCount(this.picture))
			{
				ImageWidget.setStartTime(this.picture, System.currentTimeMillis());
				ImageWidget.getDrawable(this.picture).advance();
			}
		}
		// The task keeps running while the picture is shown; its next paint starts a new one.
		return !this.picture.isShown();
	}
}
