package com.dalberix.mobile.cloud

/**
 * Static configuration for the cloud mobile client.
 */
object CloudConfig {
    /**
     * API base, spoken over HTTPS. The system property `dalberix.cloud.url`, read once, points it
     * elsewhere (e.g. at a stand-in on this machine).
     */
    val BASE_URL: String = System.getProperty("dalberix.cloud.url") ?: "https://203.0.113.10"

    /**
     * TLS pins for the cloud's certificate: the SPKI pin and the whole-cert
     * pin, both as SHA-256 hex. The system property `dalberix.cloud.pin`, read once, replaces the
     * SPKI pin (the pin of the certificate that `dalberix.cloud.url` serves).
     */
    val TLS_PIN_SPKI_SHA256: String = System.getProperty("dalberix.cloud.pin")
        ?: "60ab1466aedcc39a2b0665ace5576e4682dc857000bf9a4b2203a587a3ea2614"
    /**
     * Both pins are compared as SHA-256 hex strings.
     */
    const val TLS_PIN_CERT_SHA256 = "cffb40ef83b58a499f092d1eef98d298353fe56f461feec5741bedd64bf764a0"

    /** Secure shared-preferences file name. */
    const val SECURE_PREFS_NAME = "dalberix_secure"

    /** SharedPreferences keys for the cloud credential envelope. */
    const val KEY_TOKEN = "cloud_auth_token"
    /**
     * These are stored preference key names. Renaming one leaves values saved under the old name
     * unread.
     */
    const val KEY_ROLE = "cloud_role"
    const val KEY_LOGIN = "cloud_login"
    const val KEY_ACCOUNT_ID = "cloud_account_id"

    /** Per-call timeout for a chat turn, in seconds. */
    const val CHAT_TIMEOUT_SECONDS = 90L

    /** A chat turn is attempted at most this many times. */
    const val MAX_CHAT_ATTEMPTS = 3

    /** Backoff before re-sending the same idempotency key after a 429. */
    const val RETRY_BACKOFF_MS = 2_000L

    /** Backoff for 500/501 and 502/504 responses. */
    const val TIMEOUT_BACKOFF_MS = 3_000L

    /**
     * Map a BCP-47-ish [languageTag] (e.g. "es", "es-MX", "en-US") to the
     * `Accept-Language` value sent to the cloud: tags starting with "es" map to
     * `es`, everything else falls back to `en`.
     */
    fun acceptLanguage(languageTag: String): String =
        when {
            // startsWith is case-sensitive, so "ES-MX" maps to en; any tag with the leading
            // letters "es" maps to es.
            languageTag.startsWith("es") -> "es"
            else -> "en"
        }
}
