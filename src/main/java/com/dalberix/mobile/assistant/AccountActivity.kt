/*
 * Runs an account screen that signs a user into a cloud account and links a YouTube account
 * through AppAuth. Sign-in and registration run on a worker thread, save the token and profile
 * into CloudSession, and then update the status text on the UI thread. YouTube linking passes from
 * startYouTubeLink through the activity result launcher to handleAuthorizationResult, then
 * exchangeCode, then saveTokensAndLoadChannel, which writes tokens into YouTubeTokenVault. Stored
 * tokens are keyed by the session's account id, or by its login. Disconnecting wipes that vault
 * entry first and revokes a token in the background, and the typed client id is kept in shared
 * preferences and handed to YouTubeAuthConfig.
 */
package com.dalberix.mobile.assistant

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalberix.mobile.R
import com.dalberix.mobile.cloud.AzrealCloudClient
import com.dalberix.mobile.cloud.CloudSession
import com.dalberix.mobile.tools.Diagnostics
import com.dalberix.mobile.youtube.YouTubeAccountLinker
import com.dalberix.mobile.youtube.YouTubeAuthConfig
import com.dalberix.mobile.youtube.YouTubeChannelFetcher
import com.dalberix.mobile.youtube.YouTubeTokenVault
import com.google.android.material.button.MaterialButton
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

/**
 * Create or sign into a Dalberix Cloud account and link a YouTube account.
 * A successful login fetches the user profile so the balance and role are
 * displayed.
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Cloud account status line, written by setStatus and showExistingSession.
     */
    private lateinit var status: TextView
    private lateinit var loginInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var btnCreate: MaterialButton
    private lateinit var btnSignIn: MaterialButton

    // YouTube account connection surface.
    private lateinit var ytStatus: TextView
    /**
     * Holds the YouTube OAuth client id; onCreate restores it from preferences and
     * startYouTubeLink saves it back.
     */
    private lateinit var ytClientIdInput: EditText
    private lateinit var btnYtConnect: MaterialButton
    private lateinit var btnYtDisconnect: MaterialButton

    // AppAuth completion callback: registered in onCreate so the result lands here.
    private lateinit var ytAuthLauncher: ActivityResultLauncher<Intent>
    private lateinit var authService: AuthorizationService

    /**
     * Views are bound before showExistingSession and refreshYouTubeState run, because both write
     * to the status views. The result launcher is registered here, before the activity starts, as
     * the ActivityResult API requires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diagnostics.log(this, "account onCreate")
        setContentView(R.layout.activity_account)
        status = findViewById(R.id.txt_account_status)
        loginInput = findViewById(R.id.input_login)
        passwordInput = findViewById(R.id.input_password)
        btnCreate = findViewById(R.id.btn_create_account)
        btnSignIn = findViewById(R.id.btn_sign_in)

        ytStatus = findViewById(R.id.txt_youtube_status)
        ytClientIdInput = findViewById(R.id.input_youtube_client_id)
        btnYtConnect = findViewById(R.id.btn_youtube_connect)
        btnYtDisconnect = findViewById(R.id.btn_youtube_disconnect)

        // Restore the typed client id across launches.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // If nothing has been saved yet, the field starts empty.
        ytClientIdInput.setText(prefs.getString(PREF_YT_CLIENT_ID, ""))

        // The AppAuth completion result lands here via the ActivityResult contract.
        ytAuthLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            handleAuthorizationResult(result.resultCode, result.data)
        }

        btnYtConnect.setOnClickListener { startYouTubeLink() }
        // Disconnecting goes through a confirmation dialog; Cancel dismisses it and changes
        // nothing.
        btnYtDisconnect.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.youtube_btn_disconnect_confirm))
                .setPositiveButton(getString(R.string.youtube_btn_disconnect)) { _, _ ->
                    disconnectYouTube()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        // Both calls read the stored CloudSession, so the screen reflects an earlier sign-in
        // before any button is pressed.
        showExistingSession()
        refreshYouTubeState()
        btnCreate.setOnClickListener { connect(true) }
        btnSignIn.setOnClickListener { connect(false) }
    }

    /* ------------------------- YouTube OAuth ------------------------- */

    /**
     * Begin the AppAuth authorization flow with the operator-provided client id.
     */
    private fun startYouTubeLink() {
        // Trimming makes a whitespace-only id count as blank, so it is rejected before anything is
        // persisted or configured.
        val clientId = ytClientIdInput.text.toString().trim()
        if (clientId.isBlank()) {
            ytStatus.text = getString(R.string.youtube_status_error_no_client)
            return
        }
        // Persist the client id across launches via SharedPreferences.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString(PREF_YT_CLIENT_ID, clientId).apply()

        // Hand the client id to the config provider for this session.
        YouTubeAuthConfig.provideClientIdForSession(clientId)

        val linker = YouTubeAccountLinker(this)
        ytStatus.text = getString(R.string.youtube_status_connecting)
        // One runCatching covers both building and launching the intent. A failure in either shows
        // the authorization-failed text, and no result callback follows.
        runCatching {
            val intent = linker.buildStartIntent()
            ytAuthLauncher.launch(intent)
        }.onFailure { t ->
            Diagnostics.log(this, "yt start FAILED ${t.javaClass.simpleName}: ${t.message}")
            ytStatus.text = getString(R.string.youtube_status_authorization_failed)
        }
    }

    /**
     * Turn the authorization result into a token exchange request, or report failure.
     */
    private fun handleAuthorizationResult(resultCode: Int, data: Intent?) {
        // A missing data Intent is replaced with an empty one, so the AppAuth parse calls below
        // receive an intent with no extras rather than null.
        val intent = data ?: Intent()
        // A fresh AuthorizationService is made for each result. Each early return here disposes
        // it; otherwise ownership passes to exchangeCode.
        val auth = AuthorizationService(this)
        val authResponse = AuthorizationResponse.fromIntent(intent)
        val authException = AuthorizationException.fromIntent(intent)
        // The error is checked before the response. An exception in the intent ends the flow even
        // if a response is also present.
        if (authException != null) {
            Diagnostics.log(this, "yt authorization exception ${authException.error}")
            auth.dispose()
            ytStatus.text = getString(R.string.youtube_status_authorization_failed)
            return
        }
        val request = authResponse?.createTokenExchangeRequest() ?: run {
            auth.dispose()
            ytStatus.text = getString(R.string.youtube_status_authorization_failed)
            return
        }
        exchangeCode(request, auth)
    }

    /**
     * Runs the code-for-token exchange with no client secret. AppAuth invokes the callback later,
     * and the callback moves work to a new thread because saving and fetching the channel block.
     * If the request cannot even be set up, the service is disposed and the UI is updated
     * directly.
     */
    private fun exchangeCode(tokenRequest: TokenRequest, auth: AuthorizationService) {
        runCatching {
            auth.performTokenRequest(
                tokenRequest, NoClientAuthentication.INSTANCE
            ) { tokenResp: TokenResponse?, authEx: AuthorizationException? ->
                // Persist the tokens and fetch the channel off the main thread,
                // then marshal the UI update back to the main thread.
                Thread {
                    // A null token response counts as a failure whatever authEx holds, and the
                    // service is disposed here because saveTokensAndLoadChannel is skipped.
                    if (tokenResp == null) {
                        runOnUiThread {
                            ytStatus.text = getString(R.string.youtube_status_token_failed)
                        }
                        auth.dispose()
                        return@Thread
                    }
                    // From here saveTokensAndLoadChannel owns disposal of auth, on both its
                    // success and failure paths.
                    saveTokensAndLoadChannel(tokenResp, auth)
                }.start()
            }
        }.onFailure { t ->
            Diagnostics.log(this, "yt exchange setup FAILED ${t.javaClass.simpleName}")
            auth.dispose()
            ytStatus.text = getString(R.string.youtube_status_token_failed)
        }
    }

    /**
     * Store the tokens in the vault and fetch the channel for a visible label.
     * Runs on a worker thread. Tokens are not written to Diagnostics.
     */
    private fun saveTokensAndLoadChannel(
        tokenResp: TokenResponse,
        auth: AuthorizationService
    ) {
        val session = CloudSession(this)
        // Key order: account id, then login, then the fixed "master-pending" when nobody is signed
        // in. refreshYouTubeState and disconnectYouTube look up only account id or login.
        val userId = session.identity?.accountId
            ?: session.identity?.login
            ?: "master-pending"
        val nowEpochSec = System.currentTimeMillis() / 1000
        // AppAuth gives the expiry in epoch milliseconds, which is divided down to seconds; for
        // example, 1_700_000_000_000 becomes 1_700_000_000. With no expiry, one hour from now is
        // assumed.
        val accessExpiry = tokenResp.accessTokenExpirationTime?.let { it / 1000 }
            ?: (nowEpochSec + 3600)
        // The channel is fetched before storing so its id and title go into the vault. If the
        // fetch returns null, empty strings are stored instead.
        val channel = YouTubeChannelFetcher.fetchMine(tokenResp.accessToken ?: "")
        val prefs = YouTubeTokenVault.vault(this)

        // A failed store disposes the service, shows the token-failed text, and skips the success
        // log.
        runCatching {
            YouTubeTokenVault.store(
                userId = userId,
                prefs = prefs,
                accessToken = tokenResp.accessToken ?: "",
                refreshToken = tokenResp.refreshToken,
                expiresAtEpochSeconds = accessExpiry,
                channelId = channel?.channelId.orEmpty(),
                channelTitle = channel?.title.orEmpty(),
                scopes = tokenResp.scope ?: ""
            )
        }.onFailure { t ->
            Diagnostics.log(this, "yt vault store FAILED ${t.javaClass.simpleName}")
            auth.dispose()
            runOnUiThread {
                ytStatus.text = getString(R.string.youtube_status_token_failed)
            }
            return
        }
        // Only whether the channel loaded is logged, never the tokens themselves.
        Diagnostics.log(this, "yt link OK channel_ok=${channel != null}")

        auth.dispose()
        runOnUiThread {
            ytStatus.text = if (channel != null) {
                getString(R.string.youtube_status_connected_format, channel.title)
            } else {
                // Tokens are stored, but the channel did not load; the message names the endpoint
                // that was queried.
                getString(R.string.youtube_status_channel_load_failed, "channels?mine=true")
            }
        }
    }

    /** Disconnect: wipe the vault and best-effort revoke the token. */
    private fun disconnectYouTube() {
        val session = CloudSession(this)
        // With no signed-in identity, the method returns without wiping or revoking anything.
        val userId = session.identity?.accountId ?: session.identity?.login ?: return
        val prefs = YouTubeTokenVault.vault(this)
        // Both tokens are read before the wipe, since wipe removes them from the vault.
        val refreshToken = YouTubeTokenVault.refreshToken(userId, prefs)
        val accessToken = YouTubeTokenVault.accessToken(userId, prefs)

        // Immediate local wipe.
        YouTubeTokenVault.wipe(userId, prefs)
        YouTubeAuthConfig.resetSession()
        // Called after the wipe, so the status falls back to not connected at once, before
        // revocation finishes.
        refreshYouTubeState()

        // Best-effort revocation off the main thread.
        if (refreshToken.isNullOrBlank() && accessToken.isNullOrBlank()) return
        Thread {
            val linker = YouTubeAccountLinker(this)
            // The refresh token is preferred; the access token is used only when the refresh token
            // is null.
            val toRevoke = refreshToken ?: accessToken
            val ok = if (toRevoke != null) linker.revokeToken(toRevoke) else false
            Diagnostics.log(this, "yt revoke ok=$ok")
            runOnUiThread {
                // The disconnected text is shown whether or not revocation succeeded; the outcome
                // only goes to the log.
                ytStatus.text = getString(R.string.youtube_status_disconnected)
            }
        }.start()
    }

    /**
     * Shows connected only when the current identity has a non-blank stored channel title. A link
     * whose channel fetch failed stored an empty title, so it reads as not connected.
     */
    private fun refreshYouTubeState() {
        val session = CloudSession(this)
        val userId = session.identity?.accountId ?: session.identity?.login
        if (userId == null) {
            ytStatus.text = getString(R.string.youtube_status_not_connected)
            return
        }
        val prefs = YouTubeTokenVault.vault(this)
        val title = YouTubeTokenVault.channelTitle(userId, prefs)
        ytStatus.text = if (!title.isNullOrBlank()) {
            getString(R.string.youtube_status_connected_format, title)
        } else {
            getString(R.string.youtube_status_not_connected)
        }
        // Hand the configured or saved client id to the provider for this session.
        val savedId = YouTubeAuthConfig.configuredClientId()
            ?: getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_YT_CLIENT_ID, null)
        // The statically configured id wins over the saved one, and any error from passing it to
        // YouTubeAuthConfig is swallowed.
        if (!savedId.isNullOrBlank()) {
            runCatching { YouTubeAuthConfig.provideClientIdForSession(savedId) }
        }
    }

    /**
     * Covers three cases: a stored token shows login and role, unavailable secure storage shows an
     * error, and anything else leaves the layout's default text.
     */
    private fun showExistingSession() {
        val session = CloudSession(this)
        if (session.hasToken) {
            val identity = session.identity
            val login = identity?.login.orEmpty()
            val role = identity?.role.orEmpty()
            status.text = getString(R.string.account_signed_in_format, login, role)
        } else if (session.availability is CloudSession.Availability.SecureUnavailable) {
            status.text = getString(R.string.account_error_secure_storage)
        }
    }

    /**
     * The login is trimmed but the password is not. For example, "ab" (2 chars) fails the 3..64
     * login bound, and a 7-char password fails the 8..512 bound. Neither case makes a network
     * call.
     */
    private fun connect(registerFirst: Boolean) {
        val login = loginInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (login.length !in 3..64) {
            setStatus(getString(R.string.account_error_login_bounds))
            return
        }
        if (password.length !in 8..512) {
            setStatus(getString(R.string.account_error_password_bounds))
            return
        }
        // Both buttons are disabled until the worker thread reports back, so a second tap cannot
        // start a parallel call.
        setLoading(true)
        Thread {
            runCatching {
                val client = AzrealCloudClient()
                // When creating an account, registration runs first; the login then proceeds
                // exactly as a plain sign-in would.
                if (registerFirst) {
                    client.register(login, password)
                    Diagnostics.log(this, "account register ok")
                }
                val token = client.token(login, password)
                val me = client.me(token)
                val session = CloudSession(this)
                // The session is saved before the UI update, so the refreshYouTubeState call below
                // finds the new identity.
                session.save(token, me)
                val role = me.optString("role")
                runOnUiThread {
                    setLoading(false)
                    // The balance is converted from cents, so 1250 shows as 12.5; a missing field
                    // shows 0.0.
                    setStatus(getString(
                        R.string.account_signed_in_balance_format,
                        me.optString("login"),
                        role,
                        me.optInt("balance_cents", 0) / 100.0
                    ))
                    // Re-read because the vault key depends on the identity that was just saved.
                    refreshYouTubeState()
                }
            }.onFailure { throwable ->
                Diagnostics.log(
                    this,
                    when (throwable) {
                        is AzrealCloudClient.CloudException ->
                            "account call FAILED code=${throwable.code} detail=${throwable.detail}"
                        else ->
                            "account call FAILED ${throwable.javaClass.simpleName}: ${throwable.message}"
                    }
                )
                // Known server errors are mapped by translate; any other throwable, such as a
                // network failure, shows the offline message.
                runOnUiThread {
                    setLoading(false)
                    setStatus(when (throwable) {
                        is AzrealCloudClient.CloudException -> translate(throwable)
                        else -> getString(R.string.chat_error_offline)
                    })
                }
            }
        }.start()
    }

    /**
     * Shows the working text only when loading starts; on finish, callers set their own status
     * right after.
     */
    private fun setLoading(loading: Boolean) {
        btnCreate.isEnabled = !loading
        btnSignIn.isEnabled = !loading
        if (loading) setStatus(getString(R.string.account_working))
    }

    private fun setStatus(text: String) {
        status.text = text
    }

    /**
     * Validation errors and a taken login (400, 409, 422) show the server's detail text as is.
     * Unlisted codes fall back to the offline message.
     */
    private fun translate(error: AzrealCloudClient.CloudException): String = when (error.code) {
        // Rejected credentials or access share one message.
        401, 403 -> getString(R.string.account_error_credentials)
        429 -> getString(R.string.chat_error_rate_limited)
        // 402 maps to the usage-limit message.
        402 -> getString(R.string.chat_error_limit)
        400, 409, 422 -> error.detail
        else -> getString(R.string.chat_error_offline)
    }

    /**
     * These keys are shared: startYouTubeLink writes the client id, and onCreate and
     * refreshYouTubeState read it back from the same preferences file.
     */
    companion object {
        const val PREFS_NAME = "dalberix_prefs"
        const val PREF_YT_CLIENT_ID = "yt_client_id_runtime"
    }
}
