/*
 * Uploads a local MP4 to YouTube in two HTTP phases. initiate posts the snippet and status JSON
 * and returns the session URI from the Location header. uploadAll then PUTs the file to that URI
 * in 5 MiB slices until a 200 or 201 response yields the video id. upload runs the two in that
 * order, and the session URI is the only state passed between them. queryProgress asks the same
 * URI how far the server has got, and only initiate sends the provider's token.
 */
package com.dalberix.mobile.youtube

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resumable upload against YouTube Data API v3.
 *
 *   1. POST https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status
 *      with header X-Upload-Content-Length / X-Upload-Content-Type and a JSON body
 *      describing snippet + status.
 *      The response carries the session URI in `Location`.
 *   2. PUT to the session URI with `Content-Range: bytes start-end/total`.
 *      Returns 308 until the final chunk, which responds 200/201 with a JSON body
 *      whose `id` is the new video id.
 *
 * Chunks are [CHUNK_SIZE] bytes (5 MiB).
 */
internal class YouTubeResumableUploader(private val accessTokenProvider: () -> String?) {

    fun initiate(file: File, draft: VideoMetadataPolicy.VideoDraft): String {
        VideoMetadataPolicy.validate(draft)
        // A null token from the provider aborts before any network request is made.
        val token = accessTokenProvider() ?: error("No OAuth token for this user; YouTube is not connected")

        val metaJson = JSONObject()
            .put("snippet", JSONObject()
                .put("title", draft.title)
                .put("description", draft.description)
                .put("categoryId", VideoMetadataPolicy.DEFAULT_CATEGORY_ID)
                .also { if (draft.tags.isNotEmpty()) it.put("tags", JSONArray(draft.tags)) })
            .put("status", JSONObject().apply {
                put("privacyStatus", draft.privacy)
                // publishAt is added only when the draft has one, so an unscheduled video sends no
                // such key.
                draft.publishAtIso8601?.let { put("publishAt", it) }
                put("selfDeclaredMadeForKids", false)
            })

        val conn = URL(INIT_URL).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // Declares the whole file size up front, and uploadAll later sends exactly this
                // many bytes across its chunks.
                setRequestProperty("X-Upload-Content-Length", file.length().toString())
                setRequestProperty("X-Upload-Content-Type", CONTENT_TYPE)
            }
            conn.outputStream.use { it.write(metaJson.toString().toByteArray()) }
            val code = conn.responseCode
            val sessionUri = conn.getHeaderField("Location")
            // A 2xx response without a Location header also counts as failure, since there is no
            // session to upload to.
            if (code !in 200..299 || sessionUri.isNullOrBlank()) {
                throw UploadFailure("initiate", code, readAllSafe(conn.errorStream))
            }
            return sessionUri
        } finally {
            conn.disconnect()
        }
    }

    fun uploadAll(sessionUri: String, file: File): String {
        val total = file.length()
        // Zero-length files are rejected before any request, so the loop always runs at least
        // once.
        require(total > 0) { "empty media file" }
        var offset = 0L
        while (offset < total) {
            // For example, a 12 MiB file gives chunks ending at 5, 10 and 12 MiB, and the last
            // chunk has len of 2 MiB.
            val end = (offset + CHUNK_SIZE).coerceAtMost(total)
            val len = (end - offset).toInt()
            val chunk = ByteArray(len)
            FileSegment.readExactly(file, offset, len, chunk)
            val range = "bytes $offset-${end - 1}/${if (end >= total) total else "*"}"
            val conn = URL(sessionUri).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "PUT"
                    doOutput = true
                    // Fixed-length mode streams the chunk without buffering it. len fits in an Int
                    // because a chunk never exceeds 5 MiB.
                    setFixedLengthStreamingMode(len)
                    setRequestProperty("Content-Type", CONTENT_TYPE)
                    setRequestProperty("Content-Range", range)
                }
                conn.outputStream.use { it.write(chunk) }
                val code = conn.responseCode
                when (code) {
                    // The next chunk starts where this one ended, and the response's Range header
                    // is not read here.
                    HTTP_RESUME_INCOMPLETE -> offset = end
                    200, 201 -> {
                        val body = readAllSafe(conn.inputStream)
                        // A final response whose body has no id is still reported as a failure,
                        // carrying that body.
                        return videoIdFrom(body) ?: throw UploadFailure("complete", code, body)
                    }
                    else -> throw UploadFailure("chunk@$offset", code, readAllSafe(conn.errorStream))
                }
            } finally {
                conn.disconnect()
            }
        }
        // Reached when even the last chunk got a 308, so no id ever arrived.
        throw UploadFailure("completed-without-id", 500, "No final response received")
    }

    fun upload(file: File, draft: VideoMetadataPolicy.VideoDraft): String {
        val session = initiate(file, draft)
        return uploadAll(session, file)
    }

    fun queryProgress(sessionUri: String, total: Long): Long {
        val conn = URL(sessionUri).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "PUT"
                doOutput = true
                setFixedLengthStreamingMode(0)
                setRequestProperty("Content-Range", "bytes */$total")
            }
            val code = conn.responseCode
            // From a header such as "bytes=0-5242879" this takes 5242879. A missing or malformed
            // header, or any code other than 308, yields 0.
            if (code == HTTP_RESUME_INCOMPLETE) conn.getHeaderField("Range")
                ?.substringAfter("-")?.substringBefore("/")?.toLongOrNull() ?: 0L
            else 0L
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any parse failure, including a body that is not JSON, becomes null instead of an exception.
     */
    internal fun videoIdFrom(body: String): String? = runCatching { JSONObject(body).safeString("id") }.getOrNull()

    companion object {
        const val INIT_URL: String =
            "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status"
        const val CONTENT_TYPE: String = "video/mp4"
        const val CHUNK_SIZE: Long = 5L * 1024L * 1024L
        // The status the session returns while it still expects more bytes.
        const val HTTP_RESUME_INCOMPLETE: Int = 308
    }
}

/**
 * Returns null both for a missing key and for an explicit JSON null.
 */
fun JSONObject.safeString(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
