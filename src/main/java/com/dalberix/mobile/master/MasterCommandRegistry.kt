package com.dalberix.mobile.master

/**
 * Phrase-matching for the OWNER's spoken commands to the Dalberix Master.
 *
 * The spoken text is lowercased and trimmed, then checked against the phrase
 * table in order; the first phrase contained in the text decides the
 * [CommandKind]. Any session number and the text following the matched phrase
 * are carried on the resulting [ParsedCommand].
 */
object MasterCommandRegistry {

    /** The kind of owner command, derived from the spoken phrase. */
    enum class CommandKind {
        /** "complete system report" / "what's happening across my entire network" / "status report" */
        NETWORK_SUMMARY,

        /** "worker status" / "which workers are stuck" / "how many workers are connected" */
        WORKERS_STATUS,

        /** "pending approvals" / "what needs my approval" / "are there any pending approvals" */
        PENDING_APPROVALS,

        /** "show tasks" / "show all tasks" / "task list" */
        TASKS_LIST,

        /** "what have we spent" / "inference money" / "budget" */
        SPENDING_REPORT,

        /** "which model answered" / "is my local model online" */
        ROUTER_STATUS,

        /** "do I have unread notifications" / "alerts" */
        UNREAD_NOTIFICATIONS,

        /** "how many OpenCode sessions are running" / "coding sessions" */
        OPENCODE_SESSIONS,

        /** "tell an available coding worker to report the status of your active coding tasks" */
        DISPATCH_REPORT,

        /** "how did the task go" / "did the task finish" */
        THAT_TASK,

        /**
         * "complete development report" / "development report" / "engineering summary" / "informe de desarrollo".
         * A report on the OpenCode sessions, distinct from the network snapshot.
         */
        DEVELOPMENT_REPORT,

        /**
         * "message session 12 that <instruction>" / "tell session 4 to …" / "manda a la sesion 2 …".
         * An instruction for a numbered OpenCode session; the session number travels in
         * [ParsedCommand.ref] and the instruction in [ParsedCommand.remainder].
         */
        OPENCODE_INSTRUCT,

        /**
         * "interrupt session 12" / "interrupt the session" / "stop the coding session" / "cancel the
         * coding session" / "interrumpe la sesion" / "detener la sesion". Interrupts a numbered
         * OpenCode session; the session number travels in [ParsedCommand.ref].
         */
        OPENCODE_INTERRUPT,

        /**
         * "missions" / "what have we completed" / "what did we finish" / "completed work" /
         * "trabajo entregado". Asks for the completed-work ledger. Distinct from [DEVELOPMENT_REPORT],
         * which is the OpenCode session report.
         */
        MISSIONS_LIST,

        /** "make a short about …" / "haz un video sobre …" */
        SHORTS_PRODUCE,
    }

    /**
     * Phrase → [CommandKind]. Lowercased substring match, checked in order; the first
     * match wins. English + Spanish.
     */
    private val PHRASES: List<Pair<CommandKind, List<String>>> = listOf(
        // Producing a short video. Checked FIRST so no broader phrase can take
        // "make a short about …" before it is recognised as a produce command.
        CommandKind.SHORTS_PRODUCE to listOf(
            "make a short about",
            "create a short about",
            "make a video about",
            "create a video about",
            "make a youtube short about",
            "create a youtube short about",
            "haz un short sobre",
            "crea un short sobre",
            "haz un video sobre",
            "crea un video sobre",
            "haz un cortito sobre",
            "crea un cortito sobre",
        ),
        // Complete development report — checked BEFORE the broad NETWORK_SUMMARY catch-alls
        // ("status report", etc.) can swallow it.
        CommandKind.DEVELOPMENT_REPORT to listOf(
            "complete development report",
            "development report",
            "engineering summary",
            "informe de desarrollo",
        ),
        // Directed control of a NUMBERED OpenCode session. Checked BEFORE the broader
        // "opencode sessions" and reporting matches below so a specific "interrupt session 12" /
        // "message session 12 …" is never swallowed by a generic match. The session NUMBER and any
        // instruction are carried on the [ParsedCommand] (see below).
        //
        // "session 12" alone (no verb) is deliberately NOT an entry — it stays a passive reference,
        // not an action.
        CommandKind.OPENCODE_INTERRUPT to listOf(
            "interrupt session",
            "interrupt the session",
            "stop the coding session",
            "stop that coding session",
            "cancel the coding session",
            "interrumpe la sesion",
            "interrumpir la sesion",
            "detener la sesion",
            "deten la sesion",
            "parar la sesion",
        ),
        CommandKind.OPENCODE_INSTRUCT to listOf(
            "message session",
            "tell session",
            "send to session",
            "send instruction to session",
            "message to session",
            "manda a la sesion",
            "envia a la sesion",
            "dile a la sesion",
            "mensaje a la sesion",
            "manda un mensaje a la sesion",
        ),
        // Completed-work / mission ledger — checked EARLY, before NETWORK_SUMMARY's catch-alls
        // ("what happened …", "complete system report") can swallow it.
        CommandKind.MISSIONS_LIST to listOf(
            "missions",
            "what have we completed",
            "what did we finish",
            "completed work",
            "delivered work",
            "what has actually been delivered",
            "misiones",
            "que hemos completado",
            "que terminamos",
            "trabajo entregado",
        ),
        CommandKind.NETWORK_SUMMARY to listOf(
            "complete system report",
            "network status",
            "entire network",
            "whole network",
            "what's happening across",
            "what happened while i was away",
            "what happened overnight",
            "what broke overnight",
            "how is the network",
            "status report",
            "what did engineers finish",
            "what changed in the last hour",
            "what happened in the last hour",
            "estado de la red",
        ),
        CommandKind.PENDING_APPROVALS to listOf(
            "pending approvals",
            "waiting for approval",
            "what needs my approval",
            "are there any pending approvals",
            "pendientes de aprobacion",
        ),
        CommandKind.SPENDING_REPORT to listOf(
            "spend",
            "spent",
            "cost",
            "budget",
            "money",
            "inference money",
            "gasto",
            "presupuesto",
        ),
        CommandKind.ROUTER_STATUS to listOf(
            "which model",
            "is my local model online",
            "local model",
            "router",
            "routing",
            "modelo local",
            "which model answered",
        ),
        CommandKind.TASKS_LIST to listOf(
            "show all tasks",
            "show tasks",
            "task list",
            "ver tareas",
        ),
        CommandKind.OPENCODE_SESSIONS to listOf(
            "opencode workers",
            "opencode sessions",
            "opencode session",
            "coding sessions",
            "sesiones de opencode",
            "active coding workers",
            "how many opencode sessions are running",
            "cuantas sesiones de opencode hay",
        ),
        CommandKind.THAT_TASK to listOf(
            "how did the task go",
            "did the task finish",
            "tell me when that task finishes",
            "summarize the results",
            "task status",
            "the task",
            "la tarea",
        ),
        // Report from a real worker.
        CommandKind.DISPATCH_REPORT to listOf(
            "run the tests",
            "ask a worker to report",
            "tell an available coding worker",
            "tell the available worker",
            "send a worker",
            "dispatch",
            "ejecutar",
        ),
        // Fleet connectivity and worker status: specific commands are checked before these
        // broad "are my workers connected/online?" catch-alls.
        CommandKind.NETWORK_SUMMARY to listOf(
            "is my windows computer connected",
            "esta conectada mi computadora",
        ),
        CommandKind.WORKERS_STATUS to listOf(
            "how many workers are connected",
            "workers",
            "worker status",
            "which workers",
            "is each worker doing",
            "what is each worker doing",
            "which workers are stuck",
            "which engineers are active",
            "mis trabajadores",
            "cuantos trabajadores",
            "que estan haciendo mis ingenieros",
        ),
        CommandKind.UNREAD_NOTIFICATIONS to listOf(
            "notifications",
            "alerts",
            "notificaciones",
            "avisos",
        ),
    )

    /** A parsed spoken command: which kind, which phrase matched, and any session reference. */
    data class ParsedCommand(
        /** The matched command kind (e.g. [CommandKind.OPENCODE_INTERRUPT]). */
        val kind: CommandKind,
        /** The exact (lowercased) registry phrase that matched. */
        val matchedPhrase: String,
        /**
         * The numbered OpenCode session referenced ("session 12" / "sesion 2" / "session #4"), if the
         * owner named one. Null when no session number was spoken.
         */
        val ref: Int? = null,
        /**
         * The remainder of the spoken command AFTER the matched phrase — the instruction to send for
         * [CommandKind.OPENCODE_INSTRUCT], or any trailing detail. Empty when the matched phrase ends
         * the command. Original casing is preserved (it is the text the owner actually said).
         */
        val remainder: String = "",
    )

    /** A session-number reference: "session 12", "sesion 2", "session #4", "sesión número 3". */
    private val SESSION_REF = Regex(
        """(?:sesion|sesión|session)\s*(?:number|número|no\.?|#)?\s*#?\s*(\d{1,3})""",
    )

    /**
     * Parses [text] for an owner command — the kind, the matched phrase, any session number, and the
     * trailing remainder. Returns `null` when the text is shorter than four characters or no known
     * command matches.
     */
    fun parse(text: String): ParsedCommand? {
        // "sesión", as a recognizer writes it, reads as the table's "sesion"; both have six
        // characters, so an index in this copy fits the original text.
        val plain = text.replace("sesión", "sesion", ignoreCase = true)
        // Matching runs on a lowercased, trimmed copy because every phrase in the table is
        // lowercase. The untrimmed original is kept for building the remainder.
        val lower = plain.lowercase().trim()
        // Input shorter than four characters after trimming, such as "ok" or an empty string, is
        // rejected before any phrase is tried.
        if (lower.length < 4) return null
        // Table order is the priority. Groups are scanned top to bottom, and phrases within a
        // group in order, so moving a group changes which kind wins. For example, "what have we
        // spent on missions" hits "missions" before SPENDING_REPORT is reached.
        for ((kind, phrases) in PHRASES) {
            for (phrase in phrases) {
                // This is a plain substring test, not word matching. "workers" also occurs inside
                // "opencode workers", so the earlier OPENCODE_SESSIONS group takes that phrase
                // first.
                if (lower.contains(phrase)) {
                    // The session number is searched across the whole lowercased text, not only
                    // after the matched phrase, and is attached to every kind. "Interrupt session
                    // 12" gives ref 12. Text with no number after a session word gives null.
                    val ref = SESSION_REF.find(lower)?.groupValues?.get(1)?.toIntOrNull()
                    // Remainder = original text after the matched phrase (case preserved).
                    val idx = plain.indexOf(phrase, ignoreCase = true)
                    // The phrase is located case-insensitively in the original, untrimmed text, so
                    // casing survives. "Message session 12 that run tests" yields the remainder "
                    // 12 that run tests", with the leading space and the number included. If the
                    // phrase is not found there, the remainder is empty.
                    val remainder = if (idx >= 0) text.substring((idx + phrase.length).coerceAtMost(text.length)) else ""
                    // Returns on the first hit; later phrases and groups are never consulted.
                    return ParsedCommand(kind, phrase, ref = ref, remainder = remainder)
                }
            }
        }
        // Text containing no phrase, such as "hello there", gives null rather than a default kind.
        return null
    }
}
