/*
 * Sends authenticated HTTP requests to the YouTube Data API comment endpoints to list a video's
 * thread ids, post a reply, set moderation status and delete a comment. Each method opens its own
 * HttpURLConnection, adds a Bearer header from the token provider and disconnects in finally.
 * Listing and replying throw ApiFailure with the error body on a non-2xx status. Moderation and
 * deletion only return whether the status was 2xx. Response bodies are read through readAllSafe.
 */
package com.dalberix.mobile.youtube

import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the YouTube Data API v3 comments + commentThreads endpoints.
 * This class only performs the HTTP plumbing.
 */
class CommentManager(private val accessTokenProvider: () -> String?) {

    /**
     * Called inside each try, so a missing token throws IllegalStateException before any request
     * is sent, and the connection is still disconnected.
     */
    private fun token(): String =
        accessTokenProvider() ?: error("No OAuth token; YouTube account not connected")

    /** Returns the commentThread ids under a video id. */
    fun listThreadIds(videoId: String, maxResults: Int = 50): List<String> {
        // No pageToken is sent, so only the first page of at most maxResults threads comes back.
        val url = "https://www.googleapis.com/youtube/v3/commentThreads?videoId=${URLEncoder.encode(videoId, "UTF-8")}&maxResults=$maxResults&part=snippet"
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("Authorization", "Bearer ${token()}")
            // Reading responseCode sends the GET request.
            if (conn.responseCode !in 200..299) {
                throw ApiFailure("commentThreads.list", conn.responseCode, readAllSafe(conn.errorStream))
            }
            val body = JSONObject(readAllSafe(conn.inputStream))
            val items = body.optJSONArray("items") ?: JSONArray()
            // Items without an id become blank strings and are dropped, so the result can be
            // shorter than items.
            return (0 until items.length()).map { items.getJSONObject(it).safeString("id").orEmpty() }
                .filter { it.isNotBlank() }
        } finally {
            conn.disconnect()
        }
    }

    /** Reply to a thread by parent comment id. Returns the new reply's id. */
    fun replyToComment(rootCommentId: String, text: String): String {
        val conn = URL("https://www.googleapis.com/youtube/v3/comments?part=snippet").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer ${token()}")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            val payload = JSONObject().put(
                "snippet",
                JSONObject().put("parentId", rootCommentId).put("textOriginal", text),
            )
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            conn.outputStream.use { o -> o.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode !in 200..299) {
                throw ApiFailure("comments.insert", conn.responseCode, readAllSafe(conn.errorStream))
            }
            // A 2xx response without an id gives an empty string, not an exception.
            return JSONObject(readAllSafe(conn.inputStream)).safeString("id").orEmpty()
        } finally {
            conn.disconnect()
        }
    }

    /** Moderation status: one of heldForReview | published | likelySpam. */
    fun setModerationStatus(commentId: String, status: String): Boolean {
        val allowed = setOf("published", "heldForReview", "likelySpam")
        // Any other value throws IllegalArgumentException before a connection is opened; status
        // goes into the query unencoded.
        require(status in allowed) { "Unknown moderation status $status" }
        val conn = URL(
            "https://www.googleapis.com/youtube/v3/comments/setModerationStatus" +
                "?id=${URLEncoder.encode(commentId, "UTF-8")}&moderationStatus=$status",
        ).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer ${token()}")
            // A failed call returns false instead of throwing, and its error body is not read.
            return conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }

    fun deleteComment(commentId: String): Boolean =
        op("https://www.googleapis.com/youtube/v3/comments?id=${URLEncoder.encode(commentId, "UTF-8")}", "DELETE")

    /**
     * Sends a request with no body and reports only whether the status was 2xx.
     */
    private fun op(url: String, method: String): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.setRequestProperty("Authorization", "Bearer ${token()}")
            return conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }
}

/**
 * No stream (an error status with an empty body gives none) or any read failure yields an empty
 * string. Lines are rejoined with "\n", so CRLF becomes LF and a trailing newline is lost.
 */
internal fun readAllSafe(input: InputStream?): String =
    try {
        // The return inside the elvis exits the whole function before a reader is created.
        InputStreamReader(input ?: return "", Charsets.UTF_8).buffered().useLines { it.joinToString("\n") }
    } catch (e: Exception) {
        ""
    }
