package com.dalberix.mobile.youtube

/**
 * Scope set the Dalberix YouTube module requests during OAuth.
 *
 * - youtube.upload          : resumable media upload.
 * - youtube.readonly        : read access to the channel.
 * - youtube.force-ssl       : full account access over SSL.
 *
 * Pinning a comment is not supported; see [PIN_COMMENT_LIMITATION].
 */
internal object YouTubeScopes {

    const val SCOPE_UPLOAD: String = "https://www.googleapis.com/auth/youtube.upload"
    const val SCOPE_READONLY: String = "https://www.googleapis.com/auth/youtube.readonly"
    /**
     * force-ssl is broader than the other two scopes and is requested together with them.
     */
    const val SCOPE_FORCE_SSL: String =
        "https://www.googleapis.com/auth/youtube.force-ssl"

    /**
     * This list, joined with spaces, is also the fallback scope in YouTubeTokenResponses.parse
     * when a token response omits "scope".
     */
    val REQUESTED_SCOPES: List<String> = listOf(
        SCOPE_UPLOAD,
        SCOPE_READONLY,
        SCOPE_FORCE_SSL,
    )

    const val TOKEN_REVOCATION_URL: String = "https://oauth2.googleapis.com/revoke"

    /**
     * Message explaining why a comment cannot be pinned through the API.
     */
    const val PIN_COMMENT_LIMITATION: String =
        "The official YouTube Data API v3 does not expose a pin-comment operation. " +
        "Pinning must be done manually by the channel owner in YouTube Studio. " +
        "Dalberix Mobile will not simulate it via undocumented endpoints."

    /** True if and only if YouTube's public API can pin a top-level comment today. */
    const val PIN_COMMENT_SUPPORTED: Boolean = false
}
