/*
 * Component that takes its layout data from its Slider through Slider.getRange each time it is
 * asked.
 */
package unnamed;

final class ScreenSource extends Component {
	private final Slider slider;

	ScreenSource(Slider slider) {
		super(25);
		this.slider = slider;
	}

	@Override
	public final LayoutData getLayoutData() {
		return Slider.getRange(this.slider);
	}
}
