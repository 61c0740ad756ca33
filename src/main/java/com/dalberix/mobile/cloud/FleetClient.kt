/*
 * Wraps the fleet coordinator's HTTP endpoints. Each public method maps one path, and sometimes a
 * JSON body, onto the private call. That method adds the bearer token, sends the request through
 * TlsPinnedClient, and turns the answer into a JSONObject or a FleetException. Methods given a
 * body go out as POST and the rest as GET, so actions that carry no data still pass an empty
 * JSONObject. The class keeps no state beyond the JSON media type, and callers pass the token on
 * every call.
 */
package com.dalberix.mobile.cloud

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the fleet coordinator's API behind the Dalberix cloud (master accounts only).
 *
 * Like [AzrealCloudClient], every call goes through [TlsPinnedClient] to [CloudConfig.BASE_URL]
 * with the bearer token and answers a JSON object; a non-2xx answer throws [FleetException].
 */
class FleetClient {
    private val jsonType = "application/json".toMediaType()

    /** code is the HTTP status, or -1 for an unparseable answer. */
    class FleetException(val code: Int, val detail: String) : IllegalStateException("HTTP $code: $detail")

    /** Whether a worker's last heartbeat is recent enough to count it as connected. */
    object Staleness {
        // A heartbeat up to 300 seconds old still counts. For example, lastSeen 1000 is active at
        // now 1300 and inactive at 1301.
        const val ACTIVE_WINDOW_SECONDS = 300L

        // Both sides are in seconds. A lastSeen later than now gives a negative difference and so
        // counts as active.
        fun isActive(lastSeenEpoch: Long, nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean =
            nowEpochSeconds - lastSeenEpoch <= ACTIVE_WINDOW_SECONDS
    }

    private fun call(token: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder()
            .url("${CloudConfig.BASE_URL}$path")
            .header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body.toString().toRequestBody(jsonType)) }
            .build()
        // use closes the response on every way out of the block, including the throws below.
        TlsPinnedClient.execute(req).use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A JSON error body yields its detail field, or the whole text when that field is
                // absent. A non-JSON body yields the raw text, or "HTTP <code>" when that text is
                // blank.
                val detail = runCatching { JSONObject(text).optString("detail", text) }
                    .getOrElse { text.ifBlank { "HTTP ${resp.code}" } }
                throw FleetException(resp.code, detail)
            }
            // A 2xx answer that isn't a JSON object, including an empty body, is reported with
            // code -1 rather than its HTTP status.
            return runCatching { JSONObject(text) }.getOrElse { throw FleetException(-1, "unparseable fleet response") }
        }
    }

    fun reportStatus(token: String): JSONObject = call(token, "/v1/fleet/report")

    fun workers(token: String): JSONObject = call(token, "/v1/fleet/workers")

    fun tasks(token: String): JSONObject = call(token, "/v1/fleet/tasks")

    fun taskDetail(token: String, taskId: String): JSONObject = call(token, "/v1/fleet/tasks/$taskId")

    fun createTask(token: String, kind: String, payload: JSONObject): JSONObject =
        call(token, "/v1/fleet/tasks", JSONObject().put("kind", kind).put("payload", payload))

    fun approveTask(token: String, taskId: String, approved: Boolean): JSONObject =
        call(token, "/v1/fleet/tasks/$taskId/approve", JSONObject().put("approved", approved))

    fun cancelTask(token: String, taskId: String): JSONObject =
        call(token, "/v1/fleet/tasks/$taskId/cancel", JSONObject())

    fun shortsJobs(token: String): JSONObject = call(token, "/v1/fleet/shorts/jobs")

    fun seedShortsTopics(token: String, topics: List<String>, source: String): JSONObject =
        call(token, "/v1/fleet/shorts/topics", JSONObject().put("topics", JSONArray(topics)).put("source", source))

    fun produceShorts(token: String, maxPerPass: Int): JSONObject =
        call(token, "/v1/fleet/shorts/produce", JSONObject().put("max_per_pass", maxPerPass))

    fun missions(token: String, limit: Int): JSONObject = call(token, "/v1/fleet/missions?limit=$limit")

    fun opencodeSessions(token: String): JSONObject = call(token, "/v1/fleet/opencode/sessions")

    /**
     * org.json removes a key put with a null value, so a null sessionId leaves session_id out of
     * the body.
     */
    fun opencodeRun(token: String, prompt: String, sessionId: String?, clientRequestId: String): JSONObject =
        call(
            token, "/v1/fleet/opencode/run",
            JSONObject().put("prompt", prompt).put("session_id", sessionId).put("client_request_id", clientRequestId),
        )

    fun opencodeInterrupt(token: String, sessionId: String, clientRequestId: String): JSONObject =
        call(
            token, "/v1/fleet/opencode/interrupt",
            JSONObject().put("session_id", sessionId).put("client_request_id", clientRequestId),
        )

    fun opencodeInventoryRefresh(token: String): JSONObject =
        call(token, "/v1/fleet/opencode/inventory/refresh", JSONObject())

    fun routerStatus(token: String): JSONObject = call(token, "/v1/fleet/router")

    fun notifications(token: String, unreadOnly: Boolean): JSONObject =
        call(token, "/v1/fleet/notifications?unread_only=$unreadOnly")

    fun markNotificationsRead(token: String, all: Boolean): JSONObject =
        call(token, "/v1/fleet/notifications/read", JSONObject().put("all", all))
}
