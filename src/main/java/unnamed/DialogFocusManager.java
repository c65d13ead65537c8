/*
 * Focus manager for a dialog that lets the base manager try each key first, then sends leftover
 * presses of two key codes to the dialog's matching button.
 */
package unnamed;

final class DialogFocusManager extends FocusManager
{
	private final Dialog dialog;

	DialogFocusManager(final Dialog dialog, final Component dial2)
	{
		super(dial2, false);
		this.dialog = dialog;
	}

	@Override
	public final boolean handleKey(final byte action, final int keyCode)
	{
		// Only keys the base focus manager did not handle go to the dialog buttons. Every key is
		// reported as handled.
		if(!super.handleKey(action, keyCode))
		{
			switch( action )
			{
					case 10:
					case 12:
					{
						// A null button means the dialog has none for that code, and the key is
						// dropped.
						if(keyCode == 32 || keyCode == 64)
						{
							ParentAwareNode source = this.dialog.getButtonFor(keyCode);
							if(source != null)
							{
								source.hasPendingWork();
							}
						}
					}
					break;
			}
		}
		return true;
	}
}
