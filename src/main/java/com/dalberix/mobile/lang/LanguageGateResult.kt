package com.dalberix.mobile.lang

/** The gate's decision: where to send the user from the splash screen. */
data class LanguageGateResult(val route: GateRoute)
