/*
 * Runs the YouTube link flow through AccountActivity and AppAuth's activities, with DeviceBrowser
 * answering the consent page. setUp resets the session client id and signs in a new account, so
 * each test starts unlinked. consent plays the browser round trip, and connect enters a client id,
 * presses Connect and hands AppAuth's result back to AccountActivity before waiting on the status
 * text.
 */
package com.dalberix.mobile.youtube

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalberix.mobile.R
import com.dalberix.mobile.StandInSupport
import com.dalberix.mobile.assistant.AccountActivity
import com.dalberix.mobile.cloud.CloudSession
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.DeviceBrowser

@RunWith(RobolectricTestRunner::class)
class YouTubeLinkJobTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInSupport.start()
        DeviceBrowser.install(app)
        YouTubeAuthConfig.resetSession()
        StandInSupport.signIn("gina", "password123", register = true)
    }

    private fun open(): AccountActivity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    private fun AccountActivity.youTube() = findViewById<TextView>(R.id.txt_youtube_status).text.toString()

    /** The consent in the browser (given or abandoned) for [start], as AppAuth and the device run it. */
    private fun consent(start: Intent, consents: Boolean): AuthorizationManagementActivity {
        // The management activity's next started activity is the browser intent, whose data is the
        // authorization page.
        val flow = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, start).setup()
        val page = shadowOf(flow.get()).nextStartedActivity.data!!
        if (consents) {
            val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java,
                Intent(Intent.ACTION_VIEW, DeviceBrowser.open(page))).create().get()
            // On consent, the redirect URI from DeviceBrowser reaches RedirectUriReceiverActivity,
            // which forwards it to the flow as a new intent.
            flow.newIntent(shadowOf(receiver).nextStartedActivity)
        }
        // Resuming lets the flow finish: with a forwarded redirect it returns the response, and
        // without one AppAuth treats the return as a cancellation.
        flow.pause().resume()
        return flow.get()
    }

    /** Connect, then the consent in the browser. */
    private fun AccountActivity.connect(consents: Boolean) {
        findViewById<TextView>(R.id.input_youtube_client_id).text = "standin-client.apps"
        findViewById<TextView>(R.id.btn_youtube_connect).performClick()
        val start = shadowOf(this).nextStartedActivityForResult.intent
        val flow = consent(start, consents)
        // Delivers the flow's result code and intent to AccountActivity as the result of the
        // request it started.
        shadowOf(this).receiveResult(start, shadowOf(flow).resultCode, shadowOf(flow).resultIntent)
        StandInSupport.waitUntil { youTube() != getString(R.string.youtube_status_connecting) }
    }

    @Test
    fun linkShowsTheChannelUntilDisconnectRevokesIt() {
        val account = open()
        account.findViewById<TextView>(R.id.btn_youtube_connect).performClick()
        // With no client id entered, Connect only reports the missing client.
        assertEquals(account.getString(R.string.youtube_status_error_no_client), account.youTube())
        account.connect(consents = true)
        assertEquals("YouTube: connected to Dalberix Stand-in Channel", account.youTube())

        // A new activity reads the stored link, so the channel shows without connecting again.
        val again = open()
        assertEquals("YouTube: connected to Dalberix Stand-in Channel", again.youTube())
        val user = CloudSession(app).identity!!.accountId!!
        val vault = YouTubeTokenVault.vault(app)
        // Kept before disconnecting so the test can show the same token no longer fetches a
        // channel.
        val accessToken = YouTubeTokenVault.accessToken(user, vault)!!
        again.findViewById<TextView>(R.id.btn_youtube_disconnect).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        StandInSupport.waitUntil { again.youTube() == again.getString(R.string.youtube_status_disconnected) }
        assertNull(YouTubeTokenVault.channelTitle(user, vault))
        assertNull(YouTubeChannelFetcher.fetchMine(accessToken))
    }

    @Test
    fun linkerExchangesTheConsentCodeWithItsVerifier() {
        // The linker needs a client id for the session before it can build its start intent.
        YouTubeAuthConfig.provideClientIdForSession("standin-client.apps")
        val linker = YouTubeAccountLinker(app)
        val flow = consent(linker.buildStartIntent(), consents = true)
        val consent = AuthorizationResponse.fromIntent(shadowOf(flow).resultIntent)!!
        // The code is exchanged with the PKCE verifier of the original request; answer then holds
        // either the access token or the error.
        val exchange = linker.buildTokenExchangeRequest(consent.authorizationCode!!, consent.request.codeVerifier)
        var answer: Any? = null
        AuthorizationService(app).performTokenRequest(exchange, NoClientAuthentication.INSTANCE) { token, refused ->
            answer = token?.accessToken ?: refused
        }
        StandInSupport.waitUntil { answer != null }
        assertTrue("$answer", "$answer".startsWith("at-"))
    }

    @Test
    fun abandonedConsentSaysAuthorizationFailed() {
        val account = open()
        // Without a redirect the flow ends cancelled, which the account screen shows as
        // authorization failed.
        account.connect(consents = false)
        assertEquals(account.getString(R.string.youtube_status_authorization_failed), account.youTube())
    }
}
