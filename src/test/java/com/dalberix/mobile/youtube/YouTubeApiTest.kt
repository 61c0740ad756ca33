/*
 * Takes an access token from StandIn's Google grant for the requested scopes, then drives
 * CommentManager, YouTubeResumableUploader and YouTubeTokenVault against it. The clients receive
 * the token through a lambda, so one call can hand an expired value to check the 401 path.
 */
package com.dalberix.mobile.youtube

import com.dalberix.mobile.StandInSupport
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class YouTubeApiTest {
    private lateinit var standIn: StandIn
    private lateinit var token: String

    @Before
    fun setUp() {
        standIn = StandInSupport.start()
        // Scopes are joined with spaces, the form an OAuth scope parameter uses.
        token = standIn.google.grant("standin-client.apps", YouTubeScopes.REQUESTED_SCOPES.joinToString(" ")).getString("access_token")
    }

    @Test
    fun commentCallsListReplyModerateAndDelete() {
        val comments = CommentManager { token }
        assertEquals(listOf("th-1", "th-2"), comments.listThreadIds("vid-1"))
        val reply = comments.replyToComment("th-1", "Thanks!")
        assertTrue(reply, reply.isNotBlank())
        assertTrue(comments.setModerationStatus(reply, "heldForReview"))
        assertThrows(IllegalArgumentException::class.java) { comments.setModerationStatus(reply, "pinned") }
        assertTrue(comments.deleteComment(reply))
        // A second delete of the same comment returns false rather than throwing.
        assertFalse(comments.deleteComment(reply))
        assertEquals(401, assertThrows(ApiFailure::class.java) { CommentManager { "expired" }.listThreadIds("vid-1") }.code)
        assertEquals("", readAllSafe(null))
    }

    @Test
    fun resumableUploadSendsChunksAndReportsProgress() {
        val file = File.createTempFile("clip", ".mp4").apply {
            // One chunk plus 1000 bytes forces a second, partial chunk; byte values wrap as
            // it.toByte() passes 127.
            writeBytes(ByteArray((YouTubeResumableUploader.CHUNK_SIZE + 1000).toInt()) { it.toByte() })
        }
        val uploader = YouTubeResumableUploader { token }
        val draft = VideoMetadataPolicy.VideoDraft("Volcanoes", "About volcanoes", listOf("science"), "private")
        assertTrue(uploader.upload(file, draft).startsWith("video-"))

        val session = uploader.initiate(file, draft)
        // A fresh session reports 0 before any bytes are sent.
        assertEquals(0L, uploader.queryProgress(session, file.length()))
        (URL(session).openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            // Sends bytes 0 to 999 with an unknown total; 308 means the upload is incomplete,
            // after which progress reads 999, the last byte received.
            setRequestProperty("Content-Range", "bytes 0-999/*")
            outputStream.use { it.write(file.readBytes(), 0, 1000) }
            assertEquals(308, responseCode)
        }
        assertEquals(999L, uploader.queryProgress(session, file.length()))

        // The count is captured so the two refused drafts can be shown to open no upload session.
        val opened = standIn.google.uploadCount
        assertThrows(VideoMetadataPolicy.PolicyViolation::class.java) { uploader.initiate(file, draft.copy(title = " ")) }
        assertThrows(VideoMetadataPolicy.PolicyViolation::class.java) {
            uploader.initiate(file, draft.copy(privacy = "public", publishAtIso8601 = "2027-01-01T00:00:00Z"))
        }
        assertEquals(opened, standIn.google.uploadCount)
    }

    @Test
    fun vaultKeepsEachUserApartAndWipesOne() {
        val vault = YouTubeTokenVault.vault(RuntimeEnvironment.getApplication())
        YouTubeTokenVault.store("4", vault, "at-4", "rt-4", 100, "UC4", "Four", "s")
        YouTubeTokenVault.store("42", vault, "at-42", null, 200, "UC42", "FortyTwo", "s")
        assertEquals("at-4", YouTubeTokenVault.accessToken("4", vault))
        assertNull(YouTubeTokenVault.refreshToken("42", vault))
        // Wiping user 4 leaves user 42 intact even though its id starts with 4; wiped values read
        // as null and 0.
        YouTubeTokenVault.wipe("4", vault)
        assertNull(YouTubeTokenVault.channelTitle("4", vault))
        assertEquals(0L, YouTubeTokenVault.expiresAtEpochSeconds("4", vault))
        assertEquals("FortyTwo", YouTubeTokenVault.channelTitle("42", vault))
    }
}
