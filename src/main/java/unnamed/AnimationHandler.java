/*
 * Each scheduler pass calls run, which advances the widget's sprite one frame and returns false to
 * keep the task scheduled. Returning true, when the sprite is gone or the widget is hidden, ends
 * the task, and onRemoved then clears the widget's link to it.
 */
package unnamed;

/**
 * Scheduler task of an animation widget: advances its sprite one tick per scheduler pass while
 * the widget is shown, and ends when it is hidden or loses its sprite.
 */
final class AnimationHandler implements WorkerTask {
    private final Picture picture;

    AnimationHandler(Picture picture) {
        this.picture = picture;
    }

    @Override
    public final boolean run(int id) {
        AnimatedSprite sprite = Picture.getImage(this.picture);
        if (sprite == null || !this.picture.isShown()) {
            return true;
        }
        sprite.advanceFrame();
        return false;
    }

    /**
     * On removal the widget forgets the task, so its next paint schedules a new one.
     */
    @Override
    public final void onRemoved(int id) {
        Picture.clearImageLoader(this.picture);
    }
}
