package com.dalberix.mobile.cloud

import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.X509Certificate

/**
 * SPKI-pin math with no Android dependency.
 */
object PinMath {
    /** Hex SPKI pin (lowercase) of [cert] — sha256 over the encoded form of the cert's public key. */
    fun spkiSha256Hex(cert: X509Certificate): String = spkiSha256Hex(cert.publicKey)

    /** Hex SPKI pin (lowercase) of a public key — sha256 over its encoded bytes. */
    fun spkiSha256Hex(key: PublicKey): String = sha256Hex(key.encoded)

    /** Hex SHA-256 of [bytes], lowercase. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    /**
     * Produces two lowercase digits per byte, so a SHA-256 digest becomes 64 characters, directly
     * comparable to lowercase pin strings with ==.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
