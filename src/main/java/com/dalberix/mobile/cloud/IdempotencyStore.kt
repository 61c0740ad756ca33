package com.dalberix.mobile.cloud

import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Holds the `Idempotency-Key` for pending messages so a retry of the same message reuses
 * the same key.
 *
 * Invariant: for a given `(conversationId, messageText)` pending turn we hold exactly one key.
 *  - A retry reuses the same key.
 *  - A new message mints a fresh key.
 *  - The key is dropped via [clear].
 *
 * Storage is injectable ([Registry]): [InMemory] needs no `android.content.Context`, while
 * [PrefsRegistry] is backed by SharedPreferences.
 */
object IdempotencyStore {

    interface Registry {
        fun keyFor(conversationId: Long?, messageText: String): String
        fun clear(conversationId: Long?, messageText: String)
        fun pendingCount(): Int
    }

    const val KEY_LENGTH = 24

    fun messageKeyOf(conversationId: Long?, messageText: String): String =
        sha256Hex("${conversationId}" + "\u0000" + messageText)

    private fun sha256Hex(input: String): String = PinMath.sha256Hex(input.toByteArray(Charsets.UTF_8))

    /** Random hex token for an idempotency key. */
    fun mintKey(): String {
        val rnd = SecureRandom()
        // KEY_LENGTH 24 gives 12 random bytes, which encode to exactly 24 hex characters.
        val bytes = ByteArray(KEY_LENGTH / 2)
        rnd.nextBytes(bytes)
        // Each byte formats as two lowercase hex digits, with negative bytes shown unsigned, so
        // the output length is always KEY_LENGTH.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** In-memory registry; nothing survives the process. */
    class InMemory : Registry {
        private val pending = LinkedHashMap<String, String>()
        override fun keyFor(conversationId: Long?, messageText: String): String {
            val k = messageKeyOf(conversationId, messageText)
            // Only the first call for a message mints a key. Later calls return it until clear
            // removes it.
            return pending.getOrPut(k) { mintKey() }
        }
        override fun clear(conversationId: Long?, messageText: String) {
            pending.remove(messageKeyOf(conversationId, messageText))
        }
        override fun pendingCount(): Int = pending.size
    }

    /**
     * SharedPreferences-backed registry. Entries are stored as `messageHash=key` lines, where
     * messageHash is [messageKeyOf] of the pending message, so the prefs file does not hold
     * message text.
     *
     * All entries are serialized into a single string under PREF_PENDING_KEYS so the map persists
     * across process death; an unreadable value starts an empty map.
     */
    class PrefsRegistry(private val prefs: SharedPreferences) : Registry {
        /**
         * Each line splits at its first '='. Blank lines and lines without '=' are dropped, and
         * any failure while reading yields an empty map.
         */
        private val live: LinkedHashMap<String, String> = runCatching {
            (prefs.getString(PREF_PENDING_KEYS, null) ?: "")
                .split('\n')
                .filter { it.isNotBlank() && it.contains('=') }
                .associateTo(LinkedHashMap()) { line ->
                    val idx = line.indexOf('=')
                    line.substring(0, idx) to line.substring(idx + 1)
                }
        }.getOrElse { LinkedHashMap() }

        /**
         * The whole map is rewritten each time. apply() writes asynchronously, while reads in this
         * instance come from live.
         */
        private fun persist() {
            prefs.edit()
                .putString(PREF_PENDING_KEYS, live.entries.joinToString("\n") { "${it.key}=${it.value}" })
                .apply()
        }

        override fun keyFor(conversationId: Long?, messageText: String): String {
            val k = messageKeyOf(conversationId, messageText)
            // An existing key is returned without touching prefs.
            live[k]?.let { return it }
            val minted = mintKey()
            live[k] = minted
            // The new entry is written to prefs before the key is handed to the caller.
            persist()
            return minted
        }

        override fun clear(conversationId: Long?, messageText: String) {
            // Prefs are written only when an entry was actually removed, so clearing an unknown
            // message does nothing.
            if (live.remove(messageKeyOf(conversationId, messageText)) != null) persist()
        }

        override fun pendingCount(): Int = live.size

        companion object { const val PREF_PENDING_KEYS = "cloud_pending_idem_keys" }
    }
}
