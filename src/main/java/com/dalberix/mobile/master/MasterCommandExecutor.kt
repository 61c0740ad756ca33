/*
 * Turns each recognized master command kind into one result string, in English or Spanish
 * depending on isSpanish. execute first checks for a session token and whether the signed-in
 * identity is the master. It then builds fleet and cloud clients and dispatches on the command
 * kind, either to inline read calls or to private helpers. Commands aimed at a session first map a
 * 1-based spoken number to a session_id through resolveSessionId, and only then call the fleet.
 * Accepted tasks are stored in private shared preferences under PREF_LAST_TASK, which the
 * THAT_TASK follow-up reads back later.
 */
package com.dalberix.mobile.master

import android.content.Context
import android.content.SharedPreferences
import com.dalberix.mobile.cloud.AzrealCloudClient
import com.dalberix.mobile.cloud.CloudSession
import com.dalberix.mobile.cloud.FleetClient
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.UUID

/**
 * Executes parsed master commands against the coordinator and returns a
 * human-readable result for each one.
 */
class MasterCommandExecutor(
    private val session: CloudSession,
    private val isSpanish: Boolean = false,
) {
    companion object {
        /**
         * dispatchReport creates tasks of this kind, and developmentSummary filters finished tasks
         * by it, so changing the value affects both.
         */
        const val KIND_WHITELISTED_REPORT = "system.report"

        /** Upper bound on a spoken OpenCode instruction. */
        const val MAX_INSTRUCTION_LENGTH = 2000
        /**
         * Preference key written by persistTaskId and read by taskFollowUp; both must use the same
         * key for follow-ups to find the last task.
         */
        const val PREF_LAST_TASK = "master_last_task_id"
    }

    /**
     * @param ref 1-based session reference, resolved against the live
     *            session feed before any instruction is sent.
     * @param remainder The raw text after the command verb; it is cleaned
     *            by [MasterSummarizer] before use.
     *
     * Returns a human-readable result string.
     */
    fun execute(
        context: Context,
        kind: MasterCommandRegistry.CommandKind,
        ref: Int? = null,
        remainder: String = "",
    ): String {
        // Without a token no client is built and no call is made; this early return happens before
        // the try, so it is the only output for a signed-out session.
        val token = session.token ?: return "cloud key missing --- connect your account first (My account)."
        // A missing identity, or any role other than exactly "master", counts as non-master;
        // master-only helpers refuse on that basis before any network call.
        val isMaster = session.identity?.role == "master"
        val fleet = FleetClient()
        val cloud = AzrealCloudClient()

        // Every branch runs inside this one try. A FleetException that no helper handles is
        // reported with its HTTP code and a role hint, and any other throwable becomes a generic
        // line naming only the exception class.
        return try {
            when (kind) {
                MasterCommandRegistry.CommandKind.NETWORK_SUMMARY -> {
                    // runCatching swallows a failing report call so the fallback below can still
                    // run; only a non-blank summary_text is returned as it is.
                    val report = runCatching { fleet.reportStatus(token) }.getOrNull()
                    val summary = report?.optString("summary_text").orEmpty()
                    if (summary.isNotBlank()) summary
                    else {
                        // Fall back to composed read calls if the report is unavailable.
                        val parts = mutableListOf<String>()
                        // The fallback always includes the health line and adds worker counts only
                        // for the master; a failure in these calls is not caught here and reaches
                        // the outer catch.
                        parts += MasterReportComposer.healthLine(cloud.healthz())
                        if (isMaster) {
                            val workers = fleet.workers(token).optJSONArray("workers")
                                ?: JSONArray()
                            val facts = splitStaleness(workers)
                            parts += if (isSpanish)
                                MasterSummarizer.workerSummaryEs(facts)
                            else
                                MasterSummarizer.workerSummaryEn(facts)
                        }
                        parts.joinToString("\n")
                    }
                }

                MasterCommandRegistry.CommandKind.WORKERS_STATUS -> {
                    // Infrastructure/bridge nodes only — individual coding
                    // sessions are never merged into this number.
                    val workers = fleet.workers(token)
                        .optJSONArray("workers") ?: JSONArray()
                    // Example: three workers, one seen recently and two that never reported, give
                    // connected 1 and stale 2 before the language-specific wording.
                    val facts = splitStaleness(workers)
                    val summary = if (isSpanish)
                        MasterSummarizer.workerSummaryEs(facts)
                    else
                        MasterSummarizer.workerSummaryEn(facts)
                    // The fixed note follows a newline in both languages, stating that the worker
                    // count excludes individual coding sessions.
                    summary + "\n" + if (isSpanish)
                        "(Trabajadores de infraestructura --- las sesiones de OpenCode se reportan aparte.)"
                    else
                        "(Infrastructure/bridge workers --- individual coding sessions report separately.)"
                }

                MasterCommandRegistry.CommandKind.OPENCODE_SESSIONS -> {
                    // Only the opencode segment of the status report is used; a failed call or a
                    // missing segment leaves seg null.
                    val seg = runCatching { fleet.reportStatus(token) }.getOrNull()
                        ?.optJSONObject("opencode")
                    // When the segment is present and not "unavailable", missing numeric fields
                    // default to -1. A null segment or status "unavailable" instead gives all
                    // nulls and a false flag.
                    val facts = if (seg != null &&
                        seg.optString("status") != "unavailable"
                    ) MasterNarrative.OpenCodeFacts(
                        seg.optInt("opencode_processes", -1),
                        seg.optInt("active_sessions", -1),
                        seg.optInt("idle_sessions", -1),
                        seg.optInt("live_sessions_total", -1),
                        seg.optString("fetched_at"),
                        true,
                    ) else MasterNarrative.OpenCodeFacts(
                        null, null, null, null, null, false,
                    )
                    if (isSpanish) MasterNarrative.openCodeSummaryEs(facts)
                    else MasterNarrative.openCodeSummaryEn(facts)
                }

                MasterCommandRegistry.CommandKind.OPENCODE_INSTRUCT ->
                    instructSession(context, fleet, token, isMaster, ref, remainder)

                MasterCommandRegistry.CommandKind.OPENCODE_INTERRUPT ->
                    interruptSession(context, fleet, token, isMaster, ref)

                MasterCommandRegistry.CommandKind.TASKS_LIST -> {
                    val tasks = fleet.tasks(token).optJSONArray("tasks") ?: JSONArray()
                    val summary = MasterReportComposer.taskCounts(tasks)
                    // taskCounts yields a map; an empty map gives a fixed line, otherwise one
                    // "key: value" line per entry in the map's iteration order.
                    if (summary.isEmpty()) "tasks: none"
                    else summary.entries.joinToString("\n") { "${it.key}: ${it.value}" }
                }

                MasterCommandRegistry.CommandKind.PENDING_APPROVALS -> {
                    val tasks = fleet.tasks(token).optJSONArray("tasks") ?: JSONArray()
                    val waiting = outstandingApprovals(tasks)
                    if (waiting.isEmpty()) "approvals: none waiting"
                    else waiting.joinToString("\n")
                }

                MasterCommandRegistry.CommandKind.THAT_TASK -> taskFollowUp(context, fleet, token)

                MasterCommandRegistry.CommandKind.ROUTER_STATUS -> {
                    val status = fleet.routerStatus(token)
                    val local = status.optString("local_model")
                    // Missing numeric fields read as 0.0 and a missing local_model as an empty
                    // string, so the line is always built, e.g. paid_cloud=$0.0 when nothing was
                    // spent.
                    val paidUsd = status.optDouble("hf_paid_usd_total", 0.0)
                    val avoidedUsd = status.optDouble("estimated_avoided_usd", 0.0)
                    "router: local_model=$local -- paid_cloud=\$$paidUsd -- avoided_est=\$$avoidedUsd"
                }

                MasterCommandRegistry.CommandKind.DISPATCH_REPORT -> dispatchReport(context, isMaster)

                MasterCommandRegistry.CommandKind.UNREAD_NOTIFICATIONS -> {
                    // unreadOnly asks the fleet to filter; the composer turns the response into
                    // lines, and an empty list gives a fixed message.
                    val notes = fleet.notifications(token, unreadOnly = true)
                    val unread = MasterReportComposer.unreadLines(notes)
                    if (unread.isEmpty()) "notifications: none unread"
                    else unread.joinToString("\n")
                }

                MasterCommandRegistry.CommandKind.SPENDING_REPORT -> {
                    val usage = cloud.usage(token)
                    // The month key is the first seven characters of the ISO local date, that is
                    // the year and month joined by a hyphen, taken from the device clock.
                    MasterReportComposer.spendingLine(
                        usage,
                        LocalDate.now().toString().substring(0, 7),
                    )
                }

                MasterCommandRegistry.CommandKind.MISSIONS_LIST -> missionSummary(fleet, token, isMaster)

                MasterCommandRegistry.CommandKind.DEVELOPMENT_REPORT -> developmentSummary(fleet, token)

                MasterCommandRegistry.CommandKind.SHORTS_PRODUCE ->
                    produceShorts(context, fleet, token, isMaster, remainder)
            }
        } catch (e: FleetClient.FleetException) {
            "fleet call failed: HTTP ${e.code} ${e.detail} (${roleHint(isMaster)})"
        } catch (t: Throwable) {
            "fleet unreachable right now (${t.javaClass.simpleName})"
        }
    }

    /**
     * Outcome of mapping a spoken session number to the live session_id
     * behind it in the session feed.
     */
    private sealed class SessionResolution {
        /**
         * Found carries both the resolved id and the full feed row it came from.
         */
        data class Found(val sessionId: String, val row: JSONObject) : SessionResolution()
        object NoRef : SessionResolution()
        /**
         * OutOfRange carries the feed size, so replies can state how many rows exist.
         */
        data class OutOfRange(val total: Int) : SessionResolution()
        /**
         * Unavailable covers three cases alike: a failed feed call, a missing sessions array and a
         * row with a blank session_id.
         */
        object Unavailable : SessionResolution()
    }

    /**
     * The feed is read fresh on each call, so a spoken number refers to the row order the fleet
     * returns at that moment.
     */
    private fun resolveSessionId(
        fleet: FleetClient,
        token: String,
        ref: Int?,
    ): SessionResolution {
        // A null ref returns before any network call.
        if (ref == null) return SessionResolution.NoRef
        val data = runCatching { fleet.opencodeSessions(token) }.getOrNull()
            ?: return SessionResolution.Unavailable
        val sessions = data.optJSONArray("sessions")
            ?: return SessionResolution.Unavailable
        // The ref is 1-based: with 3 sessions, refs 1 through 3 map to indices 0 through 2, while
        // 0 or 4 give OutOfRange(3).
        if (ref !in 1..sessions.length()) {
            return SessionResolution.OutOfRange(sessions.length())
        }
        val row = sessions.getJSONObject(ref - 1)
        // ifBlank turns an empty or missing session_id into null, which the elvis maps to
        // Unavailable instead of sending a blank id.
        val sid = row.optString("session_id").ifBlank { null }
            ?: return SessionResolution.Unavailable
        return SessionResolution.Found(sid, row)
    }

    /**
     * Sends a cleaned spoken instruction to a live session. Refusals from
     * the fleet come back as a spoken reason.
     */
    private fun instructSession(
        context: Context,
        fleet: FleetClient,
        token: String,
        isMaster: Boolean,
        ref: Int?,
        remainder: String,
    ): String {
        // Checks run in order: role first, then the instruction text, then the session feed. A
        // non-master or a too-short instruction never touches the network.
        if (!isMaster) return roleHint(false)
        val instruction = MasterSummarizer.cleanInstruction(remainder, ref)
        // Cleaned instructions of 3 characters or fewer, or longer than 2000, get an example
        // prompt instead; e.g. "run" (3 characters) is rejected.
        if (instruction.length < 4 || instruction.length > MAX_INSTRUCTION_LENGTH) {
            return if (isSpanish)
                "¿Qué debe hacer la sesión? Dime la instrucción, por ejemplo: " +
                    "\"manda a la sesion 3 a ejecutar los tests\"."
            else
                "Give me the instruction itself, for example: " +
                    "\"message session 3 to run the tests\"."
        }
        // Every resolution other than Found returns its own message from inside the when, so
        // sessionId is only ever a resolved id.
        val sessionId = when (val resolved = resolveSessionId(fleet, token, ref)) {
            is SessionResolution.Found -> resolved.sessionId
            is SessionResolution.OutOfRange -> return if (isSpanish)
                "Ese número de sesión no existe; el feed visible tiene ${resolved.total} filas."
            else
                "No session number $ref in the visible feed (${resolved.total} rows)."
            SessionResolution.NoRef -> return if (isSpanish)
                "¿Qué número de sesión? Los números aparecen en la lista de sesiones " +
                    "del Centro de mando."
            else
                "Which session? Session numbers appear in the Command Center's " +
                    "Sessions section — or use \"message session 2: ...\"."
            SessionResolution.Unavailable -> return if (isSpanish)
                "No pude leer el feed de sesiones ahora mismo — nada pretendo despachar a ciegas."
            else
                "Cannot read the sessions feed right now — I refuse to blind-dispatch."
        }
        // FleetException is handled here instead of in execute, so 403 and 503 get specific
        // reasons; other codes return the raw HTTP text without a role hint.
        val resp = try {
            fleet.opencodeRun(
                token = token,
                prompt = instruction,
                sessionId = sessionId,
                // Fresh request id per attempt.
                clientRequestId = "apk|${UUID.randomUUID()}",
            )
        } catch (e: FleetClient.FleetException) {
            return when (e.code) {
                403 -> if (isSpanish) "Ese repositorio no está autorizado en el servidor."
                else "That repo is not authorized on the server."
                503 -> if (isSpanish)
                    "Ninguna computadora conectada puede ejecutar OpenCode en este momento."
                else
                    "No computer connected that can run OpenCode right now."
                else -> "fleet call failed: HTTP ${e.code} ${e.detail}"
            }
        }
        // A missing task_id counts as no dispatch: nothing is persisted and the reply says so.
        val taskId = resp.optString("task_id")
        if (taskId.isBlank()) {
            return if (isSpanish)
                "El coordinador no devolvió una tarea real — no pretendo despacho."
            else
                "the coordinator did not return a real task id — I will not pretend it dispatched."
        }
        // Persisting before building the reply makes this run the target of the next THAT_TASK
        // query.
        persistTaskId(context, taskId)
        // The repo shown is the response's repo if non-blank, otherwise the label from repoNameOf;
        // the session_id in the reply is the one the response echoes.
        val repo = resp.optString("repo").ifBlank { null } ?: repoNameOf(sessionId)
        return if (isSpanish) MasterSummarizer.runDispatchedEs(
            taskId, resp.optString("session_id"), repo,
        ) else MasterSummarizer.runDispatchedEn(
            taskId, resp.optString("session_id"), repo,
        )
    }

    /**
     * Interrupt a running OpenCode session; on acceptance the task is
     * remembered for "what happened to that task" follow-ups.
     */
    private fun interruptSession(
        context: Context,
        fleet: FleetClient,
        token: String,
        isMaster: Boolean,
        ref: Int?,
    ): String {
        // Same order as instructSession, without an instruction check: role, then resolution, then
        // the interrupt call.
        if (!isMaster) return roleHint(false)
        val sessionId = when (val resolved = resolveSessionId(fleet, token, ref)) {
            is SessionResolution.Found -> resolved.sessionId
            is SessionResolution.OutOfRange -> return if (isSpanish)
                "Ese número de sesión no existe; el feed visible tiene ${resolved.total} filas."
            else
                "No session number $ref in the visible feed (${resolved.total} rows)."
            SessionResolution.NoRef -> return if (isSpanish)
                "¿Qué número de sesión debo interrumpir? (ejemplo: \"interrumpe la sesion 2\")."
            else
                "Which session should I interrupt? (e.g. \"interrupt session 2\")."
            SessionResolution.Unavailable -> return if (isSpanish)
                "No pude leer el feed de sesiones — no intento interrumpir a ciegas."
            else
                "Cannot read the sessions feed — I refuse to interrupt blind."
        }
        val resp = try {
            fleet.opencodeInterrupt(
                token = token,
                sessionId = sessionId,
                // Fresh request id per attempt.
                clientRequestId = "apk|${UUID.randomUUID()}",
            )
        } catch (e: FleetClient.FleetException) {
            // Only 503 gets a specific message; other HTTP errors return the raw code and detail.
            return if (e.code == 503) {
                if (isSpanish) "Ninguna computadora conectada puede interrumpir ejecuciones ahora."
                else "No connected computer can interrupt runs right now."
            } else "fleet call failed: HTTP ${e.code} ${e.detail}"
        }
        // The task id is stored whenever the response carries one, whatever the reported status or
        // error.
        val taskId = resp.optString("task_id").ifBlank { null }
        if (taskId != null) persistTaskId(context, taskId)
        val status = resp.optString("status").ifBlank { null }
        val error = resp.optString("error").ifBlank { null }
        // status and error stay null when blank, while the final state defaults to "unknown", so
        // the outcome text always has a state.
        val finalState = resp.optString("state").ifBlank { "unknown" }
        return if (isSpanish)
            MasterSummarizer.interruptOutcomeEs(status, error, finalState)
        else
            MasterSummarizer.interruptOutcomeEn(status, error, finalState)
    }

    /**
     * Seeds the topic the owner named and asks the shorts pipeline for one
     * production pass. The topic is remembered either way; the task id only
     * when the fleet returned one.
     */
    private fun produceShorts(
        context: Context,
        fleet: FleetClient,
        token: String,
        isMaster: Boolean,
        remainder: String,
    ): String {
        if (!isMaster) return roleHint(false)
        // Topics shorter than 3 characters after cleaning get an example prompt instead of a fleet
        // call.
        val topic = MasterSummarizer.cleanShortsTopic(remainder)
        if (topic.length < 3) {
            return if (isSpanish)
                "¿Sobre qué tema? Por ejemplo: \"crea un short sobre la PlayStation 2\"."
            else
                "About which topic? For example: \"create a short about the PlayStation 2\"."
        }
        // Seeding and producing share one try, so a 403 from either call gives the master-action
        // message; the try's value is the produce response only.
        val resp = try {
            fleet.seedShortsTopics(token, listOf(topic), source = "apk_command")
            fleet.produceShorts(token, maxPerPass = 1)
        } catch (e: FleetClient.FleetException) {
            return if (e.code == 403) {
                if (isSpanish) "La creación de videos es acción del master — entra como el dueño."
                else "Creating videos is a master action — sign in as the owner."
            } else "fleet call failed: HTTP ${e.code} ${e.detail}"
        }
        val jobs = resp.optJSONArray("jobs") ?: JSONArray()
        // Only the first job's task_id is read; an empty jobs array or a missing field yields a
        // blank id.
        val taskId = if (jobs.length() > 0) jobs.getJSONObject(0).optString("task_id") else ""
        return if (taskId.isBlank()) {
            // The blank branch still stores the topic, with an empty task, and reports zero queued
            // jobs.
            persistShortsJob(context, topic, "")
            if (isSpanish) MasterSummarizer.shortsAcceptedEs(topic, "", 0)
            else MasterSummarizer.shortsAcceptedEn(topic, "", 0)
        } else {
            persistShortsJob(context, topic, taskId)
            // runCatching keeps a preferences failure from turning an accepted job into an error
            // reply.
            runCatching { persistTaskId(context, taskId) }
            if (isSpanish) MasterSummarizer.shortsAcceptedEs(topic, taskId, 1)
            else MasterSummarizer.shortsAcceptedEn(topic, taskId, 1)
        }
    }

    /**
     * Both keys are overwritten together in one edit, so the stored task always belongs to the
     * stored topic.
     */
    private fun persistShortsJob(context: Context, topic: String, taskId: String) {
        // A blank task id means no job was queued; the topic is stored either way.
        prefs(context).edit()
            .putString("master_last_shorts_topic", topic)
            .putString("master_last_shorts_task", taskId)
            .apply()
    }

    private fun repoNameOf(sessionId: String): String =
        // Generic label used when the fleet response names no repo.
        "the authorized repo"

    /**
     * Keeps the text after the last backslash, then after the last slash, so both "C:\src\app" and
     * "org/app" become "app".
     */
    private fun shortRepoName(repo: String): String =
        repo.substringAfterLast('\\').substringAfterLast('/')

    /**
     * Reads the id stored by the last accepted dispatch, run, interrupt or shorts job; if none is
     * stored, it replies without calling the fleet.
     */
    private fun taskFollowUp(context: Context, fleet: FleetClient, token: String): String {
        val taskId = prefs(context).getString(PREF_LAST_TASK, null)
            ?: return "no task dispatched from this device yet. Ask me to " +
                "\"ask the worker to report status\" first."
        // A failing taskDetail call is not caught here and reaches the handlers in execute.
        val detail = fleet.taskDetail(token, taskId)
        val state = detail.optString("state").ifBlank { "unknown" }
        val attempts = detail.optInt("attempts", 0)
        val base = if (isSpanish)
            MasterSummarizer.taskStateEs(taskId, state, attempts)
        else
            MasterSummarizer.taskStateEn(taskId, state, attempts)
        // Any state other than done returns only the state line; attempts defaults to 0 when
        // absent.
        if (state != "done") return base
        // A finished task carries the worker's result --- relay the repo facts from it.
        val result = detail.optJSONObject("result_json") ?: return base
        val repos = result.optJSONObject("repos")
        // Each repo key is shortened and paired with branch@head, joined by semicolons; without a
        // non-empty repos object, the raw result is cut to its first 120 characters.
        val reposLine = if (repos != null && repos.length() > 0) {
            repos.keys().asSequence().joinToString("; ") { key ->
                val r = repos.getJSONObject(key)
                "${shortRepoName(key)}: ${r.optString("branch")}@${r.optString("head")}"
            }
        } else result.toString().take(120)
        return "$base $reposLine"
    }

    /** Split the workers into recently seen (connected) vs stale-last-seen. */
    private fun splitStaleness(workers: JSONArray): MasterSummarizer.WorkerFacts {
        // A missing last_seen_epoch reads as 0 and counts as stale without consulting isActive.
        // Each worker lands in exactly one bucket, so connected plus stale equals the array
        // length.
        var connected = 0
        var stale = 0
        for (i in 0 until workers.length()) {
            val ls = workers.getJSONObject(i).optLong("last_seen_epoch", 0L)
            if (ls > 0 && FleetClient.Staleness.isActive(ls)) connected++ else stale++
        }
        return MasterSummarizer.WorkerFacts(connected, stale)
    }

    private fun outstandingApprovals(tasks: JSONArray): List<String> {
        val waiting = mutableListOf<String>()
        for (i in 0 until tasks.length()) {
            val t = tasks.getJSONObject(i)
            // Only the exact state awaiting_approval matches; each line names the task kind and
            // task id.
            if (t.optString("state") == "awaiting_approval") {
                waiting += "- ${t.optString("kind")} [task ${t.optString("task_id")}] --- " +
                    "approve in the Command Center, or say \"approve\""
            }
        }
        return waiting
    }

    private fun missionSummary(fleet: FleetClient, token: String, isMaster: Boolean): String {
        // At most 12 missions are requested; the count line covers all returned missions, while
        // the detail lines stop at 8.
        val resp = fleet.missions(token, limit = 12)
        val missions = resp.optJSONArray("missions") ?: JSONArray()
        // Count line first, then one line per mission (at most 8).
        val byVerification = mutableMapOf<String, Int>()
        for (i in 0 until missions.length()) {
            // For the counts, blank verification states are grouped under "unknown", but the
            // per-mission line below passes the raw value.
            val v = missions.getJSONObject(i).optString("verification_state").ifBlank { "unknown" }
            byVerification[v] = (byVerification[v] ?: 0) + 1
        }
        val head = if (isSpanish) MasterSummarizer.missionCountLineEs(byVerification, missions.length())
            else MasterSummarizer.missionCountLineEn(byVerification, missions.length())
        // With no missions, only the count line is returned, so no trailing newline is added.
        if (missions.length() == 0) return head
        // Lines are numbered from 1; a blank summary is passed as null and a blank mission_id as
        // "?".
        val lines = (0 until minOf(missions.length(), 8)).map { i ->
            val m = missions.getJSONObject(i)
            val kind = m.optString("kind")
            val verification = m.optString("verification_state")
            val summary = m.optString("summary").ifBlank { null }
            val mid = m.optString("mission_id").ifBlank { "?" }
            if (isSpanish)
                MasterSummarizer.missionLineEs(i + 1, kind, verification, summary, mid)
            else
                MasterSummarizer.missionLineEn(i + 1, kind, verification, summary, mid)
        }
        return head + "\n" + lines.joinToString("\n")
    }

    private fun developmentSummary(fleet: FleetClient, token: String): String {
        // "Development" is approximated by the repo results of finished system.report tasks.
        val tasks = fleet.tasks(token).optJSONArray("tasks") ?: JSONArray()
        val done = mutableListOf<String>()
        for (i in 0 until tasks.length()) {
            val t = tasks.getJSONObject(i)
            // Only done tasks of the whitelisted report kind qualify; each contributes its repos
            // object, serialized and cut to 160 characters.
            if (t.optString("state") == "done" && t.optString("kind") == KIND_WHITELISTED_REPORT) {
                val result = t.optJSONObject("result_json")
                // A done report without a repos object is skipped; the other reports still show.
                result?.optJSONObject("repos")?.let { done += it.toString().take(160) }
            }
        }
        // The header counts only the reports that had a repos object, not every done report.
        return if (done.isEmpty()) "development: no system.report results recorded yet " +
            "(workers must finish system.report tasks)"
        else "development (${done.size} reports):\n" + done.joinToString("\n")
    }

    /**
     * Builds its own FleetClient and reads the token from the session again, instead of using the
     * ones execute passed to the other helpers.
     */
    private fun dispatchReport(context: Context, isMaster: Boolean): String {
        if (!isMaster) return "submitting worker instructions is a master action --- " +
            "sign in as the owner (My account)."
        val fleet = FleetClient()
        val token = session.token ?: return "no session"
        // The payload records only the requester; the created task id is persisted like the other
        // dispatches.
        val payload = JSONObject().apply { put("requested_by", "master-apk") }
        val task = fleet.createTask(token, KIND_WHITELISTED_REPORT, payload)
        val taskId = task.optString("task_id")
        if (taskId.isBlank()) return "the coordinator did not return a real task id --- " +
            "I will not pretend it dispatched."
        persistTaskId(context, taskId)
        return if (isSpanish) MasterSummarizer.dispatchedEs(taskId, KIND_WHITELISTED_REPORT)
            else MasterSummarizer.dispatchedEn(taskId, KIND_WHITELISTED_REPORT)
    }

    /**
     * With true, this is the role label in execute's HTTP error line; with false, it is the
     * refusal text returned by master-only helpers.
     */
    private fun roleHint(isMaster: Boolean): String =
        if (isMaster) "signed-in master" else
            "this room is gated --- sign in as the master account"

    /**
     * Persist the task id of the last accepted task (dispatch, run, or
     * interrupt) so "what happened to that task" refers to real work.
     */
    private fun persistTaskId(context: Context, taskId: String) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // later taskFollowUp in the same process sees the id immediately.
        prefs(context).edit()
            .putString(PREF_LAST_TASK, taskId)
            .apply()
    }

    /**
     * Every stored value goes to one private preferences file, shared by persistTaskId,
     * persistShortsJob and taskFollowUp.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("dalberix_prefs", Context.MODE_PRIVATE)
}
