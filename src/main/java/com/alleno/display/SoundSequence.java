/*
 * Serialises sound playback by priority and drops unknown sounds. request starts a sound unless a
 * higher-priority one is playing. An interrupted or blocked score-check bell is parked and
 * restarted when the playing sound's finish callback fires.
 */
package com.alleno.display;

/**
 * Plays sounds by priority; a higher-priority sound interrupts the
 * score-check bell, which is replayed once the interrupting sound ends.
 */
final class SoundSequence {
    interface Playback { void start(Runnable onFinished); }

    private String active;
    private Playback activePlayback;
    private Playback pendingBell;
    private long generation;

    private int priority(String sound) {
        if ("five-ones".equals(sound)) return 4;
        if ("score-2000".equals(sound)) return 3;
        if ("score-1000".equals(sound)) return 2;
        if ("papao".equals(sound)) return 1;
        if ("score-check".equals(sound)) return 0;
        return -1;
    }

    void request(String sound, Playback playback) {
        int incoming = priority(sound);
        if (incoming < 0) return;
        // An equal priority replaces the active sound. A lower one is dropped, except a bell,
        // which is kept to play later.
        if (active != null && incoming < priority(active)) {
            if ("score-check".equals(sound)) pendingBell = playback;
            return;
        }
        if ("score-check".equals(active)) {
            if ("score-check".equals(sound)) return;
            pendingBell = activePlayback;
        }
        // Each start gets a ticket, so a finish callback from a replaced or cancelled playback is
        // ignored.
        final long ticket = ++generation;
        active = sound; activePlayback = playback;
        playback.start(() -> {
            if (ticket != generation) return;
            active = null; activePlayback = null;
            Playback resume = pendingBell; pendingBell = null;
            if (resume != null) request("score-check", resume);
        });
    }

    void cancel() {
        generation++;
        active = null; activePlayback = null; pendingBell = null;
    }
}
