/*
 * Converts in both directions between a slider position and a delay value. A stored delay can
 * place the slider, and a moved slider yields the delay to save.
 */
package com.lorriza.blelocks.config.delay;

/**
 * Maps the admin delay slider to opening times: progress 0 is the shortest delay, each step adds a
 * second up to the longest, and the slider's top position is the top code (bolt mode).
 */
public class DelayRange {

    private final int minDelay;
    private final int maxDelay;
    private final int topCode;

    public DelayRange(int minDelay, int maxDelay, int topCode) {
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.topCode = topCode;
    }

    public int getMaxProgress() {
        // The extra position belongs to the top code. With 1 to 240 the slider has positions 0 to
        // 240: 0 to 239 stand for 1 to 240 s, and 240 is the top code.
        return maxDelay - minDelay + 1;
    }

    // Delays outside the range are shown at its nearest end.
    public int getProgress(int delay) {
        // Checked before clamping, so the top code is never pulled to an end of the range. With 1
        // to 240, a delay of 500 that is not the top code gives 239.
        if (delay == topCode) {
            return getMaxProgress();
        }
        return Math.min(Math.max(delay, minDelay), maxDelay) - minDelay;
    }

    public int getDelayFor(int progress) {
        if (progress >= getMaxProgress()) {
            return topCode;
        }
        // Negative progress gives minDelay.
        return minDelay + Math.max(progress, 0);
    }
}
