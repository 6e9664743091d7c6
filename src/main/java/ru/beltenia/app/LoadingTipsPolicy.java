/*
 * Pure static helpers for the loading-screen tips view: fixed burst and reveal timings, plus the
 * math for centering a bubble vertically and for burst progress.
 */
package ru.beltenia.app;

/** Lightweight timing and geometry policy for the tips layer on the loading screen. */
final class LoadingTipsPolicy {
    static final long BURST_MS = 420L;
    static final long DELAY_MS = 1800L;

    private LoadingTipsPolicy() { }

    /**
     * Centers a bubble in a free vertical band, or reports that the band is too small.
     *
     * @return the top edge of the bubble, or -1 when both margins cannot be respected
     */
    static int centeredTop(int bandTop, int bandBottom, int bubbleHeight, int minimumMargin) {
        if (bandTop < 0 || bubbleHeight <= 0 || minimumMargin < 0) {
            return -1;
        }
        int spare = (bandBottom - bandTop) - bubbleHeight;
        if (spare < minimumMargin * 2) {
            return -1;
        }
        // Example: a band from 100 to 300 with a bubble of 104 and a margin of 7 leaves spare 96,
        // which is at least 14, so the top is 100 + 48 = 148.
        return bandTop + spare / 2;
    }

    /** Converts elapsed milliseconds to a burst progress clamped to [0, 1]. */
    static float burstProgress(long elapsedMs) {
        // Float division keeps the fraction, so 210 ms gives 0.5; a negative elapsed time clamps
        // to 0.
        return Math.max(0f, Math.min(1f, elapsedMs / (float) BURST_MS));
    }
}
