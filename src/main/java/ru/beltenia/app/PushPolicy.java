/*
 * Pure static timing for the open app's push polls: the pause before the next kick, by section and
 * by the count of consecutive failures that MdNativePush keeps.
 */
package ru.beltenia.app;

/** Foreground polling intervals, in milliseconds for postDelayed and elapsedRealtime. */
final class PushPolicy {
    private PushPolicy() { }

    /**
     * 5 s in the chats section and 10 s elsewhere; each failure doubles the pause, which never
     * passes 60 s. For example, 2 failures outside the chats give 40 s, and 3 give 60 s.
     */
    static long interval(boolean active, int failures) {
        return Math.min(60_000L, (active ? 5_000L : 10_000L) << failures);
    }
}
