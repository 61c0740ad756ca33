package com.dalberix.mobile.youtube

/**
 * Runtime configuration of the personal YouTube channel's authentication settings.
 *
 * # Why PKCE and not a standard OAuth for web apps
 * An Android-type OAuth client is used without a client secret, so no secret is ever embedded in
 * the APK. PKCE (see [YouTubeAccountLinker]) is the flow used for this native architecture; this
 * object deliberately carries no secret.
 *
 * Only the custom-scheme redirect below is in use, never the out-of-band (OOB) flow.
 * There is no fallback at all: without an explicit runtime client id, the flow refuses to start.
 */
object YouTubeAuthConfig {
    const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
    const val TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token"

    /** Path part of the private redirect URI, appended to the `packageName`. */
    const val REDIRECT_SUFFIX = ":/oauth2redirect"

    /**
     * Volatile, so an id set on one thread is seen by a check on another.
     */
    @Volatile
    private var clientId: String? = null

    /**
     * Always refuses: a client secret must never be part of the app. The return type is Nothing,
     * so every call throws and the argument is never stored.
     */
    @Deprecated(
        message = "Google deprecated native OOB flows; a client secret must never be embedded in a distributed Android app.",
        replaceWith = ReplaceWith("throw IllegalArgumentException"),
    )
    fun setSecret(forbiddenSecret: String): Nothing {
        throw IllegalArgumentException("Client secrets are forbidden in the APK. Use an Android-type OAuth client without a secret.")
    }

    /** NO fallback: the OAuth client id never comes from the APK, only from the value provided at runtime. */
    fun provideClientIdForSession(runTimeClientId: String?) {
        // Null, empty or whitespace-only input throws IllegalArgumentException and leaves any
        // earlier id in place.
        require(!runTimeClientId.isNullOrBlank()) { "Missing OAuth client id" }
        // Stored trimmed, e.g. " abc " becomes "abc". A stored value is therefore never blank.
        clientId = runTimeClientId.trim()
    }

    /** The runtime OAuth client id — only available once [provideClientIdForSession] has received the input. */
    fun configuredClientId(): String? = clientId

    fun isConfigured(): Boolean = !clientId.isNullOrBlank()

    /**
     * Hard precondition before any browser start: OAuth is possible only with an explicit OAuth client id.
     * No private credentials exist as a build-time fallback in the APK.
     *
     * The throwable omits credentials — it's safe for logging or storage.
     */
    fun requireConfiguredForStart() {
        check(isConfigured()) {
            "YouTube OAuth is not configured yet: provide the Android OAuth client id at runtime."
        }
    }

    /**
     * The custom redirect URI registered on the OAuth client, built from [packageName]; requires a
     * configured client id. It's not a secret asset: it's an Android interception address.
     */
    fun redirectUri(packageName: String): String {
        // The client id only gates this call. For "com.example.app" the result is
        // "com.example.app:/oauth2redirect".
        check(clientId != null) { "OAuth client id not configured" }
        return packageName + REDIRECT_SUFFIX
    }

    /** Resets the session state: disconnecting forgets the client id. */
    fun resetSession() {
        // After this, start and token requests throw until a new id is provided.
        clientId = null
    }
}
