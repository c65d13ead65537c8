package unnamed;

/**
 * Widget that draws nothing.
 */
public class BlankWidget extends Canvas {
	protected final void paint(Graphics g) {
	}
}
