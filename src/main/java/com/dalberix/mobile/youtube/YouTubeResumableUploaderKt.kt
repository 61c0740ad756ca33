@file:JvmName("YouTubeResumableUploaderKt")

package com.dalberix.mobile.youtube

import java.io.InputStream
import org.json.JSONObject

/**
 * A missing key or JSON null gives Kotlin null instead of throwing or returning the text "null".
 */
fun JSONObject.safeString(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

internal fun InputStream.readAllSafe(): String = try {
    // Any read failure gives "", so error paths can still build an UploadFailure.
    bufferedReader(Charsets.UTF_8).useLines { it.joinToString("\n") }
} catch (_: Exception) { "" }
