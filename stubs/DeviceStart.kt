// Stand-in for the device's launcher (Robolectric is the app's host here): starts the launcher
// activity that the manifest names, as a tap on the app icon would, and prints what its screen
// shows. The device's keystore and browser, and the servers the app calls are the stand-ins beside this file;
// the cloud setting (pom.xml's stub.args) points the app at them. Run by the README's start
// command; not part of the test suite.
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        DeviceBrowser.install(app)
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // A screen that finishes at once (the gate with a language saved) hands on to the next.
            intent = shadowOf(activity).nextStartedActivity ?: break
        } while (activity.isFinishing)
        println("== ${activity.javaClass.simpleName} ==")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
