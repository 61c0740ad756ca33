/*
 * Robolectric tests that drive AccountActivity against the servers StandInSupport starts. They
 * cover input bounds, creating an account, reopening while signed in, wrong credentials and a
 * taken login. One case removes the AndroidKeyStore provider to show the secure-storage error.
 * Another calls the private translate by reflection to check how status codes map to texts.
 */
package com.dalberix.mobile.assistant

import android.widget.TextView
import com.dalberix.mobile.R
import com.dalberix.mobile.StandInSupport
import com.dalberix.mobile.cloud.AzrealCloudClient
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    /**
     * Runs before each test, so the keystore provider is installed and the servers are up before
     * any screen opens.
     */
    @Before
    fun setUp() {
        StandInSupport.start()
    }

    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    private fun AccountActivity.submit(login: String, password: String, button: Int): String {
        findViewById<TextView>(R.id.input_login).text = login
        findViewById<TextView>(R.id.input_password).text = password
        findViewById<TextView>(button).performClick()
        val status = findViewById<TextView>(R.id.txt_account_status)
        // Waits until the status leaves the working text. StandInSupport fails with a timeout
        // after 15 seconds.
        StandInSupport.waitUntil { status.text.toString() != getString(R.string.account_working) }
        return status.text.toString()
    }

    @Test
    fun createAccountSignInAndErrors() {
        val screen = open()
        // Login "al" and password "12345" are rejected by the screen's bounds checks.
        assertEquals(screen.getString(R.string.account_error_login_bounds), screen.submit("al", "password123", R.id.btn_create_account))
        assertEquals(screen.getString(R.string.account_error_password_bounds), screen.submit("alice", "12345", R.id.btn_create_account))
        assertEquals("Signed in as alice (customer) · balance $5.00", screen.submit("alice", "password123", R.id.btn_create_account))

        val again = open()
        // A new screen reads the saved session and shows the identity without the balance part.
        assertEquals("Signed in as alice (customer)", again.findViewById<TextView>(R.id.txt_account_status).text.toString())
        assertEquals(again.getString(R.string.account_error_credentials), again.submit("alice", "wrong-password", R.id.btn_sign_in))
        // For a taken login, the server's detail text is shown as it is.
        assertEquals("login 'alice' is already taken", again.submit("alice", "password123", R.id.btn_create_account))
    }

    @Test
    fun withoutTheDeviceKeystoreTheSecureStorageIsUnavailable() {
        // Without the provider the master key can't be built. CloudSession then reads as
        // SecureUnavailable, and the screen shows this error as soon as it opens.
        Security.removeProvider("AndroidKeyStore")
        val screen = open()
        assertEquals(screen.getString(R.string.account_error_secure_storage),
            screen.findViewById<TextView>(R.id.txt_account_status).text.toString())
    }

    @Test
    fun errorTextsFollowTheStatusCode() {
        val screen = open()
        val translate = AccountActivity::class.java.getDeclaredMethod("translate", AzrealCloudClient.CloudException::class.java)
        translate.isAccessible = true
        val expected = mapOf(
            401 to screen.getString(R.string.account_error_credentials),
            403 to screen.getString(R.string.account_error_credentials),
            429 to screen.getString(R.string.chat_error_rate_limited),
            402 to screen.getString(R.string.chat_error_limit),
            400 to "the detail",
            409 to "the detail",
            422 to "the detail",
            500 to screen.getString(R.string.chat_error_offline),
        )
        for ((code, text) in expected) {
            // The status code is the failure message, so a wrong mapping names its code.
            assertEquals("HTTP $code", text, translate.invoke(screen, AzrealCloudClient.CloudException(code, "the detail")))
        }
    }
}
