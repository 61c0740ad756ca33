package com.dalberix.mobile.lang

/**
 * The languages Dalberix ships locale resources and strings for.
 *
 * The first-run gate ([LanguageGateLogic]) forces a choice between English and
 * Spanish.
 *
 * [fromTag] resolves any tag defensively, so an unknown/garbage tag yields `null`
 * instead of crashing the gate.
 */
enum class AppLanguage(val tag: String, val label: String) {
    /**
     * The tag is what LanguageStore persists; changing it makes stored choices resolve to null.
     */
    ENGLISH("en", "English"),
    SPANISH("es", "Español"),
    ;

    /**
     * A null tag matches no entry and returns null.
     */
    companion object {
        /** Resolves a tag (e.g. `"en"`, `"es"`) to a supported language, or `null` if unsupported. */
        fun fromTag(tag: String?): AppLanguage? = entries.firstOrNull { it.tag == tag }
    }
}
