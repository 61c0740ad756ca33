package com.dalberix.mobile.cloud

/**
 * Pure retry decision for a cloud chat turn, kept separate from the HTTP
 * plumbing.
 *
 * Policy: at most [CloudConfig.MAX_CHAT_ATTEMPTS] attempts, and a retry only
 * ever re-sends the SAME idempotency key. What gets retried is decided by the
 * status code:
 *
 *  - 200 → done.
 *  - 400/422, 401, 402, 409, 503 → surface immediately, never retry.
 *  - 429 → retry with the same key and a backoff growing with the attempt.
 *  - 500/501, 502/504 → retry with the same key and a fixed backoff.
 *  - anything else → stop.
 */
object ChatRetryPolicy {
    enum class Action {
        SUCCESS,
        RETRY_SAME_KEY,
        STOP_DISABLED,
        STOP_LIMIT,
        STOP_AUTH,
        STOP_CONFLICT,
        STOP_BAD_REQUEST,
        STOP_EXHAUSTED,
    }

    /**
     * backoffMs is nonzero only for RETRY_SAME_KEY.
     */
    data class Decision(val action: Action, val backoffMs: Long = 0L)

    /**
     * Decide what to do after attempt [attempt] (0-based index of the attempt
     * that produced [code]). Returns whether to retry with the same key and
     * the backoff to wait first.
     */
    fun decide(code: Int, attempt: Int, maxAttempts: Int = CloudConfig.MAX_CHAT_ATTEMPTS): Decision {
        // Only exactly 200 counts as success; other 2xx codes fall to the else branch and stop.
        if (code == 200) return Decision(Action.SUCCESS)
        // With maxAttempts 3, attempts 0 and 1 may retry and attempt 2 never does.
        val hasAttemptsLeft = attempt < maxAttempts - 1
        return when (code) {
            400, 422 -> Decision(Action.STOP_BAD_REQUEST)
            401 -> Decision(Action.STOP_AUTH)
            402 -> Decision(Action.STOP_LIMIT)
            409 -> Decision(Action.STOP_CONFLICT)
            503 -> Decision(Action.STOP_DISABLED)
            // Backoff grows linearly: 2000 ms after attempt 0, 4000 ms after attempt 1.
            429 -> retry(hasAttemptsLeft, CloudConfig.RETRY_BACKOFF_MS * (attempt + 1))
            500, 501, 502, 504 -> retry(hasAttemptsLeft, CloudConfig.TIMEOUT_BACKOFF_MS)
            else -> Decision(Action.STOP_EXHAUSTED)
        }
    }

    /**
     * A retryable code on the last attempt ends as STOP_EXHAUSTED, the same action as an unknown
     * code.
     */
    private fun retry(hasAttemptsLeft: Boolean, backoffMs: Long): Decision =
        if (hasAttemptsLeft) Decision(Action.RETRY_SAME_KEY, backoffMs) else Decision(Action.STOP_EXHAUSTED)
}
