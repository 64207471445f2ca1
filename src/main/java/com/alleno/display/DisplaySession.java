/*
 * Drives the display mode from game events and the clock. finish, live and drink switch the mode,
 * and tick, given the current time, expires RESULT and GAME_OVER back to WAITING. Each event
 * refreshes the contact time that tick checks.
 */
package com.alleno.display;

/** Tracks transient display state and falls back to waiting when updates stop. */
final class DisplaySession {
    enum Mode { WAITING, LIVE, RESULT, GAME_OVER }

    static final long RESULT_MS = 10_000;
    static final long GAME_OVER_MS = 300_000;
    static final long DISCONNECTED_MS = 20_000;

    Mode mode = Mode.WAITING;
    private String finishedGame = "";
    private String scoreGame = "";
    private long lastContact;
    private long resultUntil;
    private long gameOverUntil;
    private String lastScore = "";
    private int scoreCount;

    void touch(long now) { lastContact = now; }

    boolean finish(String gameId, long now) {
        touch(now);
        // A repeated finished game refreshes contact but does not restart the timers.
        if (gameId.equals(finishedGame)) return false;
        finishedGame = gameId;
        mode = Mode.RESULT;
        resultUntil = now + RESULT_MS;
        gameOverUntil = now + RESULT_MS + GAME_OVER_MS;
        return true;
    }

    void live(long now) { touch(now); mode = Mode.LIVE; finishedGame = ""; }

    void drink(long now) {
        touch(now);
        // Only entering GAME_OVER sets its deadline, so repeated drinks never extend it.
        if (mode != Mode.GAME_OVER) gameOverUntil = now + GAME_OVER_MS;
        mode = Mode.GAME_OVER;
    }

    void disconnect() { mode = Mode.WAITING; }

    void reset() {
        mode = Mode.WAITING;
        finishedGame = "";
        lastContact = 0;
        gameOverUntil = 0;
        resultUntil = 0;
        lastScore = "";
        scoreGame = "";
        scoreCount = 0;
    }

    Mode tick(long now) {
        if (mode == Mode.RESULT || mode == Mode.GAME_OVER) {
            // After finish at 0, RESULT lasts until 10000 and GAME_OVER until 310000, unless 20000
            // pass without contact; LIVE never expires here.
            if (now - lastContact >= DISCONNECTED_MS || now >= gameOverUntil) {
                mode = Mode.WAITING;
            } else if (mode == Mode.RESULT && now >= resultUntil) {
                mode = Mode.GAME_OVER;
            }
        }
        return mode;
    }

    boolean newScore(String gameId, int count, String rendered) {
        // State is stored even when this is false, so for game g, a count of 3 then 5 gives false,
        // and a following 6 can give true.
        boolean distinctOrdered = gameId.equals(scoreGame)
                && count == scoreCount + 1
                && !rendered.isEmpty()
                && !rendered.equals(lastScore);
        scoreGame = gameId;
        scoreCount = count;
        lastScore = rendered;
        return distinctOrdered;
    }
}
