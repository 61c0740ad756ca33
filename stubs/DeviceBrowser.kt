// Stand-in for the device's web browser: known to the package manager as a full browser (so
// AppAuth can start its consent flow), and opening a page as the browser would, where the user's
// consent at Google's page ends in a redirect back into the app.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

object DeviceBrowser {
    private val browser = ComponentName("org.standin.browser", "org.standin.browser.BrowserActivity")

    fun install(context: Context) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = browser.packageName
            signatures = arrayOf(Signature("00"))
            applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
        })
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** Loads [page] and returns where it sends the browser (the user consents at once). */
    fun open(page: Uri): Uri {
        val conn = URL(page.toString()).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        try {
            check(conn.responseCode == 302) { "page answered ${conn.responseCode}" }
            return Uri.parse(conn.getHeaderField("Location"))
        } finally {
            conn.disconnect()
        }
    }
}
