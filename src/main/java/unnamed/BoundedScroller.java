package unnamed;

/**
 * 有界滚动器
 */
final class BoundedScroller implements WorkerTask {
    private final TextElement owner;
    private final int minPos;
    private final int maxPos;

    BoundedScroller(TextElement text, int min, int max) {
        this.owner = text;
        this.minPos = min;
        this.maxPos = max;
    }

    @Override
    public boolean run(int index) {
        // Reverses direction once topOffset leaves min..max, then steps by the sign each call.
        if (owner.isVisible()) {
            if (owner.topOffset < minPos || owner.topOffset > maxPos) {
                // 反转方向
                TextElement.flipSign(owner);
            }
            owner.topOffset += TextElement.getSign(owner);
        }
        // The task ends once the text is no longer shown; focus changes restart or stop it.
        return !owner.isShown();
    }

    @Override
    public void onRemoved(int index) {
        // 空实现
    }
}
