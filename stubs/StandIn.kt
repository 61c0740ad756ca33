// Stand-in for the servers the app talks to, which can't be had here: the Dalberix cloud (accounts,
// AI chat, usage, jobs), its fleet coordinator (FleetStandIn.kt) and Google's sign-in and YouTube
// API (GoogleStandIn.kt). One HTTPS server on 127.0.0.1:443 with the test certificate in
// stubs/tls/; its start data is stubs/standin-data.json; all state is in memory and every answer
// is computed from it. The tests and DeviceStart start it in their JVM; on its own:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandIn
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** One request: its path match, query, body and bearer token. */
class Call(val exchange: HttpExchange, val match: MatchResult) {
    val query: Map<String, String> = form(exchange.requestURI.rawQuery)
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JSONObject by lazy { bytes.decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    companion object {
        fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }
}

class Reply(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

fun json(code: Int, body: JSONObject) =
    Reply(code, body.toString().toByteArray(), mapOf("Content-Type" to "application/json"))

fun fail(code: Int, detail: String) = json(code, JSONObject().put("detail", detail))

object StandIn {
    const val PORT = 443
    private const val PASSWORD = "standin"
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()
    private var server: HttpsServer? = null
    private var dataFile = File("stubs/standin-data.json")
    lateinit var cloud: Cloud
    lateinit var fleet: FleetStandIn
    lateinit var google: GoogleStandIn

    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes += Triple(method, Regex(path), handler)
    }

    /** Starts the server once in this JVM; the state starts from the data file each time. */
    @Synchronized
    fun start(data: File = dataFile): StandIn {
        dataFile = data
        reset()
        if (server != null) return this
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/tls/standin.p12").use { keys.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    /** Back to the start data. */
    @Synchronized
    fun reset() {
        val data = JSONObject(dataFile.readText())
        routes.clear()
        cloud = Cloud(data.getJSONObject("cloud"))
        fleet = FleetStandIn(data.getJSONObject("fleet"), cloud)
        google = GoogleStandIn(data.getJSONObject("google"))
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) {
                val path = exchange.requestURI.path
                val found = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                    regex.matchEntire(path)?.takeIf { method == exchange.requestMethod }?.let { handler to it }
                }
                found?.let { (handler, match) -> handler(Call(exchange, match)) } ?: fail(404, "no such endpoint")
            }
        } catch (e: Exception) {
            fail(400, "bad request: ${e.message}")
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(File(args.getOrElse(0) { "stubs/standin-data.json" }))
        println("stand-in serving https://127.0.0.1:$PORT (cloud, fleet, Google)")
        Thread.currentThread().join()
    }
}

/** The Dalberix cloud: accounts, tokens, AI chat with conversations, usage and jobs. */
class Cloud(data: JSONObject) {
    class Account(val id: Long, val login: String, val password: String, val role: String, var balanceCents: Int)
    class Turn(val month: String, val promptTokens: Int, val completionTokens: Int)
    class Pending(val taskId: String, val message: String, val lang: String) {
        var claimed = false
    }
    class Conversation(val id: Long, val account: Account, val title: String) {
        var updatedAt: Instant = Instant.now()
        val messages = JSONArray()
        val pending = mutableListOf<Pending>()
    }

    private val model = data.getString("ai_model")
    private val signupCredit = data.getInt("signup_credit_cents")
    private val youTubeOAuth = data.getBoolean("youtube_oauth_configured")
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val conversations = LinkedHashMap<Long, Conversation>()
    private val turnsByKey = HashMap<String, JSONObject>()
    private val turns = HashMap<Long, MutableList<Turn>>()
    private val jobs = HashMap<Long, JSONArray>()
    private var nextId = 1L

    /** Whether the AI answers at once; when not, turns are queued for the local worker. */
    var aiReady = data.getBoolean("ai_ready")

    init {
        val seeded = data.getJSONArray("accounts")
        for (i in 0 until seeded.length()) {
            val a = seeded.getJSONObject(i)
            add(a.getString("login"), a.getString("password"), a.getString("role"), a.getInt("balance_cents"))
        }
        StandIn.route("GET", "/healthz") {
            json(200, JSONObject().put("ai_ready", aiReady).put("ai_model", model)
                .put("youtube_oauth_configured", youTubeOAuth))
        }
        StandIn.route("POST", "/v1/accounts/register") { register(it.json) }
        StandIn.route("POST", "/v1/auth/token") { token(it.json) }
        StandIn.route("GET", "/v1/me") { call -> signedIn(call) { json(200, me(it)) } }
        StandIn.route("POST", "/v1/ai/chat") { call -> signedIn(call) { chat(it, call.json) } }
        StandIn.route("GET", "/v1/ai/conversations") { call -> signedIn(call) { list(it, call.query) } }
        StandIn.route("GET", "/v1/ai/conversations/(\\d+)") { call -> signedIn(call) { read(it, call) } }
        StandIn.route("GET", "/v1/ai/usage") { call -> signedIn(call) { usage(it) } }
        StandIn.route("GET", "/v1/jobs") { call ->
            signedIn(call) { json(200, JSONObject().put("jobs", last(jobs[it.id] ?: JSONArray(), call.query))) }
        }
    }

    private fun add(login: String, password: String, role: String, balance: Int) =
        Account(nextId++, login, password, role, balance).also { accounts[login] = it }

    /** The account behind a bearer token, or null. */
    fun account(token: String?): Account? = token?.let { tokens[it] }

    fun signedIn(call: Call, then: (Account) -> Reply): Reply =
        account(call.bearer)?.let(then) ?: fail(401, "missing or invalid token")

    private fun me(a: Account) = JSONObject().put("account_id", a.id).put("login", a.login)
        .put("role", a.role).put("balance_cents", a.balanceCents)

    private fun register(body: JSONObject): Reply {
        val login = body.optString("login")
        val password = body.optString("password")
        return when {
            login.length !in 3..64 -> fail(422, "login must have 3 to 64 characters")
            password.length !in 8..512 -> fail(422, "password must have 8 to 512 characters")
            body.optString("role") != "customer" -> fail(403, "only customer accounts can register")
            login in accounts -> fail(409, "login '$login' is already taken")
            else -> json(201, me(add(login, password, "customer", signupCredit)))
        }
    }

    private fun token(body: JSONObject): Reply {
        if (body.optString("grant_type") != "password") return fail(400, "unsupported grant_type")
        val account = accounts[body.optString("login")]
        if (account == null || account.password != body.optString("password")) return fail(401, "invalid login or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer"))
    }

    private fun chat(account: Account, body: JSONObject): Reply {
        val message = body.optString("message").trim()
        val key = body.optString("idempotency_key")
        if (message.isEmpty()) return fail(400, "message is empty")
        if (key.isBlank()) return fail(422, "idempotency_key is required")
        turnsByKey["${account.id}:$key"]?.let { return json(200, it) }
        if (account.balanceCents <= 0) return fail(402, "balance exhausted")
        val conversation = if (body.has("conversation_id")) {
            conversations[body.getLong("conversation_id")]?.takeIf { it.account == account }
                ?: return fail(404, "no such conversation")
        } else {
            Conversation(nextId++, account, message.take(40)).also { conversations[it.id] = it }
        }
        post(conversation, "user", message)
        val lang = body.optString("lang", "en")
        val answer = JSONObject().put("conversation_id", conversation.id)
        if (aiReady) {
            val reply = answer(account, message, lang)
            post(conversation, "assistant", reply)
            answer.put("reply", reply).put("model", model)
        } else {
            val task = Pending("task-${nextId++}", message, lang)
            conversation.pending += task
            jobs.getOrPut(account.id) { JSONArray() }.put(JSONObject().put("job_id", task.taskId)
                .put("kind", "ai.chat").put("state", "queued").put("conversation_id", conversation.id))
            val notice = if (lang == "es") "En cola: el modelo local responderá pronto." else "Queued: the local model will answer soon."
            answer.put("reply", notice).put("model", "local:queued").put("status", "queued")
                .put("notice_message_id", post(conversation, "assistant", notice))
        }
        turnsByKey["${account.id}:$key"] = answer
        return json(200, answer)
    }

    /** The stand-in's AI repeats the message; each answer costs one cent and counts as usage. */
    private fun answer(account: Account, message: String, lang: String): String {
        val reply = (if (lang == "es") "Dijiste: " else "You said: ") + message
        account.balanceCents -= 1
        turns.getOrPut(account.id) { mutableListOf() } += Turn(
            Instant.now().atZone(ZoneOffset.UTC).toString().take(7), words(message), words(reply))
        return reply
    }

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotBlank() }

    private fun post(conversation: Conversation, role: String, content: String): Long {
        val id = nextId++
        conversation.messages.put(JSONObject().put("message_id", id).put("role", role).put("content", content))
        conversation.updatedAt = Instant.now()
        return id
    }

    private fun list(account: Account, query: Map<String, String>): Reply {
        val mine = conversations.values.filter { it.account == account }
            .sortedWith(compareByDescending<Conversation> { it.updatedAt }.thenByDescending { it.id })
            .take(query["limit"]?.toInt() ?: 50)
        val out = JSONArray()
        mine.forEach { out.put(JSONObject().put("conversation_id", it.id).put("title", it.title).put("updated_at", it.updatedAt.toString())) }
        return json(200, JSONObject().put("conversations", out))
    }

    /** The local worker claims queued turns at one read of the conversation and answers them by the next. */
    private fun read(account: Account, call: Call): Reply {
        val conversation = conversations[call.match.groupValues[1].toLong()]?.takeIf { it.account == account }
            ?: return fail(404, "no such conversation")
        val done = conversation.pending.filter { it.claimed }
        for (task in done) post(conversation, "assistant", answer(account, task.message, task.lang))
        conversation.pending.removeAll(done)
        conversation.pending.forEach { it.claimed = true }
        val accountJobs = jobs[account.id] ?: JSONArray()
        for (i in 0 until accountJobs.length()) {
            val job = accountJobs.getJSONObject(i)
            when (job.getString("job_id")) {
                in done.map { it.taskId } -> job.put("state", "done")
                in conversation.pending.map { it.taskId } -> job.put("state", "running")
            }
        }
        val pending = JSONArray()
        conversation.pending.forEach { pending.put(JSONObject().put("task_id", it.taskId).put("state", "running")) }
        return json(200, JSONObject().put("conversation_id", conversation.id)
            .put("messages", last(conversation.messages, call.query)).put("pending_tasks", pending))
    }

    private fun last(items: JSONArray, query: Map<String, String>): JSONArray {
        val limit = query["limit"]?.toInt() ?: 100
        return JSONArray((maxOf(0, items.length() - limit) until items.length()).map { items.get(it) })
    }

    private fun usage(account: Account): Reply {
        val months = JSONArray()
        (turns[account.id] ?: emptyList<Turn>()).groupBy { it.month }.forEach { (month, list) ->
            val prompt = list.sumOf { it.promptTokens }
            val completion = list.sumOf { it.completionTokens }
            months.put(JSONObject().put("month", month).put("calls", list.size)
                .put("usd", (prompt + completion) * 0.00002).put("prompt_tokens", prompt).put("completion_tokens", completion))
        }
        return json(200, JSONObject().put("months", months))
    }
}
