package com.dalberix.mobile.tools

import androidx.core.os.LocaleListCompat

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
