// Stand-in for the fleet coordinator behind the Dalberix cloud (a server that commands other
// machines): workers, tasks with approvals, OpenCode sessions, video (shorts) jobs, missions,
// notifications and router figures, from the "fleet" part of stubs/standin-data.json and from
// what the app did since. Served by StandIn under /v1/fleet; master accounts only.
package stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class FleetStandIn(data: JSONObject, private val cloud: Cloud) {
    private val started = Instant.now().epochSecond
    private val workers = data.getJSONArray("workers").objects().onEach {
        it.put("last_seen_epoch", started - it.remove("last_seen_ago_s") as Int)
    }
    private val tasks = data.getJSONArray("tasks").objects().toMutableList()
    val sessions = data.getJSONArray("opencode_sessions").objects().toMutableList()
    private val missions = data.getJSONArray("missions").objects()
    private val notifications = data.getJSONArray("notifications").objects()
    private val router = data.getJSONObject("router")
    private val shorts = data.getJSONObject("shorts")
    private val videoJobs = shorts.getJSONArray("jobs").objects().toMutableList()
    private val topics = mutableListOf<String>()
    private val defaultRepo = data.getString("default_repo")
    private var processes = data.getInt("opencode_processes")
    private var inventoryAt: String? = data.optString("opencode_fetched_at").ifBlank { null }
    private var nextTask = 100

    init {
        get("/report") { json(200, report()) }
        get("/workers") { json(200, JSONObject().put("workers", JSONArray(workers))) }
        get("/tasks") { json(200, JSONObject().put("tasks", JSONArray(tasks.reversed()))) }
        get("/tasks/([\\w-]+)") { call -> task(call)?.let { settle(it); json(200, it) } ?: fail(404, "no such task") }
        post("/tasks") { call -> json(201, addTask(call.json.getString("kind"), "queued").put("payload", call.json.optJSONObject("payload"))) }
        post("/tasks/([\\w-]+)/approve") { call ->
            val task = task(call) ?: return@post fail(404, "no such task")
            if (task.getString("state") != "awaiting_approval") return@post fail(409, "task is not awaiting approval")
            json(200, task.put("state", if (call.json.optBoolean("approved", true)) "queued" else "canceled"))
        }
        post("/tasks/([\\w-]+)/cancel") { call ->
            val task = task(call) ?: return@post fail(404, "no such task")
            if (task.getString("state") in setOf("done", "failed", "canceled")) return@post fail(409, "task already finished")
            json(200, task.put("state", "canceled"))
        }
        get("/shorts/jobs") { json(200, JSONObject().put("jobs", JSONArray(videoJobs))) }
        post("/shorts/topics") { call ->
            val accepted = JSONArray()
            val given = call.json.getJSONArray("topics")
            for (i in 0 until given.length()) {
                val topic = given.getString(i).trim()
                if (topics.none { it.equals(topic, true) } && videoJobs.none { it.getString("title").equals(topic, true) }) {
                    topics += topic
                    accepted.put(topic)
                }
            }
            json(200, JSONObject().put("accepted", accepted))
        }
        post("/shorts/produce") { call ->
            val made = JSONArray()
            repeat(minOf(call.json.optInt("max_per_pass", 1), topics.size)) {
                val topic = topics.removeAt(0)
                val task = addTask("shorts.script", "queued")
                videoJobs += JSONObject().put("title", topic).put("stage", "script").put("position", videoJobs.size + 1)
                    .put("task_id", task.getString("task_id"))
                made.put(JSONObject().put("task_id", task.getString("task_id")).put("title", topic))
            }
            json(200, JSONObject().put("jobs", made))
        }
        get("/missions") { call ->
            json(200, JSONObject().put("missions", JSONArray(missions.takeLast(call.query["limit"]?.toInt() ?: 20))))
        }
        get("/opencode/sessions") { json(200, counts(JSONObject()).put("sessions", JSONArray(sessions))) }
        post("/opencode/run") { call ->
            val sessionId = call.json.optString("session_id").takeIf { call.json.has("session_id") && !call.json.isNull("session_id") }
            val session = sessionId?.let { id -> sessions.find { it.getString("session_id") == id } ?: return@post fail(404, "no such session") }
            val task = addTask("opencode.run", "queued").put("payload", JSONObject().put("prompt", call.json.getString("prompt")))
            json(202, JSONObject().put("task_id", task.getString("task_id")).put("session_id", sessionId ?: "")
                .put("repo", session?.optString("repo") ?: defaultRepo))
        }
        post("/opencode/interrupt") { call ->
            val session = sessions.find { it.getString("session_id") == call.json.optString("session_id") }
                ?: return@post fail(404, "no such session")
            val wasActive = session.getString("status") == "active"
            session.put("status", "idle")
            val task = addTask("opencode.interrupt", "done")
            json(200, JSONObject().put("task_id", task.getString("task_id")).put("state", "done")
                .put("status", if (wasActive) "SUCCESS_VERIFIED" else "ALREADY_FINISHED"))
        }
        post("/opencode/inventory/refresh") { json(202, addTask("opencode.inventory", "running")) }
        get("/router") { json(200, router) }
        get("/notifications") { call ->
            val unreadOnly = call.query["unread_only"] == "true"
            json(200, JSONObject().put("notifications", JSONArray(notifications.filter { !unreadOnly || !it.getBoolean("read") })))
        }
        post("/notifications/read") { _ ->
            val unread = notifications.filter { !it.getBoolean("read") }
            unread.forEach { it.put("read", true) }
            json(200, JSONObject().put("marked", unread.size))
        }
    }

    private fun get(path: String, handler: (Call) -> Reply) = StandIn.route("GET", "/v1/fleet$path") { master(it, handler) }

    private fun post(path: String, handler: (Call) -> Reply) = StandIn.route("POST", "/v1/fleet$path") { master(it, handler) }

    private fun master(call: Call, handler: (Call) -> Reply): Reply = cloud.signedIn(call) {
        if (it.role == "master") handler(call) else fail(403, "fleet calls need a master account")
    }

    private fun task(call: Call) = tasks.find { it.getString("task_id") == call.match.groupValues[1] }

    private fun addTask(kind: String, state: String) =
        JSONObject().put("task_id", "t-${nextTask++}").put("kind", kind).put("state", state).put("attempts", 0)
            .also { tasks += it }

    /** A running inventory harvest finishes when it is next looked at, and refreshes the inventory. */
    private fun settle(task: JSONObject) {
        if (task.getString("kind") == "opencode.inventory" && task.getString("state") == "running") {
            task.put("state", "done").put("attempts", 1)
            processes = sessions.size
            inventoryAt = Instant.now().toString()
        }
    }

    private fun counts(into: JSONObject): JSONObject {
        val active = sessions.count { it.getString("status") == "active" }
        return into.put("live_sessions_total", sessions.size).put("active_sessions", active).put("idle_sessions", sessions.size - active)
    }

    private fun report(): JSONObject {
        val now = Instant.now().epochSecond
        val live = workers.count { now - it.getLong("last_seen_epoch") <= 300 }
        val awaiting = tasks.count { it.getString("state") == "awaiting_approval" }
        val unread = notifications.count { !it.getBoolean("read") }
        val opencode = inventoryAt?.let { counts(JSONObject()).put("opencode_processes", processes).put("fetched_at", it) }
            ?: JSONObject().put("status", "unavailable")
        val summary = "${workers.size} workers ($live live, ${workers.size - live} stale); ${tasks.size} tasks, " +
            "$awaiting awaiting approval; ${sessions.size} OpenCode sessions; ${videoJobs.size} video jobs; $unread unread alerts."
        return JSONObject().put("summary_text", summary)
            .put("workers", JSONObject().put("list", JSONArray(workers)))
            .put("opencode", opencode)
            .put("shorts", JSONObject().put("render_lane", shorts.getString("render_lane")).put("upload_lane", shorts.getString("upload_lane")))
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
