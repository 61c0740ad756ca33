package com.dalberix.mobile.lang

/**
 * Decides the splash gate: the language screen appears ONLY on first run or when
 * no language was ever chosen. Otherwise the splash goes straight to Home.
 * Deliberately a pure function of a boolean — no Android, no Compose.
 */
object LanguageGateLogic {

    /**
     * @param languageChosen whether a language was ever persisted
     *   ([LanguageStore.isLanguageChosen] / [LanguageRepository.isLanguageChosen]).
     */
    fun evaluate(languageChosen: Boolean): LanguageGateResult =
        LanguageGateResult(
            route = if (languageChosen) GateRoute.ENTER_HOME else GateRoute.SHOW_LANGUAGE,
        )
}
