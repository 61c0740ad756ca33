package com.dalberix.mobile

import android.os.Looper
import com.dalberix.mobile.cloud.AzrealCloudClient
import com.dalberix.mobile.cloud.CloudSession
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.StandIn

/** What the app's jobs need around them in a test: the device's keystore and the stand-in servers. */
object StandInSupport {
    fun start(): StandIn {
        AndroidKeyStoreStandIn.install()
        return StandIn.start()
    }

    /** Runs the main looper until [done] holds, while the app's worker threads finish. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Signs in as the Account screen does: token, then /v1/me, kept in the CloudSession. */
    fun signIn(login: String, password: String, register: Boolean = false) {
        val client = AzrealCloudClient()
        if (register) client.register(login, password)
        val token = client.token(login, password)
        CloudSession(RuntimeEnvironment.getApplication()).save(token, client.me(token))
    }
}
