/*
 * Sends one GET to the YouTube Data API, authorised with the caller's access token, reads the
 * whole JSON reply and turns the first listed channel into a ChannelRef; every failure becomes
 * null, and the connection is closed on every path.
 */
package com.dalberix.mobile.youtube

import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the id and title of the signed-in user's channel (`channels?part=snippet&mine=true`).
 * Returns null on a network error, a non-2xx answer, no channel or missing data.
 */
object YouTubeChannelFetcher {

    class ChannelRef(val channelId: String, val title: String)

    fun fetchMine(accessToken: String): ChannelRef? {
        val conn = URL("https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true")
            .openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // A non-2xx status returns before the body is read, and the finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) return null
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                .use { r -> buildString { var l = r.readLine(); while (l != null) { append(l); l = r.readLine() } } }
            val items = JSONObject(body).optJSONArray("items") ?: return null
            if (items.length() == 0) return null
            val first = items.getJSONObject(0)
            val id = first.optString("id")
            val title = first.optJSONObject("snippet")?.optString("title").orEmpty()
            // optString yields an empty string for a missing key, so a channel lacking its id or
            // title gives null rather than a partial ChannelRef.
            if (id.isBlank() || title.isBlank()) null else ChannelRef(id, title)
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
