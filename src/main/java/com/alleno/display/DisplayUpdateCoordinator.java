/*
 * Filters display updates by version, then gates score animations. receive drops stale versions
 * and passes the rest to receiveAccepted, which asks the session whether the score advanced. While
 * an animation runs, every update is deferred. animationFinished or cancelAnimation reopens the
 * gate, and matchesAnimatedScore lets a caller recognise the update being animated.
 */
package com.alleno.display;

/**
 * Decides whether a versioned display update is ignored, deferred while a
 * score animation runs, animated, or applied directly.
 */
final class DisplayUpdateCoordinator {
    enum Action { APPLY, ANIMATE, DEFER, IGNORE }

    private final DisplaySession session;
    private String stateSessionId = "";
    private long stateStartedAt;
    private long stateRevision;
    private boolean animationActive;
    private String animatedGameId = "";
    private int animatedScoreCount;
    private String animatedScoreId = "";

    DisplayUpdateCoordinator(DisplaySession session) {
        this.session = session;
    }

    Action receive(String gameId, int count, String scoreId, String sessionId,
                   long startedAt, long revision) {
        if (!acceptVersion(sessionId, startedAt, revision)) return Action.IGNORE;
        return receiveAccepted(gameId, count, scoreId);
    }

    /** Handles an update without checking its version. */
    Action receiveAccepted(String gameId, int count, String scoreId) {
        if (animationActive) return Action.DEFER;
        // newScore records the score even when it returns false, so this call advances the
        // session's score state for every update that is not deferred.
        if (!session.newScore(gameId, count, scoreId)) return Action.APPLY;
        animationActive = true;
        animatedGameId = gameId;
        animatedScoreCount = count;
        animatedScoreId = scoreId;
        return Action.ANIMATE;
    }

    boolean matchesAnimatedScore(String gameId, int count, String scoreId) {
        return animationActive
                && animatedGameId.equals(gameId)
                && animatedScoreCount == count
                && animatedScoreId.equals(scoreId);
    }

    void animationFinished() {
        animationActive = false;
        animatedGameId = "";
        animatedScoreCount = 0;
        animatedScoreId = "";
    }

    void cancelAnimation() { animationFinished(); }

    void reset() {
        animationFinished();
        stateSessionId = "";
        stateStartedAt = 0;
        stateRevision = 0;
    }

    private boolean acceptVersion(String sessionId, long startedAt, long revision) {
        // Updates missing any version part are accepted without changing the stored version.
        if (sessionId.isEmpty() || startedAt <= 0 || revision <= 0) return true;
        if (!stateSessionId.isEmpty()) {
            // A later start time wins. At equal start times the lexicographically smaller session
            // id loses, and within one session the revision must strictly rise. For example, a
            // stored session s at 100 with revision 5 rejects revision 5 from s but accepts
            // revision 1 from t at 100.
            if (startedAt < stateStartedAt || (startedAt == stateStartedAt
                    && sessionId.compareTo(stateSessionId) < 0)) return false;
            if (sessionId.equals(stateSessionId) && startedAt == stateStartedAt
                    && revision <= stateRevision) return false;
        }
        stateSessionId = sessionId;
        stateStartedAt = startedAt;
        stateRevision = revision;
        return true;
    }
}
