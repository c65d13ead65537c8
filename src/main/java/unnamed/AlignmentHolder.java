/*
 * A screen listener that stores the edge placement given at construction.
 */
package unnamed;

public final class AlignmentHolder implements ScreenListener {
	
	/** 本画面内での配置 */
	private EdgeFlags alignment;
	
	public AlignmentHolder(EdgeFlags flags) {
		this.alignment = flags;
	}

}
