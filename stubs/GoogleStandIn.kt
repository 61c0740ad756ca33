// Stand-in for Google's sign-in (OAuth 2.0 consent with PKCE, token, revoke) and the YouTube Data
// API calls the app makes (channels, comment threads, comments, resumable upload), served by
// StandIn for the fixed host names the app uses, which the tests' JVM sends to this machine
// (stubs/tls/hosts). Its account and comments come from the "google" part of
// stubs/standin-data.json; tokens, comments and uploads live in memory.
package stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GoogleStandIn(data: JSONObject) {
    private class Consent(val clientId: String, val redirectUri: String, val challenge: String, val scope: String)
    private class Grant(val clientId: String, val scope: String)
    private class Upload(val total: Long, val title: String, var received: Long = 0)

    private val channel = data.getJSONObject("channel")
    private val codes = HashMap<String, Consent>()
    private val refreshTokens = HashMap<String, Grant>()
    private val accessTokens = HashMap<String, Grant>()
    private val comments = LinkedHashMap<String, JSONObject>()
    private val uploads = HashMap<String, Upload>()
    private var nextId = 1

    /** Upload sessions opened so far. */
    val uploadCount get() = uploads.size

    init {
        data.getJSONArray("comments").objects().forEach { comments[it.getString("id")] = it }
        StandIn.route("GET", "/o/oauth2/v2/auth") { consent(it.query) }
        StandIn.route("POST", "/token") { token(Call.form(it.bytes.decodeToString())) }
        StandIn.route("POST", "/revoke") { call ->
            val token = Call.form(call.bytes.decodeToString())["token"]
            // Revoking an access token here leaves the grant's refresh token usable, whereas
            // Google also revokes the refresh token that belongs with an access token.
            val grant = refreshTokens.remove(token) ?: accessTokens.remove(token)
                ?: return@route json(400, JSONObject().put("error", "invalid_token"))
            accessTokens.values.removeAll { it === grant }
            Reply(200)
        }
        StandIn.route("GET", "/youtube/v3/channels") { call ->
            youTube(call) {
                json(200, JSONObject().put("items", JSONArray().put(JSONObject().put("id", channel.getString("id"))
                    .put("snippet", JSONObject().put("title", channel.getString("title"))))))
            }
        }
        StandIn.route("GET", "/youtube/v3/commentThreads") { call ->
            youTube(call) {
                val threads = comments.values.filter { it.optString("video_id") == call.query["videoId"] && !it.has("parent_id") }
                // Each item carries only its id, and the part and paging parameters are ignored,
                // unlike the YouTube API, which fills in the parts requested.
                json(200, JSONObject().put("items", JSONArray(threads.map { JSONObject().put("id", it.getString("id")) })))
            }
        }
        StandIn.route("POST", "/youtube/v3/comments") { call ->
            youTube(call) {
                val snippet = call.json.getJSONObject("snippet")
                val parent = comments[snippet.getString("parentId")] ?: return@youTube fail(404, "parent comment not found")
                val id = "reply-${nextId++}"
                comments[id] = JSONObject().put("id", id).put("parent_id", parent.getString("id"))
                    .put("video_id", parent.getString("video_id")).put("text", snippet.getString("textOriginal"))
                json(200, JSONObject().put("id", id))
            }
        }
        StandIn.route("POST", "/youtube/v3/comments/setModerationStatus") { call ->
            youTube(call) {
                val comment = comments[call.query["id"]] ?: return@youTube fail(404, "comment not found")
                comment.put("moderation_status", call.query.getValue("moderationStatus"))
                Reply(204)
            }
        }
        StandIn.route("DELETE", "/youtube/v3/comments") { call ->
            youTube(call) { if (comments.remove(call.query["id"]) != null) Reply(204) else fail(404, "comment not found") }
        }
        StandIn.route("POST", "/upload/youtube/v3/videos") { call ->
            youTube(call) {
                val id = "upload-${nextId++}"
                val title = call.json.getJSONObject("snippet").getString("title")
                uploads[id] = Upload(call.header("X-Upload-Content-Length")!!.toLong(), title)
                Reply(200, headers = mapOf("Location" to "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&upload_id=$id"))
            }
        }
        StandIn.route("PUT", "/upload/youtube/v3/videos") { upload(it) }
    }

    /** What the user's consent in the browser gives: a one-time code, sent back to the redirect URI. */
    private fun consent(query: Map<String, String>): Reply {
        val redirect = query["redirect_uri"] ?: return fail(400, "redirect_uri missing")
        val challenge = query["code_challenge"]
        if (query["response_type"] != "code" || query["code_challenge_method"] != "S256" || challenge == null) {
            // Only the code flow with an S256 challenge is accepted here; Google also takes the
            // plain challenge method.
            return fail(400, "PKCE authorization code flow required")
        }
        val code = UUID.randomUUID().toString()
        codes[code] = Consent(query.getValue("client_id"), redirect, challenge, query["scope"].orEmpty())
        val back = redirect + (if ('?' in redirect) "&" else "?") + "code=$code&state=" + URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
        return Reply(302, headers = mapOf("Location" to back))
    }

    private fun token(form: Map<String, String>): Reply = when (form["grant_type"]) {
        "authorization_code" -> {
            val consent = codes.remove(form["code"])
            val verifier = form["code_verifier"].orEmpty()
            val s256 = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            if (consent == null || consent.clientId != form["client_id"] || consent.redirectUri != form["redirect_uri"] || s256 != consent.challenge) {
                json(400, JSONObject().put("error", "invalid_grant"))
            } else {
                json(200, grant(consent.clientId, consent.scope))
            }
        }
        "refresh_token" -> refreshTokens[form["refresh_token"]]?.let { json(200, access(it).put("scope", it.scope)) }
            ?: json(400, JSONObject().put("error", "invalid_grant"))
        else -> json(400, JSONObject().put("error", "unsupported_grant_type"))
    }

    /** A new grant for the stand-in's account: its refresh token and a first access token. */
    fun grant(clientId: String, scope: String): JSONObject {
        val grant = Grant(clientId, scope)
        val refresh = "rt-" + UUID.randomUUID()
        refreshTokens[refresh] = grant
        return access(grant).put("refresh_token", refresh).put("scope", scope)
    }

    private fun access(grant: Grant): JSONObject {
        val token = "at-" + UUID.randomUUID()
        accessTokens[token] = grant
        // Access tokens here never expire, though expires_in reports about an hour, as Google's
        // tokens last.
        return JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3599)
    }

    private fun youTube(call: Call, then: () -> Reply): Reply =
        if (call.bearer in accessTokens) then() else fail(401, "invalid credentials")

    private fun upload(call: Call): Reply {
        val upload = uploads[call.query["upload_id"]] ?: return fail(404, "no such upload session")
        val range = call.header("Content-Range") ?: return fail(400, "Content-Range required")
        if (!range.startsWith("bytes */")) {
            val (start, end) = range.removePrefix("bytes ").substringBefore('/').split('-').map { it.toLong() }
            // Any chunk size is taken as long as it starts at the count already received, whereas
            // YouTube wants every chunk but the last to be a multiple of 256 KiB.
            if (start != upload.received || end - start + 1 != call.bytes.size.toLong()) return fail(400, "chunk does not follow the bytes received")
            upload.received = end + 1
            if (upload.received == upload.total) {
                val video = JSONObject().put("id", "video-${nextId++}").put("snippet", JSONObject().put("title", upload.title))
                return json(200, video)
            }
        }
        return Reply(308, headers = if (upload.received > 0) mapOf("Range" to "bytes=0-${upload.received - 1}") else emptyMap())
    }
}
