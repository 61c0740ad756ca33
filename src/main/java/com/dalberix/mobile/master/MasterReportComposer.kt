package com.dalberix.mobile.master

import com.dalberix.mobile.cloud.FleetClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure builders that turn raw cloud/worker JSON into the short human lines the
 * Command Center cards show.
 */
object MasterReportComposer {

    /**
     * "name [kind] status=... (live)" — the worker counts as live only when it
     * has a last-seen time and [FleetClient.Staleness] reports it as active.
     */
    fun workerLine(worker: JSONObject, nowEpochSeconds: Long = System.currentTimeMillis() / 1000): String {
        val name = worker.optString("name")
        val kind = worker.optString("kind")
        val status = worker.optString("status")
        // A missing last_seen_epoch defaults to 0, which marks the worker stale without asking
        // Staleness.
        val lastSeen = worker.optLong("last_seen_epoch", 0)
        val live = if (lastSeen > 0 && FleetClient.Staleness.isActive(lastSeen, nowEpochSeconds)) "live" else "stale"
        return "$name [$kind] status=$status ($live)"
    }

    /**
     * Counts tasks by state, in the order each state is first seen; a blank
     * state counts as "unknown".
     */
    fun taskCounts(tasks: JSONArray): Map<String, Int> {
        // LinkedHashMap keeps states in first-seen order, for example queued, done, queued gives
        // {queued=2, done=1}.
        val counts = LinkedHashMap<String, Int>()
        for (i in 0 until tasks.length()) {
            val state = tasks.getJSONObject(i).optString("state").ifBlank { "unknown" }
            counts[state] = (counts[state] ?: 0) + 1
        }
        return counts
    }

    /** Summarizes the row for [monthKey] from a usage payload's "months" array. */
    fun spendingLine(usage: JSONObject, monthKey: String): String {
        val months = usage.optJSONArray("months") ?: return "usage: no data"
        for (i in 0 until months.length()) {
            val m = months.getJSONObject(i)
            if (m.optString("month") == monthKey) {
                // Example: usd 0.01234 prints as 0.0123, because the cost is fixed at four decimal
                // places.
                return "usage %s: %d calls, %.4f USD (in/out: %d/%d tok)".format(
                    monthKey,
                    m.optInt("calls"),
                    m.optDouble("usd", 0.0),
                    m.optInt("prompt_tokens"),
                    m.optInt("completion_tokens"),
                )
            }
        }
        // A missing months array yields "no data", while a month with no matching row yields "no
        // billed calls".
        return "usage $monthKey: no billed calls"
    }

    /** One "kind: detail" line per unread notification. */
    fun unreadLines(notifications: JSONObject): List<String> {
        val arr = notifications.optJSONArray("notifications") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val n = arr.getJSONObject(i)
            // A notification without a read field defaults to read, so it is left out.
            if (!n.optBoolean("read", true)) {
                out += "${n.optString("kind")}: ${n.optString("detail")}"
            }
        }
        return out
    }

    /** A compact AI/config summary from a health payload. */
    fun healthLine(healthz: JSONObject): String {
        val ai = healthz.optBoolean("ai_ready", false)
        val model = healthz.optString("ai_model")
        val yt = healthz.optBoolean("youtube_oauth_configured", false)
        return "cloud ok: ai_ready=$ai model=$model youtube_oauth=$yt"
    }
}
