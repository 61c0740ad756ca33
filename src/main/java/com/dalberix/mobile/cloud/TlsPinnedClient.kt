package com.dalberix.mobile.cloud

import java.net.URI
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Pinned HTTPS client.
 *
 *  (a) **Pin check** - the leaf certificate must match one of the pins via [PinMath]
 *      (either its SPKI hash or its DER hash); a mismatch throws [PinMismatchException].
 *  (b) **Host allowlist** - [assertAllowedUrl] refuses any host not in [allowedHosts];
 *      [execute] checks it before every call.
 */
object TlsPinnedClient {

    /**
     * The allowed host, parsed from the contract URL; the raw URL is used if parsing fails.
     */
    private val allowedHosts: Set<String> = setOf(
        runCatching { URI(CloudConfig.BASE_URL).host }.getOrNull()
            ?: CloudConfig.BASE_URL,
    )

    /**
     * Asserts that [url]'s host is in [allowedHosts]. Throws [SecurityException] for anything
     * else, including URLs that cannot be parsed.
     */
    fun assertAllowedUrl(url: String) {
        // URI.host is null for relative or unparsable input, and runCatching turns a parse
        // exception into null too. Both are refused.
        val host = runCatching { URI(url).host }.getOrNull()
        // This is an exact string comparison against the host part only. A port or path in the URL
        // does not affect it.
        if (host == null || host !in allowedHosts) {
            throw SecurityException(
                "Non-contract host refused by the pinned client: $url",
            )
        }
    }

    /**
     * Convenience for [Request] callers - asserts the URL host is allowed, then
     * fires the request. Returning the [Response] is the caller's responsibility
     * to `.use { }`.
     */
    fun execute(request: Request): Response {
        // The host check runs before client() is touched, so a refused URL never opens a
        // connection.
        assertAllowedUrl(request.url.toString())
        return client().newCall(request).execute()
    }

    // Accepted pins; each is compared against both the leaf's SPKI hash and its DER-cert hash.
    private val primaryPin = CloudConfig.TLS_PIN_SPKI_SHA256
    private val backupPin = CloudConfig.TLS_PIN_CERT_SHA256

    /**
     * Thrown when the server certificate doesn't match any pin. Subclass of
     * [SecurityException] so callers treating a pin mismatch as a generic TLS
     * failure keep working.
     */
    class PinMismatchException(message: String) : SecurityException(message)

    private val pinningTrustManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // No client certificates are checked.
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // Only the leaf is examined. A null or empty chain is rejected before any hashing.
            val leaf = chain?.firstOrNull() ?: throw CertificateException("empty chain")
            // Trust is decided by the pins alone; the CA chain is not validated.
            val leafSpkiSha = PinMath.spkiSha256Hex(leaf)
            // Hashing the whole DER certificate lets each pin be either an SPKI hash or a
            // certificate hash.
            val leafCertSha = PinMath.sha256Hex(leaf.encoded)
            // Any one of the four comparisons accepts the connection.
            val matched = leafSpkiSha == primaryPin ||
                leafSpkiSha == backupPin ||
                leafCertSha == primaryPin ||
                leafCertSha == backupPin
            if (!matched) {
                // The message carries both computed hashes, so a mismatch shows the values the
                // server actually presented.
                throw PinMismatchException(
                    "TLS pin mismatch: spki=$leafSpkiSha cert=$leafCertSha " +
                        "(expected $primaryPin or $backupPin)",
                )
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private val sslContext: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            // Passing null key managers means no client certificate is presented.
            init(null, arrayOf<TrustManager>(pinningTrustManager), SecureRandom())
        }
    }

    /** SSL socket factory the [okhttp3.OkHttpClient] uses to open pinned connections. */
    val factory: SSLSocketFactory by lazy { sslContext.socketFactory }

    /**
     * Accepts every hostname; pin enforcement in the trust manager is the authentication.
     */
    private val hostnameVerifier = HostnameVerifier { _, _ -> true }

    /** Long-lived OkHttp client - single instance so the connection pool is shared. */
    private val lazyClient: OkHttpClient by lazy {
        // OkHttp takes the trust manager alongside the factory. Passing the same object keeps the
        // pin check as the trust decision.
        OkHttpClient.Builder()
            .sslSocketFactory(factory, pinningTrustManager)
            .hostnameVerifier(hostnameVerifier)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(CloudConfig.CHAT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Every call returns the same instance, so calls share its connection pool.
     */
    fun client(): OkHttpClient = lazyClient
}
