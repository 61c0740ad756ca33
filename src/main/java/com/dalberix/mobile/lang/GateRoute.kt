package com.dalberix.mobile.lang

/** The two places the splash gate can send the user. */
enum class GateRoute {
    /** First run (or no chosen language): show the language screen. */
    SHOW_LANGUAGE,

    /** Language already chosen: go straight to the Home screen. */
    ENTER_HOME,
}
