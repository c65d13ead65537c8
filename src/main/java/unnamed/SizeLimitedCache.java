/*
 * Component that reads its properties from a host Dialog and caps its computed size by the host's
 * max-size property.
 */
package unnamed;

final class SizeLimitedCache extends Component {
	private final Dialog host;

	SizeLimitedCache(Dialog host) {
		this.host = host;
	}

	@Override
	protected final Object getProperty(String p, boolean is_style) {
		return this.host.getProperty(p, is_style);
	}

	@Override
	public final Dimension computeSize(int constraint) {
		final Dimension p_size;

		// When the layout is not stale, the base class's scratch size is returned as is. Otherwise
		// an axis of 0 or less in max-size means no limit on that axis: a computed 300x80 with max
		// 200x0 gives 200x80.
		if (isLayoutStale(constraint)) {
			Dimension maxSize = (Dimension) getProperty("max-size", true);
			p_size = super.computeSize(constraint);

			if (maxSize.width > 0) {
				p_size.width = p_size.width > maxSize.width ? maxSize.width : p_size.width;
			}
			if (maxSize.height > 0) {
				p_size.height = p_size.height > maxSize.height ? maxSize.height : p_size.height;
			}
		} else {
			p_size = super.getScratchSize();
		}

		return p_size;
	}
}
