/*
 * Decides where the app starts. The saved-language flag from LanguageRepository goes to
 * LanguageGateLogic.evaluate, whose GateRoute either sends control straight to HomeActivity or
 * inflates the two-button layout. Both routes end in navigateHome, which starts HomeActivity in a
 * fresh task and finishes this activity whether or not the start succeeded. A button tap saves its
 * tag before navigating.
 */
package com.dalberix.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalberix.mobile.lang.GateRoute
import com.dalberix.mobile.lang.LanguageGateLogic
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.tools.Diagnostics
import com.google.android.material.button.MaterialButton

/**
 * The launch-screen "language gate":
 *
 *   1) If no language has been chosen yet, renders two buttons — English and Spanish.
 *   2) On each tap: persists the chosen language via [LanguageRepository]
 *      and then navigates to HomeActivity.
 *
 * If a language was already chosen, the gate is skipped and HomeActivity opens directly.
 */
class LanguageGateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val chosenAlready: Boolean = LanguageRepository.isLanguageChosen(this)
        Diagnostics.log(this, "gate onCreate chosenAlready=$chosenAlready")

        val gate = LanguageGateLogic.evaluate(languageChosen = chosenAlready)
        when (gate.route) {
            GateRoute.ENTER_HOME -> {
                Diagnostics.log(this, "gate route=ENTER_HOME (skipping gate)")
                enterHome()
            }
            GateRoute.SHOW_LANGUAGE -> {
                Diagnostics.log(this, "gate route=SHOW_LANGUAGE")
                // Only this branch inflates a layout, so every findViewById call has to stay
                // inside it; the ENTER_HOME route has no views.
                setContentView(R.layout.activity_language_gate)
                findViewById<MaterialButton>(R.id.btn_english)
                    .setOnClickListener { choose(AppLanguageTags.ENGLISH) }
                findViewById<MaterialButton>(R.id.btn_spanish)
                    .setOnClickListener { choose(AppLanguageTags.SPANISH) }
                setupDiagnosticsAffordance()
            }
        }
    }

    private fun choose(tag: String) {
        Diagnostics.log(this, "tap:lang=$tag")
        // Saved before navigating because HomeActivity reads the stored tag in its onCreate,
        // before super, to set the locale.
        LanguageRepository.setChosen(this, tag)
        Diagnostics.log(this, "persisted:lang=$tag")
        navigateHome()
    }

    /** Single-point navigate-home entry, instrumented. */
    private fun navigateHome() {
        runCatching {
            // NEW_TASK with CLEAR_TASK drops this gate and anything else in the task, so Back from
            // HomeActivity does not return here.
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            Diagnostics.log(this, "startActivity:home ok")
        }.onFailure { t ->
            Diagnostics.log(this, "startActivity FAILED: ${t.javaClass.simpleName}: ${t.message}")
            Diagnostics.logStack(this, t)
        }
        // Outside runCatching, so the gate closes even when startActivity threw.
        finish()
    }

    private fun enterHome() {
        navigateHome()
    }

    private fun setupDiagnosticsAffordance() {
        val diagView = findViewById<TextView>(R.id.txt_diag_report)
        diagView.setOnClickListener {
            // Copy the diagnostic snapshot to the clipboard.
            val report = Diagnostics.snapshot(this)
            // An exception from copyToClipboard becomes false, and the view then shows the failure
            // string.
            val ok = runCatching { Diagnostics.copyToClipboard(this, report) }.getOrDefault(false)
            diagView.text = getString(if (ok) R.string.diag_copied else R.string.diag_failed)
            Diagnostics.log(this, "diagnostics copy requested ok=$ok")
        }
    }
}
