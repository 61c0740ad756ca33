package com.dalberix.mobile.youtube

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Per-SSO-user OAuth token storage, profile-isolated and encrypted at rest.
 *
 *   - one entry per SSO-authenticated user id, never merged across users,
 *   - keys prefixed `u:<userId>:yt_` so they can be selectively wiped.
 *
 * Backed by `EncryptedSharedPreferences` (Jetpack Security) so refresh tokens
 * are AES-256-GCM encrypted at rest and tied to a master key in the Android
 * Keystore. Even on `adb pull` the file is ciphertext.
 */
object YouTubeTokenVault {

    private const val VAULT_FILE = "az_youtube_vault"
    private const val PREFIX_FMT = "u:%s:yt_"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EXPIRES_AT = "expires_at_epoch_s"
    private const val KEY_CHANNEL_ID = "channel_id"
    private const val KEY_CHANNEL_TITLE = "channel_title"
    private const val KEY_GRANTED_SCOPES = "granted_scopes"

    /** Get-or-create the encrypted SharedPreferences instance. */
    fun vault(context: Context): SharedPreferences {
        // Builds or reuses the Keystore master key; the file can be read only while that key
        // exists.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            VAULT_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * The colon after the id keeps prefixes distinct: "u:4:yt_" does not match keys under
     * "u:42:yt_".
     */
    private fun prefixFor(userId: String): String = PREFIX_FMT.format(userId)

    fun store(
        userId: String,
        prefs: SharedPreferences,
        accessToken: String,
        refreshToken: String?,
        expiresAtEpochSeconds: Long,
        channelId: String,
        channelTitle: String,
        scopes: String,
    ) {
        // All six keys go in one edit, so readers never see half of a new token set. apply()
        // updates memory at once and writes to disk later.
        prefs.edit()
            .putString(prefixFor(userId) + KEY_ACCESS, accessToken)
            .putString(prefixFor(userId) + KEY_REFRESH, refreshToken)
            .putLong(prefixFor(userId) + KEY_EXPIRES_AT, expiresAtEpochSeconds)
            .putString(prefixFor(userId) + KEY_CHANNEL_ID, channelId)
            .putString(prefixFor(userId) + KEY_CHANNEL_TITLE, channelTitle)
            .putString(prefixFor(userId) + KEY_GRANTED_SCOPES, scopes)
            .apply()
    }

    fun accessToken(userId: String, prefs: SharedPreferences): String? =
        prefs.getString(prefixFor(userId) + KEY_ACCESS, null)

    fun refreshToken(userId: String, prefs: SharedPreferences): String? =
        prefs.getString(prefixFor(userId) + KEY_REFRESH, null)

    /**
     * Returns 0 when nothing is stored, which is earlier than any real expiry, so a missing entry
     * reads as expired.
     */
    fun expiresAtEpochSeconds(userId: String, prefs: SharedPreferences): Long =
        prefs.getLong(prefixFor(userId) + KEY_EXPIRES_AT, 0L)

    fun channelId(userId: String, prefs: SharedPreferences): String? =
        prefs.getString(prefixFor(userId) + KEY_CHANNEL_ID, null)

    fun channelTitle(userId: String, prefs: SharedPreferences): String? =
        prefs.getString(prefixFor(userId) + KEY_CHANNEL_TITLE, null)

    fun grantedScopes(userId: String, prefs: SharedPreferences): String? =
        prefs.getString(prefixFor(userId) + KEY_GRANTED_SCOPES, null)

    /** Wipe every YouTube token for the given user. */
    fun wipe(userId: String, prefs: SharedPreferences) {
        val prefix = prefixFor(userId)
        // Matches by prefix, so keys for this user added later are wiped too.
        val keys = prefs.all.keys.filter { it.startsWith(prefix) }
        // Skips creating and applying an empty edit.
        if (keys.isEmpty()) return
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }
}
