/*
 * Draws the map-loading screen: a character animation moving right above a twelve-cell progress
 * bar, with a percentage text. start resets the counters, takes the sprite from the "load" cache
 * or copies the player's sprite, lays out the cells and schedules two repeating jobs on
 * TaskScheduler.primary. Those jobs call run with id 1 to animate and id 2 to advance the bar.
 * stop cancels the jobs and drops the sprite and bar images, after which draw paints nothing.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class LoadingScreen implements WorkerTask, InputHandler {
    public static LoadingScreen instance;
    private static Image barFrame;
    private static Image barFill;
    private static RootScreen loadMenu;
    private static String loadingText = "地图加载中 ";
    private AnimatedSprite sprite; // 加载画面中的人物动画
    /**
     * Twelve cell positions, computed once in start from the sprite's starting point.
     */
    private       int[][] barPositions;
    private       int     screenWidth;
    private       int     screenHeight;
    private       int     textX;
    private       int     textY;
    private       int     spriteX;
    private       int     spriteY;
    private       int     progress        = 0;
    private       int     stepTick        = 0;
    private       int     segmentCount    = 0;
    private       int     progressStep    = 0;

    public static LoadingScreen getInstance() {
        // The new object is returned without being stored in instance.
        return instance == null ? new LoadingScreen() : instance;
    }

    @Override
    public final void onRemoved(int id) {
    }

    // 加载场景中的图片
    @Override
    public final void draw(Graphics g) {
        if (sprite != null) {
            // 画人物
            sprite.drawAt(g, spriteX, spriteY);

            for (int i = 0; i < 12; i++) {
                SymmetryTables.drawSafe(g, barFrame, 0, barPositions[i][0], barPositions[i][1], 20);
            }

            // Filled cells are drawn over the first segmentCount frames.
            for (int i = 0; i < segmentCount; i++) {
                SymmetryTables.drawSafe(g, barFill, 0, barPositions[i][0], barPositions[i][1], 20);
            }

            if (loadingText != null) {
                // "地图加载中 "
                SymmetryTables.drawWithNeighbors(
                        g,
                        loadingText + progress + "%",
                        textX,
                        textY,
                        17,
                        0x00edf9cb,
                        0x00ff7200,
                        null);
            }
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

    public static RootScreen getLoadMenu() {
        // Net modes 4 and 5 build a fresh "load" page on every call; other modes cache it in the
        // static loadMenu.
        if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
            return MainMIDlet.loadCachedPage("load", new DataNode());
        }

        if (loadMenu == null) {
            loadMenu = MainMIDlet.loadCachedPage("load", new DataNode());
        }

        return loadMenu;
    }

    public final void start() {
        // stop runs first so that jobs from an earlier start are cancelled before the new ones are
        // scheduled.
        stop();
        this.segmentCount = 0;
        stepTick = 0;
        this.progress = 0;
        progressStep = 0;
        // 初始化加载框架
        spriteX = 0;
        spriteY = 0;

        screenWidth = GameContext.getDisplay().getWidth();
        screenHeight = GameContext.getDisplay().getHeight();

        // A cached "load" animation plays animation 1; otherwise the player's sprite is copied and
        // set to animation 7, and with no SkillScreen the sprite stays null, so draw paints
        // nothing.
        sprite = (AnimatedSprite) ResourceCache.INSTANCE.getCached(MainMIDlet.gameProperties.getString("load"));
        if (sprite == null) {
            if (SkillScreen.instance != null) {
                sprite = new AnimatedSprite(SkillScreen.instance.character.sprite, false);
            }

            if (sprite != null) {
                sprite.facing = 2;
                sprite.setAnimation(7);
            }
        } else {
            sprite.setAnimation(1);
        }
        barFrame = MainMIDlet.getResource(false, "ui_hjy.cpng").getImageObject();
        barFill = MainMIDlet.getResource(false, "ui_ljy.cpng").getImageObject();
        barPositions = new int[12][2];

        // On a 240 by 320 screen spriteX is 43 and spriteY is 40 * 7 = 280, or 260 in net modes 2
        // and 3.
        spriteX = (this.screenWidth >> 1) - 77;
        spriteY = (this.screenHeight >> 3) * 7 - (!MainMIDlet.isNetMode3() && !MainMIDlet.isNetMode2() ? 0 : 20);


        for (int i = 0; i < 12; i++) {
            // 加载条的格子, 奇数格下移5像素
            if (i % 2 == 0) {
                // Cells are 13 pixels apart, starting one pixel left of the sprite: with spriteX
                // 43, cell 0 is at 42 and cell 11 at 185.
                barPositions[i][0] = spriteX + i * 13 - 1;
                barPositions[i][1] = spriteY;
            } else {
                barPositions[i][0] = spriteX + i * 13 - 1;
                barPositions[i][1] = spriteY + 5;
            }
        }

        textX = MainMIDlet.screenWidth >> 1;
        textY = this.spriteY + 22;

        // The span is always 143 pixels, so the step is 143 / 10 + 1 = 15, and ten steps move the
        // sprite 150 pixels.
        progressStep = (barPositions[11][0] - barPositions[0][0]) / 10 + 1;
        TaskScheduler.primary.scheduleRepeating(this, 1, 0, 10);
        TaskScheduler.primary.scheduleRepeating(this, 2, 0, 1);
    }

    // 逻辑
    @Override
    public final boolean run(int id) {
        switch (id) {
            case 2:
                // stepTick is 9 after every addition, so each call fills one more cell, up to 12.
                stepTick += 9;

                if (stepTick > 7) {
                    stepTick = 0;

                    // 加载条加一格
                    if (segmentCount < 12) {
                        segmentCount++;
                    }
                }

                // Progress grows by 9 per call: ten calls take it from 0 to 90, and the eleventh
                // returns true with 11 cells filled and the sprite no longer moving.
                if (progress < 90) {
                    progress += 9;
                    spriteX += progressStep;
                    return false;
                }

                return true;
            case 1:
                // 播放动画
                if (sprite != null) {
                    sprite.advanceFrame();
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public final void stop() {
        // Nulling sprite makes draw skip everything, the text included.
        sprite = null;
        barFrame = null;
        barFill = null;

        TaskScheduler.primary.cancel(this);
    }
}
