/*
 * Wraps the cloud HTTPS API in blocking calls that build OkHttp requests, run them through
 * TlsPinnedClient and return parsed JSON. The get and post helpers add an optional bearer token
 * (get also adds an optional Accept-Language header) and pass the request to execute. execute
 * closes the response and lets parseObject either return the body or throw CloudException.
 * sendChatWithRetryLaw loops over aiChatOnce and asks ChatRetryPolicy after each CloudException
 * whether to wait and resend or give up.
 */
package com.dalberix.mobile.cloud

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal client for the Dalberix cloud HTTPS API used by the mobile client.
 *
 * Every request goes through [TlsPinnedClient]. Chat turns carry an idempotency
 * key (see IdempotencyStore), and a retry re-sends that same key, which is what
 * the bounded retry in [sendChatWithRetryLaw] relies on.
 */
class AzrealCloudClient {
    private val jsonType = "application/json".toMediaType()

    /**
     * Code -1 means a failure found on the client side (an unparseable body or a missing token),
     * not an HTTP status; ChatRetryPolicy maps -1 to STOP_EXHAUSTED.
     */
    class CloudException(val code: Int, val detail: String) : IllegalStateException("HTTP $code: $detail")

    sealed class ChatOutcome {
        data class Replied(val body: JSONObject) : ChatOutcome()
        // Keeps the policy's action together with the last code and detail, so callers can tell an
        // auth stop from a quota stop or exhausted retries.
        data class GaveUp(val action: ChatRetryPolicy.Action, val code: Int, val detail: String) : ChatOutcome()
    }

    private fun execute(request: Request): JSONObject {
        // use closes the response on both paths, including when parseObject throws.
        TlsPinnedClient.execute(request).use { resp -> return parseObject(resp) }
    }

    private fun parseObject(resp: Response): JSONObject {
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // A JSON error body yields its "detail" field, or the whole text if that field is
            // absent; a non-JSON body yields the raw text; a blank body fails to parse and
            // becomes, for a 500, "HTTP 500".
            val detail = runCatching { JSONObject(text).optString("detail", text) }.getOrElse { text.ifBlank { "HTTP ${resp.code}" } }
            throw CloudException(resp.code, detail)
        }
        // A successful response whose body is not a JSON object, such as an array or an empty
        // body, is reported as code -1.
        return runCatching { JSONObject(text) }.getOrElse { throw CloudException(-1, "unparseable cloud response") }
    }

    private fun get(url: String, token: String?, langTag: String?): JSONObject {
        val req = Request.Builder()
            .url(url)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .apply { if (langTag != null) header("Accept-Language", CloudConfig.acceptLanguage(langTag)) }
            .get()
            .build()
        return execute(req)
    }

    private fun post(url: String, body: String, token: String?): JSONObject {
        val req = Request.Builder()
            .url(url)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .post(body.toRequestBody(jsonType))
            .build()
        return execute(req)
    }

    fun healthz(): JSONObject = get("${CloudConfig.BASE_URL}/healthz", token = null, langTag = null)

    fun register(login: String, password: String): JSONObject {
        val body = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("role", "customer") // self-registration always asks for the customer role
            .toString()
        return post("${CloudConfig.BASE_URL}/v1/accounts/register", body, token = null)
    }

    fun token(login: String, password: String): String {
        val body = JSONObject()
            .put("grant_type", "password")
            .put("login", login)
            .put("password", password)
            .toString()
        val root = post("${CloudConfig.BASE_URL}/v1/auth/token", body, token = null)
        // A missing or blank access_token raises an error instead of returning an empty token.
        return root.optString("access_token").ifBlank { throw CloudException(-1, "token response missing access_token") }
    }

    fun me(token: String): JSONObject = get("${CloudConfig.BASE_URL}/v1/me", token, langTag = null)

    /** Single attempt. A null `conversationId` leaves the field out of the request. */
    fun aiChatOnce(
        token: String,
        message: String,
        idempotencyKey: String,
        lang: String,
        conversationId: Long? = null,
        maxTokens: Int? = null,
    ): JSONObject {
        val body = JSONObject()
            .put("message", message)
            .put("idempotency_key", idempotencyKey)
            .put("lang", lang)
        // Optional fields are left out of the request entirely, not sent as null.
        if (conversationId != null) body.put("conversation_id", conversationId)
        if (maxTokens != null) body.put("max_tokens", maxTokens)
        return post("${CloudConfig.BASE_URL}/v1/ai/chat", body.toString(), token)
    }

    fun conversations(token: String, limit: Int = 50): JSONArray {
        val req = Request.Builder()
            .url("${CloudConfig.BASE_URL}/v1/ai/conversations?limit=$limit")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // getJSONArray throws JSONException, not CloudException, if "conversations" is absent or
        // is not an array.
        return execute(req).getJSONArray("conversations")
    }

    fun conversationMessages(token: String, conversationId: Long, limit: Int = 100): JSONObject =
        get("${CloudConfig.BASE_URL}/v1/ai/conversations/$conversationId?limit=$limit", token, langTag = null)

    fun usage(token: String): JSONObject = get("${CloudConfig.BASE_URL}/v1/ai/usage", token, langTag = null)

    /** `GET /v1/jobs` for the caller's account. */
    fun jobs(token: String, limit: Int = 50): JSONObject =
        get("${CloudConfig.BASE_URL}/v1/jobs?limit=$limit", token, langTag = null)

    /**
     * Send a chat turn under the bounded retry law.
     *
     * Makes at most [CloudConfig.MAX_CHAT_ATTEMPTS] attempts with the *same*
     * idempotency key, retrying only on retryable codes (429, 500/501, 502/504).
     * 400/422/401/402/409/503 stop immediately. On success the outbox entry is
     * cleared so the key is fresh for the next distinct draft.
     */
    fun sendChatWithRetryLaw(
        token: String,
        message: String,
        lang: String,
        conversationId: Long?,
        registry: IdempotencyStore.Registry,
        sleeper: (Long) -> Unit = Thread::sleep,
    ): ChatOutcome {
        // The key is fetched once before the loop, so every attempt resends the same key.
        val key = registry.keyFor(conversationId, message)
        var lastCode = -1
        var lastDetail = "no attempt made"
        for (attempt in 0 until CloudConfig.MAX_CHAT_ATTEMPTS) {
            try {
                val body = aiChatOnce(token, message, key, lang, conversationId)
                // The entry is cleared only on success; a give-up leaves the registry untouched.
                registry.clear(conversationId, message) // success → fresh key next turn
                return ChatOutcome.Replied(body)
            } catch (e: CloudException) {
                lastCode = e.code
                lastDetail = e.detail
                // For a 429 this gives a 2000 ms wait after attempt 0, a 4000 ms wait after
                // attempt 1, and STOP_EXHAUSTED on attempt 2. For a 502 the wait is 3000 ms each
                // time.
                val decision = ChatRetryPolicy.decide(e.code, attempt)
                when (decision.action) {
                    ChatRetryPolicy.Action.SUCCESS -> error("unreachable: success never throws")
                    ChatRetryPolicy.Action.RETRY_SAME_KEY -> {
                        // The default sleeper blocks the calling thread; tests can pass a no-op.
                        sleeper(decision.backoffMs)
                        continue
                    }
                    else -> return ChatOutcome.GaveUp(decision.action, e.code, e.detail)
                }
            }
        }
        // The policy itself returns STOP_EXHAUSTED on the final attempt, so this line runs only
        // when the loop body never runs.
        return ChatOutcome.GaveUp(ChatRetryPolicy.Action.STOP_EXHAUSTED, lastCode, lastDetail)
    }
}
