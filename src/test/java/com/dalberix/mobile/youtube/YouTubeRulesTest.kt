/*
 * Plain JVM tests of the YouTube rules: VideoMetadataPolicy field checks, token response parsing
 * with defaults, the refresh margin and refresh flag, the link state machine's allowed
 * transitions, and the session client id in YouTubeAuthConfig. YouTubeSessionAuthorizer and
 * YouTubeAuthConfig hold shared state, so their tests leave it released or reset.
 */
package com.dalberix.mobile.youtube

import com.dalberix.mobile.youtube.VideoMetadataPolicy.VideoDraft
import com.dalberix.mobile.youtube.YouTubeLinkState.AWAITING_USER_CONSENT
import com.dalberix.mobile.youtube.YouTubeLinkState.CONNECTED
import com.dalberix.mobile.youtube.YouTubeLinkState.DISCONNECTED
import com.dalberix.mobile.youtube.YouTubeLinkState.NOT_CONNECTED
import com.dalberix.mobile.youtube.YouTubeLinkState.OAUTH_COMPLETE
import com.dalberix.mobile.youtube.YouTubeLinkState.TOKEN_REVOKED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class YouTubeRulesTest {
    /**
     * Smallest valid draft: a short title, an empty description, two tags and public privacy.
     */
    private val ok = VideoDraft("t", "", listOf("ab", "cde"), "public")

    private fun refused(draft: VideoDraft): String =
        assertThrows(VideoMetadataPolicy.PolicyViolation::class.java) { VideoMetadataPolicy.validate(draft) }.message!!

    @Test
    fun metadataPolicyChecksEachField() {
        VideoMetadataPolicy.validate(ok)
        // Limits at the edge: a 100-character title passes, and tags totalling 499 characters pass
        // while 500 are refused below.
        VideoMetadataPolicy.validate(ok.copy(title = "x".repeat(100), tags = listOf("a".repeat(250), "b".repeat(249))))
        assertEquals("[title] required", refused(ok.copy(title = "  ")))
        assertEquals("[title] exceeds 100 characters", refused(ok.copy(title = "x".repeat(101))))
        assertEquals("[tags] total length exceeds 500", refused(ok.copy(tags = listOf("a".repeat(250), "b".repeat(250)))))
        assertEquals("[privacy] invalid value: secret", refused(ok.copy(privacy = "secret")))
        // A publish time is refused on a public draft; the next call accepts it with private.
        assertEquals("[publishAt] scheduled publication requires privacy=private", refused(ok.copy(publishAtIso8601 = "")))
        VideoMetadataPolicy.validate(ok.copy(privacy = "private", publishAtIso8601 = "2027-01-01T00:00:00Z"))
    }

    @Test
    fun tokenResponsesParseWithDefaults() {
        val full = YouTubeTokenResponses.parse("""{"access_token":"a","refresh_token":"r","expires_in":10,"scope":"s"}""")
        assertEquals(YouTubeTokenResponses.TokenPayload("a", "r", 10, "s"), full)
        // Missing fields default to no refresh token, 3600 seconds and the requested scopes; a
        // missing access_token or non-JSON text gives null.
        val bare = YouTubeTokenResponses.parse("""{"access_token":"a"}""")!!
        assertEquals(YouTubeTokenResponses.TokenPayload("a", null, 3600, YouTubeScopes.REQUESTED_SCOPES.joinToString(" ")), bare)
        assertNull(YouTubeTokenResponses.parse("""{"refresh_token":"r"}"""))
        assertNull(YouTubeTokenResponses.parse("not json"))
    }

    @Test
    fun refreshIsNeededWithinTheDrift() {
        // A gap of 60 between the two values needs a refresh, while 61 does not.
        assertTrue(YouTubeSessionAuthorizer.refreshNeeded(1000, 940))
        assertFalse(YouTubeSessionAuthorizer.refreshNeeded(1000, 939))
        // tryEnterRefresh succeeds for only one caller until markRefreshDone; the final release
        // leaves the flag free for other tests.
        assertTrue(YouTubeSessionAuthorizer.tryEnterRefresh())
        assertFalse(YouTubeSessionAuthorizer.tryEnterRefresh())
        YouTubeSessionAuthorizer.markRefreshDone()
        assertTrue(YouTubeSessionAuthorizer.tryEnterRefresh())
        YouTubeSessionAuthorizer.markRefreshDone()
    }

    @Test
    fun linkMachineAllowsOnlyItsTransitions() {
        val allowed = setOf(
            NOT_CONNECTED to AWAITING_USER_CONSENT, AWAITING_USER_CONSENT to OAUTH_COMPLETE,
            AWAITING_USER_CONSENT to NOT_CONNECTED, OAUTH_COMPLETE to CONNECTED, OAUTH_COMPLETE to DISCONNECTED,
            CONNECTED to DISCONNECTED, CONNECTED to TOKEN_REVOKED, DISCONNECTED to AWAITING_USER_CONSENT,
            TOKEN_REVOKED to AWAITING_USER_CONSENT,
        )
        // Every ordered pair of states is checked, including a state to itself, so only the nine
        // listed transitions are allowed.
        for (from in YouTubeLinkState.entries) for (to in YouTubeLinkState.entries) {
            assertEquals("$from -> $to", (from to to) in allowed, YouTubeLinkMachine.canTransition(from, to))
        }
        assertEquals(CONNECTED, YouTubeLinkMachine.restoredState(true))
        assertEquals(DISCONNECTED, YouTubeLinkMachine.restoredState(false))
    }

    @Test
    fun authConfigNeedsARuntimeClientId() {
        // Reset first, since the client id is session state shared between tests; before it is
        // set, both the start check and redirectUri throw.
        YouTubeAuthConfig.resetSession()
        assertThrows(IllegalStateException::class.java) { YouTubeAuthConfig.requireConfiguredForStart() }
        assertThrows(IllegalStateException::class.java) { YouTubeAuthConfig.redirectUri("com.dalberix.mobile") }
        YouTubeAuthConfig.provideClientIdForSession(" abc.apps ")
        // A blank id is rejected and the earlier trimmed value stays configured.
        assertThrows(IllegalArgumentException::class.java) { YouTubeAuthConfig.provideClientIdForSession("  ") }
        assertEquals("abc.apps", YouTubeAuthConfig.configuredClientId())
        // The redirect is the given package name followed by :/oauth2redirect.
        assertEquals("com.dalberix.mobile:/oauth2redirect", YouTubeAuthConfig.redirectUri("com.dalberix.mobile"))
        YouTubeAuthConfig.resetSession()
    }
}
