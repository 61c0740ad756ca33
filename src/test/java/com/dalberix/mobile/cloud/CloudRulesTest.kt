/*
 * Plain JVM tests of the cloud rules against one HTTPS MockWebServer shared by the whole class.
 * They cover the retry decision table, the chat retry loop and its idempotency keys, and error
 * mapping for conversations. They also cover the Accept-Language choice and the pinned client's
 * URL and certificate checks. Requests are recorded and read back in order, so each test takes
 * every request it causes before the next test runs.
 */
package com.dalberix.mobile.cloud

import com.dalberix.mobile.cloud.ChatRetryPolicy.Action
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Plain JVM: the cloud setting points this class loader's CloudConfig at a local mock server. */
class CloudRulesTest {
    companion object {
        private lateinit var server: MockWebServer

        fun https(keys: String): MockWebServer = MockWebServer().apply {
            val store = KeyStore.getInstance("PKCS12")
            FileInputStream(keys).use { store.load(it, "standin".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(store, "standin".toCharArray())
            useHttps(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory, false)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }

        @BeforeClass @JvmStatic
        fun pointAtMockServer() {
            server = https("stubs/tls/standin.p12")
            val setting = System.getProperty("dalberix.cloud.url")
            System.setProperty("dalberix.cloud.url", "https://127.0.0.1:${server.port}")
            // BASE_URL is read while the property points at the mock server, so the check confirms
            // it took this port before the old setting is restored.
            check(CloudConfig.BASE_URL.endsWith(":${server.port}"))
            System.setProperty("dalberix.cloud.url", setting)
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    private fun answer(code: Int) = MockResponse().setResponseCode(code)
        .setBody(if (code == 200) """{"conversation_id":7,"reply":"ok","model":"m"}""" else """{"detail":"d$code"}""")

    /**
     * takeRequest blocks until the next recorded request, so each call consumes one request in
     * order.
     */
    private fun sentKey() = JSONObject(server.takeRequest().body.readUtf8()).getString("idempotency_key")

    @Test
    fun decideFollowsTheStatusCodeAndAttempt() {
        // 429 backs off 2000 ms, then 4000 ms, and stops on attempt index 2. 504 retries after
        // 3000 ms. An unlisted code such as 418 stops as exhausted.
        val cases = mapOf(
            (200 to 0) to ChatRetryPolicy.Decision(Action.SUCCESS),
            (400 to 0) to ChatRetryPolicy.Decision(Action.STOP_BAD_REQUEST),
            (422 to 0) to ChatRetryPolicy.Decision(Action.STOP_BAD_REQUEST),
            (401 to 0) to ChatRetryPolicy.Decision(Action.STOP_AUTH),
            (402 to 0) to ChatRetryPolicy.Decision(Action.STOP_LIMIT),
            (409 to 0) to ChatRetryPolicy.Decision(Action.STOP_CONFLICT),
            (503 to 0) to ChatRetryPolicy.Decision(Action.STOP_DISABLED),
            (429 to 0) to ChatRetryPolicy.Decision(Action.RETRY_SAME_KEY, 2_000),
            (429 to 1) to ChatRetryPolicy.Decision(Action.RETRY_SAME_KEY, 4_000),
            (429 to 2) to ChatRetryPolicy.Decision(Action.STOP_EXHAUSTED),
            (504 to 0) to ChatRetryPolicy.Decision(Action.RETRY_SAME_KEY, 3_000),
            (418 to 0) to ChatRetryPolicy.Decision(Action.STOP_EXHAUSTED),
        )
        for ((input, decision) in cases) assertEquals("$input", decision, ChatRetryPolicy.decide(input.first, input.second))
    }

    @Test
    fun retriesResendTheSameKeyAndSuccessClearsIt() {
        val registry = IdempotencyStore.InMemory()
        val waits = mutableListOf<Long>()
        // 429 waits 2000 ms and 502 waits 3000 ms, then the 200 ends the loop, so three requests
        // are sent.
        listOf(429, 502, 200).forEach { server.enqueue(answer(it)) }
        val outcome = AzrealCloudClient().sendChatWithRetryLaw("t", "hi", "en", null, registry, waits::add)
        assertEquals(7, (outcome as AzrealCloudClient.ChatOutcome.Replied).body.getInt("conversation_id"))
        assertEquals(1, List(3) { sentKey() }.toSet().size)
        assertEquals(listOf(2_000L, 3_000L), waits)
        assertEquals(0, registry.pendingCount())
    }

    @Test
    fun stopCodeGivesUpAtOnceAndKeepsTheKey() {
        val registry = IdempotencyStore.InMemory()
        server.enqueue(answer(409))
        // The wait function fails if it is called, which shows that a 409 stops without waiting.
        val conflict = AzrealCloudClient().sendChatWithRetryLaw("t", "hi", "en", 3L, registry) { error("no wait") }
        assertEquals(AzrealCloudClient.ChatOutcome.GaveUp(Action.STOP_CONFLICT, 409, "d409"), conflict)
        val first = sentKey()
        // The key stays pending after giving up, so the next send for conversation 3 with the same
        // text reuses it.
        assertEquals(1, registry.pendingCount())

        repeat(3) { server.enqueue(answer(500)) }
        val exhausted = AzrealCloudClient().sendChatWithRetryLaw("t", "hi", "en", 3L, registry) {}
        assertEquals(Action.STOP_EXHAUSTED, (exhausted as AzrealCloudClient.ChatOutcome.GaveUp).action)
        // Each of the three 500 requests carries the key from the 409 attempt.
        assertEquals(setOf(first), List(3) { sentKey() }.toSet())
    }

    @Test
    fun conversationsErrorKeepsTheStatusAndDetail() {
        server.enqueue(answer(401))
        val refused = assertThrows(AzrealCloudClient.CloudException::class.java) { AzrealCloudClient().conversations("t") }
        assertEquals(401 to "d401", refused.code to refused.detail)
        // Drains the recorded request so that later tests' sentKey calls don't read it.
        server.takeRequest()
    }

    @Test
    fun acceptLanguageIsSpanishOnlyForEsTags() {
        assertEquals("es", CloudConfig.acceptLanguage("es-MX"))
        assertEquals("en", CloudConfig.acceptLanguage("en-US"))
        // Uppercase ES is not treated as Spanish, and fr falls back to en.
        assertEquals("en", CloudConfig.acceptLanguage("ES"))
        assertEquals("en", CloudConfig.acceptLanguage("fr"))
    }

    @Test
    fun pinnedClientRefusesOtherHostsAndUnpinnedCertificates() {
        assertThrows(SecurityException::class.java) { TlsPinnedClient.assertAllowedUrl("https://example.com/v1/me") }
        assertThrows(SecurityException::class.java) { TlsPinnedClient.assertAllowedUrl("not a url") }
        // A second server with a different key pair on the same loopback host, so only the
        // certificate pin can refuse it.
        val impostor = https("src/test/resources/other.p12")
        try {
            val refused = runCatching {
                TlsPinnedClient.execute(Request.Builder().url("https://127.0.0.1:${impostor.port}/v1/me").build())
            }.exceptionOrNull()!!
            // The pin failure may arrive wrapped, so the whole cause chain is searched.
            assertTrue("$refused", generateSequence(refused) { it.cause }.any { it is TlsPinnedClient.PinMismatchException })
            // No request reached the server, so the connection was refused before any HTTP was
            // sent.
            assertEquals(0, impostor.requestCount)
        } finally {
            impostor.shutdown()
        }
    }
}
