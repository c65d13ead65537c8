/*
 * Shows the start-up screen: a black fill, a centred background image except in net mode 4, and
 * two optional sprites that advance one frame per draw. show cancels this object's jobs and loads
 * the background once; release drops the background and cancels again. When job 2 ends, onRemoved
 * hands over to GameHandler.startLoading.
 */
package unnamed;

import com.ea.product.MainMIDlet;

// 启动画面
public final class SplashScreen implements WorkerTask, InputHandler {
    private static SplashScreen instance;
    private        Image        background;
    private        AnimatedSprite centerSprite; // 正中央的动画
    private        AnimatedSprite overlaySprite;

    /**
     * Created on first use, and the same instance is returned afterwards.
     */
    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    @Override
    public final void onRemoved(int id) {
        switch (id) {
            case 2:
                GameHandler.instance.startLoading();
                break;
            default:
                break;
        }
    }

    @Override
    public final void draw(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);

        if (!MainMIDlet.isNetMode4() && background != null) {
            SymmetryTables.drawSafe(g, background, 0, MainMIDlet.screenWidth >> 1, MainMIDlet.screenHeight >> 1, 3);
        }

        if (centerSprite != null) {
            // Frames advance inside draw, so animation speed follows the draw rate.
            centerSprite.advanceFrame();

            centerSprite.drawAt(g, MainMIDlet.screenWidth >> 1, MainMIDlet.screenHeight >> 1);
        }

        if (overlaySprite != null) {
            overlaySprite.advanceFrame();
            // The overlay uses fixed coordinates that do not change with the screen size.
            overlaySprite.drawAt(g, 209, 260);
        }
    }

    @Override
    public final boolean onKeyEvent(byte type, int i) {
        return false;
    }

    @Override
    public final boolean onPointerEvent(byte eventType, int x, int y) {
        return false;
    }

    public final void release() {
        background = null;
        TaskScheduler.primary.cancel(this);
    }

    @Override
    public final boolean run(int id) {

        switch (id) {
            case 2:
                // Job 2 reports finished on its first call.
                return true;
            default:
                return false;
        }
    }

    public final void show() {
        TaskScheduler.primary.cancel(this);

        if (!MainMIDlet.isNetMode4() && background == null) {
            // Loaded only when missing, so repeated show calls reuse the image until release
            // clears it.
            background = MainMIDlet.getResource(true, "bg_0.cpng").getImageObject();
        }
    }

    public final void clearSprites() {
        centerSprite = null;
        overlaySprite = null;
    }
}
