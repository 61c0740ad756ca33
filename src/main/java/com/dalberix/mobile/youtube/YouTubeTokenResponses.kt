package com.dalberix.mobile.youtube

import org.json.JSONObject

/**
 * Minimal parser for the response of YouTube's OAuth 2.0 token endpoint.
 * Returns null when the body cannot be parsed.
 */
internal object YouTubeTokenResponses {
    data class TokenPayload(
        val accessToken: String,
        val refreshToken: String?,
        val expiresInSeconds: Long,
        val scope: String,
    )

    /**
     * A missing access_token or malformed JSON gives null instead of an exception.
     */
    fun parse(body: String): TokenPayload? = runCatching {
        val json = JSONObject(body)
        val accessToken = json.getString("access_token")
        // An absent refresh_token gives null.
        val refresh = if (json.has("refresh_token")) json.getString("refresh_token") else null
        // A missing expires_in counts as 3600 seconds.
        val expires = json.optLong("expires_in", 3600)
        val scope = json.optString("scope", YouTubeScopes.REQUESTED_SCOPES.joinToString(" "))
        TokenPayload(accessToken, refresh, expires, scope)
    }.getOrNull()
}
