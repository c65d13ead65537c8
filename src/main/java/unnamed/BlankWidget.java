package unnamed;

/**
 * Widget that draws nothing.
 */
public class BlankWidget extends Widget3 {
	protected final void paint(Graphics g) {
	}
}
