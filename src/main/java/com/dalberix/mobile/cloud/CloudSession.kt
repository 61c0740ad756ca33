package com.dalberix.mobile.cloud

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * The signed-in cloud account: the bearer token and the identity from `/v1/me`, kept in the
 * encrypted preferences [CloudConfig.SECURE_PREFS_NAME] under CloudConfig's `KEY_*` names.
 *
 * When the secure storage can't be opened, [availability] is [Availability.SecureUnavailable]
 * and the session reads as signed out.
 */
class CloudSession(context: Context) {

    sealed class Availability {
        object Ready : Availability()
        object SecureUnavailable : Availability()
    }

    data class Identity(val accountId: String?, val login: String, val role: String?)

    private val prefs: SharedPreferences? = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            CloudConfig.SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()

    val availability: Availability =
        if (prefs != null) Availability.Ready else Availability.SecureUnavailable

    val token: String?
        get() = prefs?.getString(CloudConfig.KEY_TOKEN, null)?.ifBlank { null }

    val hasToken: Boolean
        get() = token != null

    val identity: Identity?
        get() {
            val p = prefs ?: return null
            val login = p.getString(CloudConfig.KEY_LOGIN, null) ?: return null
            return Identity(
                p.getString(CloudConfig.KEY_ACCOUNT_ID, null),
                login,
                p.getString(CloudConfig.KEY_ROLE, null),
            )
        }

    /** Keeps [token] and the identity fields of the `/v1/me` answer [me]. */
    fun save(token: String, me: JSONObject) {
        val p = prefs ?: throw IllegalStateException("secure storage unavailable")
        p.edit()
            .putString(CloudConfig.KEY_TOKEN, token)
            .putString(CloudConfig.KEY_ACCOUNT_ID, me.optString("account_id").ifBlank { null })
            .putString(CloudConfig.KEY_LOGIN, me.optString("login"))
            .putString(CloudConfig.KEY_ROLE, me.optString("role"))
            .commit()
    }
}
