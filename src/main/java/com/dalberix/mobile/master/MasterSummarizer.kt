/*
 * Turns coordinator and worker facts into fixed English and Spanish reply sentences: worker
 * counts, task dispatch and state, shorts production, coding-session runs, interrupts and a
 * mission list. Each builder is a pure function of its arguments and comes as an En/Es pair. Two
 * cleaners strip leading punctuation and connector words from user text before it becomes an
 * instruction or a shorts topic, and they share precompiled regexes held in the object. Mission
 * rows and the closing count line both go through verificationBadge, so rows and totals use the
 * same vocabulary.
 */
package com.dalberix.mobile.master

object MasterSummarizer {

    /** Reply when no worker reports an OpenCode session inventory. */
    const val OPENCODE_NOT_TRACKED_EN =
        "I can tell you about the network's infrastructure workers, but I can't see individual OpenCode sessions yet — no worker is reporting a session inventory in this deployment. The bridge workers are the visible layer right now."
    /**
     * Spanish counterpart of the reply above, chosen by the caller's language and not by any test
     * in this object.
     */
    const val OPENCODE_NOT_TRACKED_ES =
        "Puedo decirte cómo están los trabajadores de infraestructura, pero todavía no puedo ver sesiones individuales de OpenCode — ningún worker reporta inventario de sesiones en este despliegue. Los puentes son la capa visible por ahora."

    /** "create a short ... in Spanish" must not render English audio falsely
     *  labeled: without a Spanish render voice, production is refused with an
     *  offer to create it in English instead. */
    const val SPANISH_SHORTS_BLOCKED_EN =
        "I understand \"in Spanish\" — but the render machine has no Spanish speech voice installed yet, so a Spanish short would silently speak English. I refuse that. You asked for a topic — I can create it in English now, or you tell me to wait for the Spanish voice."
    const val SPANISH_SHORTS_BLOCKED_ES =
        "Entiendo \"en español\", pero la máquina de render no tiene voz en español instalada todavía: un short en español sonaría en inglés y me niego a fingirlo. Puedo crear el tema en inglés ahora, o dices \"espera\" y lo dejo pendiente."

    /**
     * Neither count is range-checked; a negative value still reaches the plural helpers, which
     * only treat exactly 1 as singular.
     */
    data class WorkerFacts(val connected: Int, val stale: Int)

    /**
     * Four cases are tested in order. For example, connected 1 and stale 2 skips the first three
     * and gives "1 infrastructure worker is connected, and 2 stale registrations remain on
     * record."
     */
    fun workerSummaryEn(f: WorkerFacts): String = when {
        f.connected == 0 && f.stale == 0 -> "No workers are enrolled on the network yet."
        /**
         * The verb takes "s" only when stale is exactly 1, so it agrees with the singular noun.
         */
        f.connected == 0 -> "Zero workers are connected right now; ${f.stale} stale registration${plural(f.stale)} remain${if (f.stale == 1) "s" else ""} on record."
        f.stale == 0 -> "${f.connected} infrastructure worker${plural(f.connected)} ${if (f.connected == 1) "is" else "are"} currently connected."
        else -> "${f.connected} infrastructure worker${plural(f.connected)} ${if (f.connected == 1) "is" else "are"} connected, and ${f.stale} stale registration${plural(f.stale)} remain${if (f.stale == 1) "s" else ""} on record."
    }

    /**
     * Has three cases, not four. Any nonzero connected count falls to the last branch, which
     * always states the stale count, so connected 2 and stale 0 ends with "y hay 0 registros en
     * desuso."
     */
    fun workerSummaryEs(f: WorkerFacts): String = when {
        f.connected == 0 && f.stale == 0 -> "Todavía no hay trabajadores inscritos en la red."
        f.connected == 0 -> "Cero trabajadores conectados en este momento; quedan ${f.stale} registro${if (f.stale == 1) "" else "s"} en desuso."
        else -> "${f.connected} trabajador${if (f.connected == 1) " de infraestructura está" else "es de infraestructura están"} conectado${if (f.connected == 1) "" else "s"} y hay ${f.stale} registro${if (f.stale == 1) "" else "s"} en desuso."
    }

    /**
     * taskId and kind are interpolated as given. The reply promises a later state report, which
     * taskStateEn produces.
     */
    fun dispatchedEn(taskId: String, kind: String): String =
        "Your instruction is accepted. Task $taskId ($kind) is queued on the cloud coordinator's real queue — I'll report its true state when you ask: \"how did the task go?\""

    fun dispatchedEs(taskId: String, kind: String): String =
        "Instrucción aceptada. La tarea $taskId ($kind) quedó en cola real — pregúntame \"qué tal fue la tarea\" y te digo su estado verdadero."

    /**
     * Matches the coordinator's state strings exactly. A state not listed here, or one with
     * different casing, falls to the else branch and is echoed raw.
     */
    fun taskStateEn(id: String, state: String, attempts: Int): String = when (state) {
        "queued" -> "Task $id is still queued (no worker claimed it yet)."
        "running" -> "Task $id is running (attempt $attempts)."
        "awaiting_approval" -> "Task $id is waiting for YOUR approval in the Command Center."
        "done" -> "Task $id has finished — ask me to summarize the results."
        "failed" -> "Task $id failed after $attempts attempt${plural(attempts)}. We can retry or inspect."
        "canceled" -> "Task $id was canceled."
        else -> "Task $id is in state: $state."
    }

    /**
     * Reuses the English plural helper for "intento". This works because the Spanish plural here
     * also just adds "s".
     */
    fun taskStateEs(id: String, state: String, attempts: Int): String = when (state) {
        "queued" -> "La tarea $id sigue en cola (nadie la tomó todavía)."
        "running" -> "La tarea $id está corriendo (intento $attempts)."
        "awaiting_approval" -> "La tarea $id está esperando TU aprobación en el centro de mando."
        "done" -> "La tarea $id terminó — pídeme \"resume los resultados\"."
        "failed" -> "La tarea $id falló tras $attempts intento${plural(attempts)}. Puedo reintentarlo o revisarlo."
        "canceled" -> "La tarea $id fue cancelada."
        else -> "La tarea $id está en estado: $state."
    }

    /**
     * The sentence is built from reposLine alone.
     */
    fun systemReportResultEn(resultJsonText: String, reposLine: String): String =
        "The worker's report came back: $reposLine"

    // helpers
    fun plural(n: Int) = if (n == 1) "" else "s"

    /**
     * Matches a run of colons and hyphens at the start, plus any following whitespace, so "- :
     * foo" becomes "foo".
     */
    private val INSTRUCTION_PUNCT_PREFIX = Regex("^[:\\-]+\\s*")
    /**
     * Anchored at the start and applied once, so only one connector is removed: "please to x"
     * becomes "to x".
     */
    private val INSTRUCTION_CONNECTORS =
        Regex("^(?:to|please|that|para|que)\\s+", RegexOption.IGNORE_CASE)
    /**
     * The \b keeps words that merely begin with a connector: "online courses" stays whole, but "on
     * cats" becomes "cats".
     */
    private val TOPIC_CONNECTORS =
        Regex("^(?:about|on|of|para|sobre|acerca de|de)\\b\\s*", RegexOption.IGNORE_CASE)

    /** Clean an instruction remainder deterministically: strip leading
     *  punctuation/connectors ("to", "that", "para", ": ...") and any
     *  redundant task ref the user may have re-quoted. */
    fun cleanInstruction(remainder: String, ref: Int?): String {
        // Punctuation is stripped before the ref check, so a ref written after a colon, as in ":
        // 12: deploy", is still reached.
        var s = INSTRUCTION_PUNCT_PREFIX.replace(remainder.trim(), "")
        if (ref != null) {
            // The pattern is built from an Int, so it holds only digits and an optional minus
            // sign. It needs a colon or whitespace after the number, so ref 12 leaves "123 foo"
            // alone but turns "12: deploy" into "deploy".
            s = Regex("^$ref[:\\s]+").replace(s, "")
        }
        // The connector pass runs last, so "- 12 to restart it" with ref 12 becomes "restart it".
        return INSTRUCTION_CONNECTORS.replace(s, "").trim()
    }

    /** Topic clean-up: keep the subject, drop leading punctuation and glue words. */
    fun cleanShortsTopic(remainder: String): String {
        // Unlike cleanInstruction, there is no ref handling here; ": sobre la luna" becomes "la
        // luna".
        val s = INSTRUCTION_PUNCT_PREFIX.replace(remainder.trim(), "")
        return TOPIC_CONNECTORS.replace(s, "").trim()
    }

    /**
     * Only created == 0 selects the refusal text, and any other value, negative included, reads as
     * accepted. The refusal names the topic but not taskId.
     */
    fun shortsAcceptedEn(topic: String, taskId: String, created: Int): String =
        if (created == 0)
            "No video job was created for \"$topic\" — the coordinator refused (most likely the topic is already queued). Check \"create a short\" status in the Command Center."
        else
            "Accepted. Production job $taskId queued for \"$topic\": script first (local model), then narration and the vertical render on the connected computer - I'll say the stage when you ask, and never claim it's ready before the artifacts exist."

    fun shortsAcceptedEs(topic: String, taskId: String, created: Int): String =
        if (created == 0)
            "No se creó ningún job de video para \"$topic\" — el coordinador lo rechazó (seguramente el tema ya está en cola). Checa el estado en el centro de mando."
        else
            "Aceptado. Job de producción $taskId en cola para \"$topic\": primero guion (modelo local), luego narración y el render vertical en la computadora conectada — te digo la etapa si lo pides, y jamás lo doy por listo antes de que existan los archivos."

    /**
     * A non-blank sessionId means the instruction went into an existing session. A null or blank
     * one selects the new-session text, which names repo.
     */
    fun runDispatchedEn(taskId: String, sessionId: String?, repo: String?): String =
        if (!sessionId.isNullOrBlank())
            "Sent. Instruction queued into the existing session (task $taskId). Real progress shows up in the sessions feed and in the mission list — I never claim finished earlier than that."
        else
            "Sent. A new coding session was requested in $repo (task $taskId). It will appear as ACTIVE in the sessions feed."

    fun runDispatchedEs(taskId: String, sessionId: String?, repo: String?): String =
        if (!sessionId.isNullOrBlank())
            "Enviado. La instrucción quedó en cola para esa sesión (tarea $taskId). El progreso real aparece en el feed de sesiones y en la lista de misiones — nunca digo que terminó antes de verlo."
        else
            "Enviado. Se pidió una nueva sesión de código en $repo (tarea $taskId). Aparecerá como ACTIVA en el feed de sesiones."

    /**
     * Order matters: status is checked before error and state. So SUCCESS_VERIFIED wins even when
     * an error string is also present, and the error check beats state "failed".
     */
    fun interruptOutcomeEn(status: String?, error: String?, state: String): String = when {
        status == "SUCCESS_VERIFIED" -> "Interrupted — the server verified the process is gone."
        status == "ALREADY_FINISHED" -> "That run had already finished before the interrupt landed — nothing was killed. Check its reply in the missions list."
        // The error code is matched literally; any other error text with state "failed" reaches
        // the next branch instead.
        error == "external_interrupt_only_for_azreal_spawned" -> "I can only interrupt runs I started for you. Your own coding sessions are untouchable — use ESC in that session's window."
        state == "failed" -> "Interrupt failed on the worker: ${error ?: "unknown error"}."
        // Any other non-null status lands here. For example, status "STILL_RUNNING" with state
        // "done" gives the still-running warning that quotes that status.
        status != null -> "Interrupt executed, but the process was still running on the last check — verify on the machine (state: $status)."
        else -> "Interrupt is being delivered ($state). No result is claimed until the worker reports."
    }

    /**
     * Spanish mirror of interruptOutcomeEn, with the same branch order and the same literal codes.
     */
    fun interruptOutcomeEs(status: String?, error: String?, state: String): String = when {
        status == "SUCCESS_VERIFIED" -> "Interrumpido — el servidor verificó que el proceso ya no existe."
        status == "ALREADY_FINISHED" -> "Esa ejecución ya había terminado antes de que llegara la interrupción — no se mató nada. Revisa su respuesta en la lista de misiones."
        error == "external_interrupt_only_for_azreal_spawned" -> "Solo interrumpo ejecuciones que yo inicié para ti. Tus propias sesiones de código están intocables — usa ESC en la ventana de esa sesión."
        state == "failed" -> "La interrupción falló en el worker: ${error ?: "error desconocido"}."
        status != null -> "Interrupción ejecutada, pero el proceso seguía vivo en la última verificación — confirma en la máquina (estado: $status)."
        else -> "La interrupción se está entregando ($state). No afirmo un resultado hasta que el worker lo reporte."
    }

    // ---- Mission list (what did we order / what was accomplished) ----

    /** Verification vocabulary shown to humans. */
    fun verificationBadge(verification: String): String = when (verification) {
        "verified" -> "VERIFIED"
        "reported" -> "REPORTED"
        "canceled" -> "CANCELED"
        "failed" -> "FAILED"
        "in_flight" -> "IN FLIGHT"
        "awaiting_approval" -> "AWAITING APPROVAL"
        "executed_unverified" -> "EXECUTED (UNVERIFIED)"
        else -> verification.uppercase()
    }

    /** One mission row: "1. Worker system report — REPORTED · summary (task abc)". */
    fun missionLineEn(rowNumber: Int, kind: String, verification: String, summary: String?, taskId: String): String {
        // Any kind not listed, including a new worker task type, is shown as "Task (kind)" and is
        // never dropped.
        val label = when (kind) {
            "system.report" -> "Worker system report"
            "shorts.script" -> "Script written"
            "shorts.render" -> "Video rendered"
            "opencode.command" -> "Coding command"
            "opencode.inventory" -> "OpenCode inventory harvest"
            "opencode.run" -> "Coding instruction delivered"
            "opencode.interrupt" -> "Coding run interrupted"
            "ai.infer" -> "Local AI inference"
            "media.play" -> "Music played"
            "media.stop" -> "Music stopped"
            else -> "Task ($kind)"
        }
        val badge = verificationBadge(verification)
        // A null or blank summary adds nothing. Otherwise only the first 90 characters follow a
        // middle dot, so rowNumber 1, "system.report", "reported", null and "abc" gives "1. Worker
        // system report — REPORTED (task abc)".
        val tail = summary?.takeIf { it.isNotBlank() }?.let { " · ${it.take(90)}" } ?: ""
        return "$rowNumber. $label — $badge$tail (task $taskId)"
    }

    /**
     * Same layout as missionLineEn. Only the labels and the word "tarea" are translated, and the
     * badge comes from the shared vocabulary.
     */
    fun missionLineEs(rowNumber: Int, kind: String, verification: String, summary: String?, taskId: String): String {
        val label = when (kind) {
            "system.report" -> "Reporte del sistema"
            "shorts.script" -> "Guion escrito"
            "shorts.render" -> "Video renderizado"
            "opencode.command" -> "Comando de código"
            "opencode.inventory" -> "Inventario de OpenCode"
            "opencode.run" -> "Instrucción de código entregada"
            "opencode.interrupt" -> "Ejecución interrumpida"
            "ai.infer" -> "Inferencia local de IA"
            "media.play" -> "Música reproducida"
            "media.stop" -> "Música detenida"
            else -> "Tarea ($kind)"
        }
        val badge = verificationBadge(verification)
        val tail = summary?.takeIf { it.isNotBlank() }?.let { " · ${it.take(90)}" } ?: ""
        return "$rowNumber. $label — $badge$tail (tarea $taskId)"
    }

    /** Closing sentence: mission total, verified count, then the other non-zero counts. */
    fun missionCountLineEn(counts: Map<String, Int>, totalShown: Int): String {
        // Zero is judged by totalShown alone; counts is not consulted, so a zero total hides any
        // counts passed in.
        if (totalShown == 0) return "No completed-work missions recorded yet."
        val verified = counts.getOrDefault("verified", 0)
        // Zero-valued entries are dropped, and the rest appear in the map's iteration order.
        val others = counts.filter { it.key != "verified" && it.value > 0 }
        // Badges are lowercased, so "in_flight" reads "in flight". For example, counts
        // {verified=3, failed=1, reported=0} with total 4 gives "4 missions: 3 verified, 1
        // failed."
        val rest = others.entries.joinToString("") { (k, v) -> ", $v ${verificationBadge(k).lowercase()}" }
        // The verified count always appears, even when it is 0. totalShown need not equal the sum
        // of counts.
        return "$totalShown missions: $verified verified$rest."
    }

    /**
     * Same rules as the English count line; the other statuses use the same lowercased badge words
     * from verificationBadge.
     */
    fun missionCountLineEs(counts: Map<String, Int>, totalShown: Int): String {
        if (totalShown == 0) return "Todavía no hay misiones con resultado registrado."
        val verified = counts.getOrDefault("verified", 0)
        val others = counts.filter { it.key != "verified" && it.value > 0 }
        val rest = others.entries.joinToString("") { (k, v) -> ", $v ${verificationBadge(k).lowercase()}" }
        return "$totalShown misiones: $verified verificadas$rest."
    }

}
