package com.dalberix.mobile.youtube

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * OAuth 2.0 Authorization Code + **PKCE** flow for native apps, built on AppAuth. No client secret
 * is used (see [YouTubeAuthConfig]); the token requests target Google's token endpoint directly
 * over HTTPS.
 *
 * The class holds no UI and stays reusable and testable on its own.
 */
class YouTubeAccountLinker(private val context: Context) {

    private fun serviceConfig(): AuthorizationServiceConfiguration =
        AuthorizationServiceConfiguration(
            Uri.parse(YouTubeAuthConfig.AUTH_ENDPOINT),
            Uri.parse(YouTubeAuthConfig.TOKEN_ENDPOINT),
        )

    /**
     * Builds the Intent that launches the system browser for Google's consent screen. Throws
     * [IllegalStateException] if no client id has been provided at runtime — there is no
     * build-time fallback at all.
     */
    fun buildStartIntent(): Intent {
        // Fails with IllegalStateException before the client id is read, so the `!!` below is not
        // reached while no id is set.
        YouTubeAuthConfig.requireConfiguredForStart()
        val service = AuthorizationService(context)
        val request = AuthorizationRequest.Builder(
            serviceConfig(),
            YouTubeAuthConfig.configuredClientId()!!,
            RESPONSE_TYPE_CODE,
            Uri.parse(YouTubeAuthConfig.redirectUri(context.packageName)),
        )
            .setScopes(YouTubeScopes.REQUESTED_SCOPES)
            .build()
        // AppAuth automatically generates + includes the PKCE code_challenge in the request. The
        // service is released once the intent is built; the intent does not need it.
        return service.getAuthorizationRequestIntent(request).also { service.dispose() }
    }

    /**
     * Builds the token-exchange request for an authorization code received back via the custom
     * redirect Uri, with the PKCE [codeVerifier] of the start request (the response's
     * `request.codeVerifier`). Throws [IllegalStateException] if no client id is configured.
     */
    fun buildTokenExchangeRequest(authorizationCode: String, codeVerifier: String?): TokenRequest {
        // A missing client id surfaces as IllegalStateException here, not as a
        // NullPointerException from the `!!` below.
        check(YouTubeAuthConfig.isConfigured())
        // The redirect URI is built the same way as in buildStartIntent, so both requests carry
        // the same value.
        return TokenRequest.Builder(serviceConfig(), YouTubeAuthConfig.configuredClientId()!!)
            .setGrantType(GRANT_AUTHORIZATION_CODE)
            .setAuthorizationCode(authorizationCode)
            .setCodeVerifier(codeVerifier)
            .setRedirectUri(Uri.parse(YouTubeAuthConfig.redirectUri(context.packageName)))
            .build()
    }

    /** Refresh-token request — lets the long-lived credential get a fresh short-lived access token without a full re-consent. */
    fun buildRefreshRequest(refreshToken: String): TokenRequest {
        // A refresh request carries no redirect URI or authorization code, only the refresh token.
        check(YouTubeAuthConfig.isConfigured())
        return TokenRequest.Builder(serviceConfig(), YouTubeAuthConfig.configuredClientId()!!)
            .setGrantType(GRANT_REFRESH_TOKEN)
            .setRefreshToken(refreshToken)
            .build()
    }

    /**
     * Revokes the given access or refresh token at Google's revocation endpoint. Returns true if
     * Google answered with a 2xx status, false on any other status or on an error.
     *
     * Must be called off the main thread ([android.os.NetworkOnMainThreadException] would be thrown otherwise).
     */
    fun revokeToken(accessTokenOrRefresh: String): Boolean {
        // Opened outside the try so the finally block can always call disconnect, even when
        // writing fails.
        val conn = URL(YouTubeScopes.TOKEN_REVOCATION_URL).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // `use` closes the stream once the body is written. Reading responseCode afterwards
            // sends the request and waits for the status.
            conn.outputStream.use { out ->
                val body = "token=${URLEncoder.encode(accessTokenOrRefresh, "UTF-8")}"
                out.write(body.toByteArray(Charsets.UTF_8))
            }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            // Every exception ends here, including the thread-policy one, so a call on the main
            // thread returns false instead of throwing.
            false
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /**
         * These are the literal OAuth grant and response type values sent on the wire.
         */
        const val GRANT_AUTHORIZATION_CODE = "authorization_code"
        const val GRANT_REFRESH_TOKEN = "refresh_token"
        const val RESPONSE_TYPE_CODE = "code"
    }
}
