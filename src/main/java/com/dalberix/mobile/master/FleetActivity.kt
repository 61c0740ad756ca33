/*
 * Shows a fleet overview for master accounts by fetching a status report and several separate
 * feeds on a background thread, folding them into one UiState, and rebuilding a vertical list of
 * views from it on the UI thread. Loads run onCreate or refresh, then the worker thread, then
 * buildUiState, then runOnUiThread and paint; every row action runs its network call on its own
 * thread and then calls refresh with its outcome, so the screen reloads and the status line shows
 * that result. The busy flag is shared by loads and actions: refresh, refreshInventory and
 * runFleetAction set it, while decide and the session buttons only check it.
 */
package com.dalberix.mobile.master

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalberix.mobile.R
import com.dalberix.mobile.cloud.AzrealCloudClient
import com.dalberix.mobile.cloud.CloudSession
import com.dalberix.mobile.cloud.FleetClient
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.tools.Diagnostics
import com.dalberix.mobile.voice.AndroidTtsEngine
import com.dalberix.mobile.voice.VoiceEngine
import com.google.android.material.button.MaterialButton
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fleet's home screen for master accounts. Loads the master report plus the
 * tasks, shorts jobs, missions, OpenCode sessions, spending and alerts, and lays
 * them out section by section with inline actions (approve/cancel, session
 * message/interrupt, inventory refresh, mark alerts read).
 */
class FleetActivity : AppCompatActivity() {

    /**
     * Holds every section's views; paint clears it and refills it on each completed load.
     */
    private lateinit var container: LinearLayout
    /**
     * Single status line for progress, errors and the outcome of the last action.
     */
    private lateinit var status: TextView
    private lateinit var btnRefresh: MaterialButton
    /**
     * True while a load or a guarded action is in flight. It is written only on the UI thread
     * (click handlers and runOnUiThread blocks), and a guarded entry point returns early while it
     * is set.
     */
    private var busy = false
    /**
     * Lazy, so the engine is only built the first time "speak summary" is tapped.
     */
    private val tts: VoiceEngine by lazy { AndroidTtsEngine(this) }

    private var lastSummary: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diagnostics.log(this, "fleet onCreate")
        setContentView(R.layout.activity_fleet)
        container = findViewById(R.id.fleet_container)
        status = findViewById(R.id.fleet_status)
        btnRefresh = findViewById(R.id.btn_fleet_refresh)
        btnRefresh.setOnClickListener { refresh() }
        // Initial load; the refresh button reruns this same path.
        refresh()
    }

    /** Reloads every section; [outcome], the result of an action, then takes the status line. */
    private fun refresh(outcome: String? = null) {
        // Drops a load requested while another is running, so at most one load thread paints at a
        // time.
        if (busy) return
        val session = CloudSession(this)
        val me = session.identity
        // A null identity also fails this check, because a null role never equals "master"; the
        // screen then shows the master-required text and loads nothing.
        if (me?.role != "master") {
            status.text = getString(R.string.fleet_master_required)
            return
        }
        // With no token it returns quietly: busy stays false and the status line keeps its
        // previous text.
        val token = session.token ?: return
        busy = true
        btnRefresh.isEnabled = false
        status.text = getString(R.string.fleet_working)
        Thread {
            val client = FleetClient()
            // Language is read once per load, so every section built by this load uses the same
            // language.
            val spanish = isSpanish()
            // Each section is fetched on its own: one unreachable section must not
            // blank the others, and a failure stays "unreachable" instead of being
            // painted as an empty result.
            var report: JSONObject? = null
            var reportError: String? = null
            try {
                report = client.reportStatus(token)
            } catch (e: FleetClient.FleetException) {
                // FleetException carries the HTTP code and server detail, which both end up in the
                // status line when the report fails.
                reportError = "HTTP ${e.code} ${e.detail}"
            } catch (t: Throwable) {
                reportError = t.javaClass.simpleName
            }

            // runCatching turns any failure, including a missing "tasks" key, into null.
            // buildUiState decides how each null reads: tasks become "unreachable", missing shorts
            // fall back to the no-jobs text, and missing sessions show the no-feed message.
            val tasksArr: JSONArray? = runCatching { client.tasks(token).optJSONArray("tasks") }.getOrNull()
            val shortsResp: JSONObject? = runCatching { client.shortsJobs(token) }.getOrNull()
            // REPORT_MISSION_LIMIT is passed as the limit argument, and missionLines also caps its
            // per-mission lines at this value.
            val missionsResp: JSONObject? = runCatching { client.missions(token, REPORT_MISSION_LIMIT) }.getOrNull()
            val opencodeSessions: JSONArray? = runCatching {
                client.opencodeSessions(token).optJSONArray("sessions")
            }.getOrNull()

            // Spending for the current month (yyyy-MM).
            val monthSpend = try {
                val usage = AzrealCloudClient().usage(token)
                // LocalDate.toString is ISO yyyy-MM-dd, so the first seven characters are the year
                // and month. The date comes from the device clock and its default zone.
                val month = LocalDate.now().toString().substring(0, 7)
                MasterReportComposer.spendingLine(usage, month)
            } catch (t: Throwable) {
                "spending: unreachable (${t.javaClass.simpleName})"
            }

            // Only unread notifications are requested. On failure the section shows a single
            // "unreachable" line instead of an empty list.
            val alertLines = try {
                MasterReportComposer.unreadLines(client.notifications(token, unreadOnly = true))
            } catch (t: Throwable) {
                listOf("alerts: unreachable (${t.javaClass.simpleName})")
            }

            // Built on the worker thread because it only reads JSON and string resources; views
            // are touched only later, inside runOnUiThread.
            val uiState = buildUiState(
                spanish, report, reportError, tasksArr, shortsResp,
                monthSpend, alertLines, missionsResp, opencodeSessions,
            )
            // Views may only be changed on the main thread; busy is cleared here before painting,
            // so the next refresh can start.
            runOnUiThread {
                busy = false
                btnRefresh.isEnabled = true
                // The status line follows the report call alone. Other sections can fail while it
                // still says "loaded" (or the outcome of the action that asked for the reload).
                status.text = if (report == null) {
                    // fleet_error_format receives the screen title and the report error text.
                    getString(R.string.fleet_error_format, getString(R.string.fleet_title), reportError ?: "?")
                } else {
                    outcome ?: getString(R.string.fleet_loaded)
                }
                // The token captured at the start of the load is baked into every action button
                // that paint creates.
                paint(token, uiState)
            }
        }.start()
    }

    /** One live session line in the sessions section, with its row actions. */
    data class SessionRow(
        val ref: Int,
        val sessionId: String,
        val title: String,
        val status: String,
        val pendingTodos: Int?,
    )

    /** Render-ready result of one load. */
    data class UiState(
        val systemLines: List<String>,
        val engineeringLine: String,
        val videoLines: List<String>,
        val recentLines: List<String>,
        val approvals: List<Pair<String, String>>,
        val alertsText: List<String>,
        val spendingLine: String,
        // The report's summary_text, read aloud by "speak summary"; null when blank.
        val summaryText: String?,
        val raw: String,
        // Per-mission verification lines.
        val missionsText: List<String>,
        // Live OpenCode sessions with inline row actions.
        val sessionRows: List<SessionRow>,
    )

    /**
     * REPORT_SESSION_ROW_LIMIT caps how many feed entries are scanned. Entries skipped for a blank
     * id are not replaced by later ones.
     */
    private companion object {
        const val REPORT_MISSION_LIMIT = 10
        const val REPORT_SESSION_ROW_LIMIT = 6
    }

    /**
     * Prefix match, so "es" and regional tags such as "es-MX" both count as Spanish. With no
     * selection it falls back to English.
     */
    private fun isSpanish(): Boolean =
        (LanguageRepository.getSelectedOrNull(this) ?: "en").startsWith("es")

    /**
     * Assembles the load results into the render model.
     *
     * Report shapes read here:
     *  - workers.list[]; workers.workers[] only as fallback.
     *  - opencode.opencode_processes / active_sessions / idle_sessions /
     *    live_sessions_total / fetched_at, or a {status:"unavailable"} stub.
     *  - summary_text, shown and spoken as is.
     */
    internal fun buildUiState(
        es: Boolean,
        report: JSONObject?,
        reportError: String?,
        tasks: JSONArray?,
        shorts: JSONObject?,
        spendingLine: String,
        alerts: List<String>,
        missions: JSONObject? = null,
        sessionsFeed: JSONArray? = null,
    ): UiState {
        if (report == null) {
            // Without the report every report-based section carries the same failure.
            val err = "report/status: $reportError"
            // Positional fields: system, engineering, video and recent all get err; approvals are
            // empty; alerts get err; spending is kept; there is no summary; raw is err.
            // sessionsFeed is not read in this branch, so the sessions section shows its no-feed
            // text.
            return UiState(
                listOf(err), err, listOf(err), listOf(err),
                emptyList(), listOf(err), spendingLine, null, err,
                // Missions are fetched separately, so an answered missions call still shows.
                missions?.let { missionLines(es, it) }
                    ?: listOf(if (es) "misiones: no cargadas" else "missions: not loaded"),
                emptyList(),
            )
        }
        // System (workers): "list" first, "workers" as fallback.
        val workers = report.optJSONObject("workers")
        // Each worker becomes one line; the empty and missing cases each add a single explanatory
        // line instead.
        val systemLines = mutableListOf<String>()
        if (workers == null) {
            systemLines.add(if (es) "workers: bloque ausente del servidor." else "workers: block missing.")
        } else {
            // optJSONArray returns an array even when it is empty, so an empty "list" wins and
            // "workers" is consulted only when "list" is absent or not an array.
            val list = workers.optJSONArray("list")
                ?: workers.optJSONArray("workers")
            // Spanish uses inline text here, while English uses the string resource.
            if (list == null || list.length() == 0) {
                systemLines.add(
                    if (es) "Todavía no hay trabajadores inscritos." else
                        getString(R.string.fleet_empty_workers),
                )
            } else {
                for (i in 0 until list.length()) {
                    systemLines.add(MasterReportComposer.workerLine(list.getJSONObject(i)))
                }
            }
        }

        // Engineering: OpenCode inventory line, or the stub's unavailable state.
        val opencode = report.optJSONObject("opencode")
        // A missing block and an explicit "unavailable" stub read the same: every fact is null and
        // the availability flag is false.
        val ocFacts = if (opencode == null || opencode.optString("status") == "unavailable") {
            MasterNarrative.OpenCodeFacts(null, null, null, null, null, false)
        } else {
            // Missing counts reach MasterNarrative as -1 rather than null, and a missing
            // fetched_at arrives as an empty string.
            MasterNarrative.OpenCodeFacts(
                opencode.optInt("opencode_processes", -1),
                opencode.optInt("active_sessions", -1),
                opencode.optInt("idle_sessions", -1),
                opencode.optInt("live_sessions_total", -1),
                opencode.optString("fetched_at"),
                true,
            )
        }
        val engineeringLine = if (es) MasterNarrative.openCodeSummaryEs(ocFacts)
        else MasterNarrative.openCodeSummaryEn(ocFacts)

        // Video: lane states from the report's shorts block plus the jobs list.
        val videoLines = mutableListOf<String>()
        val reportShorts = report.optJSONObject("shorts")
        // Blank or missing lanes get defaults: "?" for render and a fixed "blocked" text for
        // upload.
        val render = reportShorts?.optString("render_lane").orEmpty().ifBlank { "?" }
        val upload = reportShorts?.optString("upload_lane").orEmpty().ifBlank { "blocked (owner Google OAuth pending)" }
        videoLines.add(
            if (es) MasterNarrative.shortsLaneEs(render, upload)
            else MasterNarrative.shortsLaneEn(render, upload),
        )
        // This reads the separate shorts jobs response, not the report's shorts block.
        val jobs = shorts?.optJSONArray("jobs")
        if (jobs == null || jobs.length() == 0) {
            videoLines.add(getString(R.string.fleet_no_jobs))
        } else {
            for (i in 0 until jobs.length()) {
                val job = jobs.getJSONObject(i)
                val stage = job.optString("stage").ifBlank { "queued" }
                val position = job.optInt("position", -1)
                // A position of 3 gives "queue #3". A position of 0 or missing (-1) falls back to
                // the stage, and a blank stage reads "queued".
                val progress = if (position > 0) "queue #$position" else stage
                videoLines.add("${job.optString("title", "(untitled)")} — $progress")
            }
            // The preliminary ETA line is appended only when at least one job was listed.
            videoLines.add(
                if (es) MasterNarrative.PRELIMINARY_ETA_ES
                else MasterNarrative.PRELIMINARY_ETA_EN,
            )
        }

        // Recent tasks, plus the ones awaiting approval for the inline buttons.
        val recentLines = mutableListOf<String>()
        val approvals = mutableListOf<Pair<String, String>>()
        if (tasks == null) {
            recentLines.add("tasks: unreachable")
        } else {
            // Only the first 8 tasks are scanned, so a task awaiting approval beyond the eighth
            // gets no buttons.
            for (i in 0 until minOf(tasks.length(), 8)) {
                val t = tasks.getJSONObject(i)
                val kind = t.optString("kind")
                val state = t.optString("state")
                if (state == "awaiting_approval") {
                    // Each pair is (task_id, kind); paint turns each pair into one approve/reject
                    // row.
                    approvals.add(t.optString("task_id") to kind)
                }
                recentLines.add(
                    if (es) MasterNarrative.taskNarrativeEs(kind, state)
                    else MasterNarrative.taskNarrativeEn(kind, state),
                )
            }
            // Runs after the loop, so an empty list gets exactly one "no tasks" line.
            if (tasks.length() == 0) recentLines.add(getString(R.string.fleet_no_tasks))
        }

        // The raw view shows at most 1600 characters of the compact report JSON.
        val rawPreview = report.toString().take(1600)
        // A blank summary becomes null, which makes the speak button show a toast instead of
        // speaking.
        val summary = report.optString("summary_text").takeIf { it.isNotBlank() }

        // A missing missions response is shown as unreachable, never as a count.
        val missionLines: List<String> = missions?.let { missionLines(es, it) }
            ?: listOf(
                if (es) "misiones: inalcanzable — nada afirmo de resultados no vistos."
                else "missions: unreachable — nothing counted that I cannot see.",
            )

        // The sessions feed is a separate response from the report's opencode block above, so rows
        // can appear while the inventory line says unavailable, and the reverse.
        val sessionRows: List<SessionRow> = sessionRows(sessionsFeed, es)

        return UiState(
            systemLines, engineeringLine, videoLines, recentLines,
            approvals, alerts, spendingLine, summary, rawPreview, missionLines,
            sessionRows,
        )
    }

    // At most REPORT_SESSION_ROW_LIMIT rows; entries without a session id are skipped.
    private fun sessionRows(feed: JSONArray?, spanish: Boolean): List<SessionRow> {
        // No feed means no rows; paint then shows the no-feed explanation.
        val arr = feed ?: return emptyList()
        val out = mutableListOf<SessionRow>()
        for (i in 0 until minOf(arr.length(), REPORT_SESSION_ROW_LIMIT)) {
            val session = arr.getJSONObject(i)
            val id = session.optString("session_id")
            if (id.isBlank()) continue
            // The title falls back to the slug and then "(untitled)". The status falls back to
            // state and then "?".
            val title = session.optString("title").ifBlank { session.optString("slug") }
                .ifBlank { "(untitled)" }
            val status = session.optString("status").ifBlank { session.optString("state") }
                .ifBlank { "?" }
            val pending = session.optJSONObject("todo")?.optInt("pending")
            // ref is the feed position plus one, so skipped entries leave gaps: if the first entry
            // has no id, the first row shown is #2.
            out.add(SessionRow(i + 1, id, title, status, pending))
        }
        return out
    }

    /**
     * Mission digest: a count line per verification_state, then one line for each
     * of the first REPORT_MISSION_LIMIT missions.
     */
    private fun missionLines(spanish: Boolean, missions: JSONObject): List<String> {
        // A response without a "missions" array gives no lines, and paint then shows the no-tasks
        // text for this section.
        val arr = missions.optJSONArray("missions") ?: return emptyList()
        val counts = LinkedHashMap<String, Int>()
        // Counts cover every mission, not just the first REPORT_MISSION_LIMIT. LinkedHashMap keeps
        // first-seen order, so states verified, verified and blank give {verified=2, unknown=1}.
        for (i in 0 until arr.length()) {
            val vs = arr.getJSONObject(i).optString("verification_state").ifBlank { "unknown" }
            counts[vs] = (counts[vs] ?: 0) + 1
        }
        val lines = mutableListOf(
            if (spanish) MasterSummarizer.missionCountLineEs(counts, arr.length())
            else MasterSummarizer.missionCountLineEn(counts, arr.length()),
        )
        // Per-mission lines receive the raw verification_state, which may be blank, unlike the
        // counts above that map blank to "unknown".
        for (i in 0 until minOf(arr.length(), REPORT_MISSION_LIMIT)) {
            val m = arr.getJSONObject(i)
            lines.add(
                if (spanish) MasterSummarizer.missionLineEs(
                    i + 1,
                    m.optString("kind"),
                    m.optString("verification_state"),
                    m.optString("summary").takeIf { it.isNotBlank() },
                    m.optString("mission_id").ifBlank { "?" },
                )
                else MasterSummarizer.missionLineEn(
                    i + 1,
                    m.optString("kind"),
                    m.optString("verification_state"),
                    m.optString("summary").takeIf { it.isNotBlank() },
                    m.optString("mission_id").ifBlank { "?" },
                ),
            )
        }
        return lines
    }

    private fun paint(token: String, s: UiState) {
        // Each paint rebuilds every section from scratch in a fixed order; nothing from the
        // previous load is kept.
        container.removeAllViews()
        container.addView(title(getString(R.string.fleet_section_system)))
        val speakBtn = MaterialButton(this).apply {
            text = getString(R.string.fleet_speak_summary)
            setOnClickListener {
                val summary = s.summaryText
                if (summary.isNullOrBlank()) {
                    Toast.makeText(this@FleetActivity, getString(R.string.fleet_no_summary), Toast.LENGTH_SHORT).show()
                } else {
                    // The language is read at tap time, so changing it after a load changes the
                    // voice but not the summary text. A failed speak is only logged.
                    val lang = LanguageRepository.getSelectedOrNull(this@FleetActivity) ?: "en"
                    tts.speak(lang, summary) { ok ->
                        if (!ok) Diagnostics.log(this@FleetActivity, "fleet tts speak failed")
                    }
                }
            }
        }
        container.addView(speakBtn)
        container.addView(body(s.systemLines.joinToString("\n")))
        container.addView(title(getString(R.string.fleet_section_engineering)))
        container.addView(body(s.engineeringLine))
        // Refreshes the OpenCode inventory; the status line carries the outcome.
        val opencodeBtn = MaterialButton(this).apply {
            text = getString(R.string.fleet_opencode_refresh)
            // The status line reports the outcome, and refreshInventory then triggers a full
            // reload.
            setOnClickListener { refreshInventory(token) }
        }
        container.addView(opencodeBtn)

        // Read again at paint time; it only picks the sessions fallback message.
        val es = isSpanish()
        // Live sessions, each with "message" and "interrupt" actions.
        container.addView(title(getString(R.string.fleet_section_sessions)))
        if (s.sessionRows.isEmpty()) {
            container.addView(
                body(
                    if (es) "Sin feed de sesiones visible ahora — no afirmo sesiones que no puedo ver. Usa \"OpenCode: refrescar inventario\" si es la primera vez."
                    else "No sessions feed visible right now — I claim nothing about sessions I cannot see. Use \"OpenCode: refresh inventory\" if this is the first run.",
                ),
            )
        } else {
            for (row in s.sessionRows) {
                val todos = row.pendingTodos?.let { " · pending todos: $it" }.orEmpty()
                container.addView(body("#${row.ref} ${row.title} — ${row.status}$todos"))
                val actions = LinearLayout(this)
                actions.orientation = LinearLayout.HORIZONTAL
                val messageBtn = MaterialButton(this).apply {
                    text = getString(R.string.fleet_session_btn_message)
                    // busy is checked at tap time so no dialog opens during a load; runFleetAction
                    // checks it again when the dialog is confirmed.
                    setOnClickListener { if (!busy) sendInstructionDialog(token, row) }
                }
                val interruptBtn = MaterialButton(this).apply {
                    text = getString(R.string.fleet_session_btn_interrupt)
                    setOnClickListener { if (!busy) confirmInterrupt(token, row) }
                }
                actions.addView(messageBtn)
                actions.addView(interruptBtn)
                container.addView(actions)
            }
        }

        container.addView(title(getString(R.string.fleet_section_video)))
        container.addView(body(s.videoLines.joinToString("\n")))
        container.addView(title(getString(R.string.fleet_section_recent)))
        container.addView(body(s.recentLines.joinToString("\n")))
        // Approval rows are placed directly under the recent-task lines, one per task awaiting
        // approval.
        for ((taskId, kind) in s.approvals) {
            container.addView(approvalRow(token, taskId, kind))
        }
        // Mission results with their verification_state.
        container.addView(title(getString(R.string.fleet_section_results)))
        // A blank mission digest falls back to the no-tasks string.
        container.addView(
            body(s.missionsText.joinToString("\n").ifBlank { getString(R.string.fleet_no_tasks) }),
        )
        container.addView(title(getString(R.string.fleet_notifications_header)))
        container.addView(body(s.alertsText.joinToString("\n").ifBlank { getString(R.string.fleet_no_alerts) }))
        val clearBtn = MaterialButton(this).apply {
            text = getString(R.string.fleet_mark_read)
            // Marks every notification read, not only the ones listed.
            setOnClickListener { markAllRead(token) }
        }
        container.addView(clearBtn)
        container.addView(title(getString(R.string.fleet_spending)))
        container.addView(body(s.spendingLine))

        // Raw report stays collapsed; the same button shows and hides it.
        val rawBtn = MaterialButton(this)
        rawBtn.text = getString(R.string.fleet_raw_show)
        val rawView = TextView(this).apply {
            text = s.raw
            textSize = 11f
            visibility = View.GONE
        }
        rawBtn.setOnClickListener {
            // Visibility is the only toggle state: each tap flips it and swaps the button label to
            // match.
            val showing = rawView.visibility != View.VISIBLE
            rawView.visibility = if (showing) View.VISIBLE else View.GONE
            rawBtn.text = getString(if (showing) R.string.fleet_raw_hide else R.string.fleet_raw_show)
        }
        container.addView(rawBtn)
        container.addView(rawView)
    }

    /** Starts an OpenCode inventory refresh, waits for it to settle, then reloads. */
    private fun refreshInventory(token: String) {
        // The refresh button stays enabled here, but refresh returns early while busy is set.
        if (busy) return
        busy = true
        status.text = getString(R.string.fleet_opencode_loading)
        Thread {
            val result = try {
                val client = FleetClient()
                // A blank task_id still runs all 20 polls with no detail call, so the wait ends as
                // "still running" after about 60 seconds.
                val taskId = client.opencodeInventoryRefresh(token).optString("task_id")
                // Up to 20 polls, 3 s apart, until the task reaches a final state.
                var settled = ""
                // 20 polls 3 seconds apart wait up to about 60 seconds; each sleep comes before
                // its poll, so even a fast task takes at least 3 seconds.
                for (attempt in 0 until 20) {
                    Thread.sleep(3_000)
                    val det = if (taskId.isNotBlank()) client.taskDetail(token, taskId) else null
                    val s = det?.optString("state") ?: ""
                    // Only these three states end the wait; any other state, or a missing one,
                    // keeps polling.
                    if (s == "done" || s == "failed" || s == "canceled") {
                        settled = s
                        break
                    }
                }
                if (settled == "done") {
                    val sessions = client.opencodeSessions(token)
                    // Counts missing from the sessions response show as -1.
                    val total = sessions.optInt("live_sessions_total", -1)
                    val active = sessions.optInt("active_sessions", -1)
                    val idle = sessions.optInt("idle_sessions", -1)
                    if (isSpanish()) "$total sesiones (activas $active / inactivas $idle)"
                    else "$total sessions (active $active / idle $idle)"
                } else if (settled.isEmpty()) {
                    "inventory harvest still running — try again in a minute"
                } else {
                    "inventory refresh ended: $settled"
                }
            } catch (e: FleetClient.FleetException) {
                // HTTP failures use the resource text with the status code; other errors show only
                // the exception class.
                getString(R.string.fleet_opencode_failed, e.code)
            } catch (t: Throwable) {
                "inventory refresh error: ${t.javaClass.simpleName}"
            }
            runOnUiThread {
                busy = false
                status.text = result
                // refresh sets the status to "working" and then shows this result again once the
                // report loads; a failed report replaces it with the error instead.
                refresh(result)
            }
        }.start()
    }

    /**
     * Runs a session action off the UI thread. The action returns its status line;
     * failures are turned into a status line here, then the screen reloads.
     */
    private fun runFleetAction(action: () -> String) {
        // A second action while anything is busy is dropped with no feedback.
        if (busy) return
        busy = true
        btnRefresh.isEnabled = false
        status.text = getString(R.string.fleet_working)
        Thread {
            val result = try {
                action()
            } catch (e: FleetClient.FleetException) {
                // Arguments are detail then code, the reverse of the order refresh uses for this
                // same format.
                getString(R.string.fleet_error_format, e.detail, e.code.toString())
            } catch (t: Throwable) {
                "${t.javaClass.simpleName}: ${t.message ?: "no detail"}"
            }
            runOnUiThread {
                busy = false
                btnRefresh.isEnabled = true
                status.text = result
                Diagnostics.log(this, "fleet action -> $result")
                // The action's string becomes refresh's outcome, so it stays on the status line
                // after the reload, unless the report call fails.
                refresh(result)
            }
        }.start()
    }

    /** Remembers the id of the latest dispatched task. */
    private fun persistLastTask(taskId: String) {
        // Private prefs file and a single key, so each dispatched task overwrites the previous id.
        // apply() writes in the background.
        getSharedPreferences("dalberix_prefs", Context.MODE_PRIVATE).edit()
            .putString("master_last_task_id", taskId).apply()
    }

    // Sends an instruction (4+ characters) to the live session as a new task.
    private fun sendInstructionDialog(token: String, row: SessionRow) {
        // Plain text field; the dialog title carries the row reference and title.
        val input = EditText(this).apply {
            hint = getString(R.string.fleet_session_message_hint)
        }
        AlertDialog.Builder(this)
            .setTitle("#${row.ref} ${row.title}")
            .setView(input)
            .setPositiveButton(R.string.fleet_session_dialog_confirm) { _, _ ->
                val instruction = input.text.toString().trim()
                // The length is measured after trim, so "  ok " becomes "ok" (2 characters) and is
                // rejected. The dialog still closes, and only the status line explains why.
                if (instruction.length < 4) {
                    status.text = if (isSpanish()) "La instrucción necesita 4 caracteres o más — nada se envió."
                    else "The instruction needs 4+ characters — nothing was sent."
                    return@setPositiveButton
                }
                runFleetAction {
                    val resp = FleetClient().opencodeRun(
                        token,
                        prompt = instruction,
                        sessionId = row.sessionId,
                        clientRequestId = "apk|${UUID.randomUUID()}",
                    )
                    val taskId = resp.optString("task_id")
                    // With no task id nothing is persisted, and this text becomes the status line.
                    if (taskId.isBlank()) {
                        return@runFleetAction if (isSpanish())
                            "El coordinador no devolvió una tarea real — no pretendo despacho."
                        else "the coordinator did not return a real task id — I will not pretend it dispatched."
                    }
                    persistLastTask(taskId)
                    // A blank repo is passed as null.
                    if (isSpanish()) MasterSummarizer.runDispatchedEs(taskId, row.sessionId, resp.optString("repo").takeIf { it.isNotBlank() })
                    else MasterSummarizer.runDispatchedEn(taskId, row.sessionId, resp.optString("repo").takeIf { it.isNotBlank() })
                }
            }
            .setNegativeButton(R.string.fleet_session_dialog_cancel, null)
            .show()
    }

    // Interrupts the session after a confirmation dialog; the status line is built
    // from the response's status, error and state.
    private fun confirmInterrupt(token: String, row: SessionRow) {
        // The interrupt only runs after this confirmation; cancel does nothing.
        AlertDialog.Builder(this)
            .setTitle(R.string.fleet_session_interrupt_title)
            .setMessage(R.string.fleet_session_interrupt_body)
            .setPositiveButton(R.string.fleet_session_btn_interrupt) { _, _ ->
                runFleetAction {
                    val resp = FleetClient().opencodeInterrupt(
                        token,
                        row.sessionId,
                        "apk|${UUID.randomUUID()}",
                    )
                    // A task id is optional here; when one is present it is persisted and appended
                    // to the outcome.
                    val taskId = resp.optString("task_id").takeIf { it.isNotBlank() }
                    taskId?.let { persistLastTask(it) }
                    val status = resp.optString("status").takeIf { it.isNotBlank() }
                    // Blank status and error are passed as null, and a blank state as "unknown".
                    val out = if (isSpanish()) MasterSummarizer.interruptOutcomeEs(
                        status, resp.optString("error").takeIf { it.isNotBlank() },
                        resp.optString("state").takeIf { it.isNotBlank() } ?: "unknown",
                    ) else MasterSummarizer.interruptOutcomeEn(
                        status, resp.optString("error").takeIf { it.isNotBlank() },
                        resp.optString("state").takeIf { it.isNotBlank() } ?: "unknown",
                    )
                    // With a task id the outcome ends with " (task <id>)"; otherwise it is the
                    // summarizer text alone.
                    taskId?.let { "$out (task $it)" } ?: out
                }
            }
            .setNegativeButton(R.string.fleet_session_dialog_cancel, null)
            .show()
    }

    /**
     * A vertical row with a label line, then a horizontal approve/reject pair for this task.
     */
    private fun approvalRow(token: String, taskId: String, kind: String): View {
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        row.addView(TextView(this).apply {
            text = "• $kind  [task $taskId]"
            textSize = 15f
        })
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val approve = MaterialButton(this).apply { text = getString(R.string.fleet_approve) }
        val reject = MaterialButton(this).apply { text = getString(R.string.fleet_reject) }
        approve.setOnClickListener { decide(token, taskId, true) }
        // Reject calls cancelTask rather than approveTask with false.
        reject.setOnClickListener { decide(token, taskId, false) }
        actions.addView(approve)
        actions.addView(reject)
        row.addView(actions)
        return row
    }

    private fun decide(token: String, taskId: String, approve: Boolean) {
        // Only checks busy: it does not set it or disable the refresh button, so another action
        // can start while this call runs.
        if (busy) return
        Thread {
            val result = try {
                val client = FleetClient()
                if (approve) client.approveTask(token, taskId, true)
                else client.cancelTask(token, taskId)
                getString(if (approve) R.string.fleet_approved else R.string.fleet_cancelled)
            } catch (e: FleetClient.FleetException) {
                getString(R.string.fleet_error_format, e.detail, e.code.toString())
            } catch (t: Throwable) {
                // Non-HTTP failures pass the exception class as detail and "-1" as the code.
                getString(R.string.fleet_error_format, t.javaClass.simpleName, "-1")
            }
            runOnUiThread {
                Diagnostics.log(this, "fleet decide $taskId approve=$approve -> $result")
                status.text = result
                refresh(result)
            }
        }.start()
    }

    private fun markAllRead(token: String) {
        // No busy check. The refresh that follows is skipped if a load is already running, but the
        // status line still shows this result.
        Thread {
            val result = try {
                FleetClient().markNotificationsRead(token, all = true)
                getString(R.string.fleet_alerts_cleared)
            } catch (e: FleetClient.FleetException) {
                getString(R.string.fleet_error_format, e.detail, e.code.toString())
            } catch (t: Throwable) {
                getString(R.string.fleet_error_format, t.javaClass.simpleName, "-1")
            }
            runOnUiThread {
                status.text = result
                refresh(result)
            }
        }.start()
    }

    private fun title(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 18f
        typeface = Typeface.DEFAULT_BOLD
        // 18 dp above and 6 dp below each section title separate the sections.
        setPadding(0, dp(18), 0, dp(6))
    }

    private fun body(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
    }

    /**
     * Truncates toward zero: 18 at density 2.75 is 49.5, which gives 49 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
