package com.dalberix.mobile.youtube

/** The authorization journey of the personal YouTube account (OAuth 2.0 + PKCE). */
enum class YouTubeLinkState {
    /** No credential present on-device. */
    NOT_CONNECTED,
    /** The system browser is open with Google's consent screen. */
    AWAITING_USER_CONSENT,
    /** Token exchange done; not yet verified by a real test call. */
    OAUTH_COMPLETE,
    /** The account is linked and usable. */
    CONNECTED,
    /** Credential deleted from the device (not necessarily revoked at Google). */
    DISCONNECTED,
    /** The token was revoked; to connect again, a new authorization is needed. */
    TOKEN_REVOKED,
}
