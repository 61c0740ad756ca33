package com.dalberix.mobile.tools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.dalberix.mobile.lang.LanguageRepository
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Lightweight, self-contained diagnostics journal.
 *
 * Persists events to a bounded file inside internal storage so state can be
 * reconstructed after the fact, including uncaught crashes recorded by the
 * [installCrashJournal] hook. Records are short, timestamped, single lines.
 *
 * Logging and clipboard entry points swallow their own failures instead of
 * throwing into the caller.
 */
object Diagnostics {
    private const val FILE_NAME = "dalberix_diag.log"
    private const val MAX_EVENTS = 200
    private val lock = Any()

    /** Append one timestamped event, keeping only the last [MAX_EVENTS] lines. */
    fun log(context: Context, event: String) {
        runCatching {
            // Whole-file read-modify-write, so concurrent calls in this process must be serialized
            // or one append can overwrite another.
            synchronized(lock) {
                val f = file(context)
                val existing = if (f.exists()) f.readText() else ""
                val appended = "$existing${System.currentTimeMillis()} | $event\n"
                // Because `appended` ends with a newline, `lines()` yields a trailing empty string
                // that counts toward MAX_EVENTS. The file therefore keeps at most 199 events and
                // still ends with a newline for the next append.
                val trimmed = appended.lines().takeLast(MAX_EVENTS).joinToString("\n")
                f.writeText(trimmed)
            }
        }
    }

    /** Append the stack trace of [throwable] (capped) so crashes leave a readable fingerprint. */
    fun logStack(context: Context, throwable: Throwable) {
        runCatching {
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            val st = sw.toString()
            // Keeps only the first 30 trace lines and joins them with a literal backslash-n, so
            // the whole trace is one journal line and uses one MAX_EVENTS slot.
            log(context, "↓STACK ${st.lines().take(30).joinToString("\\n")}")
        }
    }

    /** Install a process-wide uncaught-exception handler that journals the crash. */
    fun installCrashJournal(context: Context) {
        // Captured before replacing so the crash still reaches the earlier handler after
        // journaling.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                log(context, "CRASH thread='${t.name}': ${e.javaClass.name}: ${e.message}")
                logStack(context, e)
            }
            // Runs even if journaling failed, and any failure in the earlier handler is swallowed
            // here.
            previous?.runCatching { uncaughtException(t, e) }
        }
    }

    /**
     * Build a single bounded text dump: a static header (device, app version, saved
     * prefs, current locale) plus the last 40 journal lines. Each probe that fails
     * is reported as unavailable instead of throwing.
     */
    fun snapshot(context: Context): String {
        val sb = StringBuilder()
        sb.append("Dalberix Mobile diagnostics").append('\n')
        sb.append("device: ${Build.MANUFACTURER} ${Build.MODEL}").append('\n')
        sb.append("android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})").append('\n')
        runCatching {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            sb.append("app: ${pi.versionName} (versionCode ${pi.versionCode})").append('\n')
        }.onFailure { sb.append("app: <unavailable ${it.javaClass.simpleName}>").append('\n') }
        runCatching {
            val chosen = LanguageRepository.isLanguageChosen(context)
            val tag = LanguageRepository.getSelectedOrNull(context)
            sb.append("prefs: language_chosen=$chosen language_tag=$tag").append('\n')
        }.onFailure { sb.append("prefs: <unavailable ${it.javaClass.simpleName}>").append('\n') }
        runCatching {
            val locale = context.resources.configuration.locales
            // The configuration locale list can be empty; the first entry is the one resources
            // resolve against.
            val cLocale = if (!locale.isEmpty) locale[0].toString() else null
            sb.append("effectiveLocale: ${cLocale ?: "none"}").append('\n')
        }.onFailure { sb.append("effectiveLocale: <unavailable>").append('\n') }
        runCatching {
            val appCompatLocales = AppCompatDelegate.getApplicationLocales()
            sb.append("appCompatLocales: ${appCompatLocales.toLanguageTagsSilent()}").append('\n')
        }.onFailure {
            sb.append("appCompatLocales: <unavailable ${it.javaClass.simpleName}>").append('\n')
        }
        // The trailing empty line counts toward the 40, so at most 39 events are shown.
        val journal = runCatching {
            val f = file(context)
            if (f.exists()) {
                "\n--- journal (last 40) ---\n" +
                    f.readText().lines().takeLast(40).joinToString("\n")
            } else {
                "\n--- journal: empty ---"
            }
        }.getOrElse { "\n--- journal unavailable: ${it.javaClass.simpleName} ---" }
        sb.append(journal)
        return sb.toString()
    }

    /** Put [fullText] on the clipboard. Returns false instead of throwing on failure. */
    fun copyToClipboard(context: Context, fullText: String): Boolean {
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("dalberix-diagnostics", fullText))
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun file(context: Context): File {
        val dir = context.filesDir
        // The mkdirs result is ignored; a later read or write failure is caught by the callers.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, FILE_NAME)
    }
}

/**
 * Entries use Locale.toString, e.g. en_US, joined by commas.
 */
internal fun LocaleListCompat.toLanguageTagsSilent(): String {
    if (this.isEmpty()) return "(none)"
    return buildString {
        for (i in 0 until this@toLanguageTagsSilent.size()) {
            if (i > 0) append(",")
            append(this@toLanguageTagsSilent[i])
        }
    }
}
