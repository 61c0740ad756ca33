package com.dalberix.mobile

/**
 * Language tags the app ships with.
 */
object AppLanguageTags {
    /**
     * Tags are passed to LocaleListCompat.forLanguageTags and persisted as the chosen language.
     */
    const val ENGLISH = "en"
    const val SPANISH = "es"
}
