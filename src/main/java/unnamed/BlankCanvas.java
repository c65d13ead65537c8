/*
 * A concrete Canvas whose paint leaves the graphics untouched.
 */
package unnamed;

/**
 * Canvas that draws nothing.
 */
public class BlankCanvas extends Canvas {
	protected final void paint(Graphics g) {
	}
}
