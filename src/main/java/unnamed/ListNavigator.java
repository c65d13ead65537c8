/*
 * On event 22 it hit-tests its children through the window and marks itself for relayout; on event
 * 23 it adopts the window's toggled selection.
 */
package unnamed;

public final class ListNavigator extends Component
{
	public ListNavigator()
	{
		super(7);
	}

	@Override
	public final boolean handleEventAt(byte b, int i, int j)
	{
		if (b == 22)
		{
			getWindow().hitTestChild(getFirstChild(), i, j);
			markUnlaidOut();
			return true;
		}
		if (b == 23)
		{
			Component component = getWindow().toggleSelection(false);
			if (null != component)
				appendChild(component);
			return true;
		} else
		{
			return false;
		}
	}

}
