/*
 * Derives values at construction: with a span of 1000 and 50 ms ticks, step is 255/20 + 10 = 22,
 * and threshold is 22 shifted left 24.
 */
package unnamed;

public final class RateCounter implements ScreenListener {
    // @unused
    private long lastTime;
    // @unused
    private int counter;
    // @unused
    private int capacity;
    // @unused
    private int step;
    // @unused
    private int threshold;

    public RateCounter(int ems) {
        lastTime = -1L;
        counter = 0;
        capacity = ems;
        step = 255 / (ems / TaskScheduler.getTickMillis()) + 10;
        threshold = step << 24;
    }
}
