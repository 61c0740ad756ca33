package com.dalberix.mobile.youtube

/**
 * Transition rules of the YouTube link:
 * - NOT_CONNECTED -> AWAITING_USER_CONSENT (waiting for consent in the system dialog)
 * - AWAITING_USER_CONSENT -> OAUTH_COMPLETE | NOT_CONNECTED
 * - OAUTH_COMPLETE -> CONNECTED | DISCONNECTED
 * - CONNECTED -> DISCONNECTED | TOKEN_REVOKED
 * - DISCONNECTED -> AWAITING_USER_CONSENT
 * - TOKEN_REVOKED -> AWAITING_USER_CONSENT (restoring needs the user's consent again)
 */
object YouTubeLinkMachine {

    /**
     * The `when` covers every enum value, so a new state must get a branch. A state never
     * transitions to itself.
     */
    fun canTransition(from: YouTubeLinkState, to: YouTubeLinkState): Boolean = when (from) {
        YouTubeLinkState.NOT_CONNECTED -> to == YouTubeLinkState.AWAITING_USER_CONSENT
        // Going back to NOT_CONNECTED is the path taken when consent is abandoned.
        YouTubeLinkState.AWAITING_USER_CONSENT ->
            to == YouTubeLinkState.OAUTH_COMPLETE || to == YouTubeLinkState.NOT_CONNECTED
        YouTubeLinkState.OAUTH_COMPLETE ->
            to == YouTubeLinkState.CONNECTED || to == YouTubeLinkState.DISCONNECTED
        YouTubeLinkState.CONNECTED ->
            to == YouTubeLinkState.DISCONNECTED || to == YouTubeLinkState.TOKEN_REVOKED
        // DISCONNECTED and TOKEN_REVOKED only lead back to consent, so relinking always requires
        // the user to authorize again.
        YouTubeLinkState.DISCONNECTED -> to == YouTubeLinkState.AWAITING_USER_CONSENT
        YouTubeLinkState.TOKEN_REVOKED -> to == YouTubeLinkState.AWAITING_USER_CONSENT
    }

    /** The state to restart from: CONNECTED if an access token is stored, else DISCONNECTED. */
    fun restoredState(hasStoredAccessToken: Boolean): YouTubeLinkState =
        if (hasStoredAccessToken) YouTubeLinkState.CONNECTED else YouTubeLinkState.DISCONNECTED
}
