package unnamed;

final class ScreenKeyListener implements KeyFilter {
    private final GameScreen screen;

    ScreenKeyListener(GameScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onSelect(int keyCode) {
    }

    @Override
    public final boolean isSelectable(int keyCode) {
        // Any key resumes the screen and flushes, then is reported as selectable.
        screen.onResume();
        AppBase.flushAll();
        return true;
    }
}
