/*
 * Form whose getView returns a held LinearLayout and whose other getters return a Mode and an int
 * field; the protected constructor passes null to FormBase.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AndroidCanvasView extends FormBase
{
	@Override
	public final View getView()
	{
		return layout;
	}

	public final Mode getMode()
	{
		return container;
	}

	public final int getTimeout()
	{
		return layoutId;
	}

	protected AndroidCanvasView()
	{
		super(null);
	}


//--------------------------------------------------------------------------
	private LinearLayout layout;
	private int layoutId;
	private Mode container;
	private static Command defaultStyle = new Command("",
		4,
		0);
	private static Context context = null;

}
