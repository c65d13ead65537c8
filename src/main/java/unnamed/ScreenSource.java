package unnamed;

final class ScreenSource extends Widget4 {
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
