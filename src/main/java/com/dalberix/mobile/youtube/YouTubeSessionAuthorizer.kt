package com.dalberix.mobile.youtube

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pure logic for when YouTube access tokens must be refreshed.
 *
 * The policy is: refresh the access token when it has at most
 * [YouTubeRefreshLaw.EXPIRY_DRIFT_S] seconds of validity left. Small drift
 * tolerance avoids racing with clock skew and transit time.
 *
 * This policy only answers "is it time to refresh?" and "should we try to
 * enter a refresh critical section or wait?"
 */
internal object YouTubeSessionAuthorizer {

    /**
     * With EXPIRY_DRIFT_S = 60, a token expiring at 1000 needs refresh at now = 940 (60 left) but
     * not at 939.
     */
    object YouTubeRefreshLaw {
        /** Tokens expiring within this window are treated as expired (defensive drift). */
        const val EXPIRY_DRIFT_S: Long = 60
    }

    /**
     * One flag for the whole process. Every true from tryEnterRefresh must be followed by
     * markRefreshDone, or no later refresh can start.
     */
    private val refreshing = AtomicBoolean(false)

    /**
     * True when the access token is about to expire. This is pure;
     * no network or credentials check.
     */
    fun refreshNeeded(expiresAtEpochS: Long, nowEpochS: Long = System.currentTimeMillis() / 1_000): Boolean =
        expiresAtEpochS - nowEpochS <= YouTubeRefreshLaw.EXPIRY_DRIFT_S

    /**
     * Try to claim the refresh critical section. Returns true if this caller
     * won the race and should perform the refresh; false if another refresh
     * is already running.
     */
    fun tryEnterRefresh(): Boolean = refreshing.compareAndSet(false, true)

    /**
     * Call after a refresh attempt (success or failure) to release the lock.
     */
    fun markRefreshDone() {
        refreshing.set(false)
    }
}
