/*
 * MasterNarrative builds the Master's English and Spanish summary sentences from facts the caller
 * passes in, and keeps no state between calls. The OpenCode summaries first check availability,
 * then whether the counts are complete, and quote numbers only when both checks pass. The task
 * narratives look up a phrase for the task kind, then wrap it in a sentence chosen by state.
 * Unknown kinds or states are echoed verbatim, so the output never fails. The lane lines insert
 * whatever labels the caller passes.
 */
package com.dalberix.mobile.master

/**
 * English and Spanish wording for the Master's summaries. These are pure
 * string functions with no Android dependencies: callers pass in the facts and
 * the sentence shape lives here.
 */
object MasterNarrative {
    const val PRELIMINARY_ETA_EN = "Estimating — insufficient production history for precise times yet."
    const val PRELIMINARY_ETA_ES =
        "Estimando — todavía no hay historial de producción suficiente para tiempos precisos."

    /**
     * The branch order matters: when available is false, no count is read. Only total, active and
     * idle decide completeness, and processes does not. For example, total=3, active=1, idle=null
     * gives the incomplete message.
     */
    fun openCodeSummaryEn(f: OpenCodeFacts): String = if (!f.available) {
        "I don't have an OpenCode session inventory yet on this deployment — " +
            "nothing is harvested right now, so I refuse to quote numbers I can't see."
    } else if (f.total == null || f.active == null || f.idle == null) {
        "An OpenCode snapshot was taken" + (f.observedAt?.let { " at $it" } ?: "") +
            ", but the totals came back incomplete — check the Command Center for details."
    } else {
        // When processes is null the whole parenthetical is dropped, including the observed time.
        // For example, processes=2 with observedAt=null gives " (from 2 OpenCode processes,
        // observed recently)".
        val from = f.processes?.let { " (from $it OpenCode processes, observed ${f.observedAt ?: "recently"})" }.orEmpty()
        "${f.total} OpenCode sessions on your computer right now: ${f.active} active, " +
            "${f.idle} idle$from"
    }

    /**
     * Unlike the English version, this one never mentions processes and always ends with the
     * observed time, using "hace poco" when it is null.
     */
    fun openCodeSummaryEs(f: OpenCodeFacts): String = if (!f.available) {
        "Todavía no tengo un inventario de sesiones de OpenCode en este despliegue — " +
            "nada ha sido recolectado, así que no menciono números que no puedo ver."
    } else if (f.total == null || f.active == null || f.idle == null) {
        "Se tomó una instantánea de OpenCode" + (f.observedAt?.let { " a las $it" } ?: "") +
            ", pero los totales llegaron incompletos — revisa el centro de mando para más detalles."
    } else {
        "${f.total} sesiones de OpenCode: ${f.active} activas, ${f.idle} inactivas " +
            "(visto ${f.observedAt ?: "hace poco"})."
    }

    fun taskNarrativeEn(kind: String, state: String): String {
        // Any kind not listed here still yields readable text through the else branch, which
        // embeds the raw kind.
        val what = when (kind) {
            "ai.infer" -> "Local AI inference"
            "opencode.command" -> "Coding command"
            "opencode.inventory" -> "OpenCode inventory harvest"
            "shorts.script" -> "Script writing"
            "shorts.render" -> "Video rendering"
            "media.play" -> "Music playback on your computer"
            "media.stop" -> "Music stop on your computer"
            "bluesky.status" -> "Bluesky status snapshot"
            "system.report" -> "Worker system report"
            else -> "Task (kind: $kind)"
        }
        // "leased" is worded as running now. Any unlisted state is echoed as given, so new states
        // need no change here to render.
        return when (state) {
            "queued" -> "$what queued."
            "leased" -> "$what running now."
            "done" -> "$what completed."
            "failed" -> "$what FAILED."
            "canceled" -> "$what was canceled."
            "awaiting_approval" -> "$what is waiting for your approval."
            else -> "$what is in state $state."
        }
    }

    fun taskNarrativeEs(kind: String, state: String): String {
        // These kinds must stay in step with taskNarrativeEn's table. Otherwise the two languages
        // describe the same task differently.
        val what = when (kind) {
            "ai.infer" -> "Inferencia local de IA"
            "opencode.command" -> "Comando de código"
            "opencode.inventory" -> "Recolecta de inventario OpenCode"
            "shorts.script" -> "Escritura de guion"
            "shorts.render" -> "Render de video"
            "media.play" -> "Reproducción de música en tu computadora"
            "media.stop" -> "Parada de música en tu computadora"
            "bluesky.status" -> "Instantánea de Bluesky"
            "system.report" -> "Reporte del sistema del worker"
            else -> "Tarea (kind: $kind)"
        }
        // These states must stay in step with taskNarrativeEn's states, including the verbatim
        // fallback.
        return when (state) {
            "queued" -> "$what en cola."
            "leased" -> "$what corriendo ahora."
            "done" -> "$what completada."
            "failed" -> "$what FALLÓ."
            "canceled" -> "$what fue cancelada."
            "awaiting_approval" -> "$what está esperando tu aprobación."
            else -> "$what está en estado $state."
        }
    }

    /**
     * Script generation is always reported as live, whatever labels are passed. The two lane
     * labels appear exactly as given.
     */
    fun shortsLaneEn(renderLane: String, uploadLane: String): String =
        "Video lanes — script generation live; render lane: $renderLane; upload lane: $uploadLane."

    fun shortsLaneEs(renderLane: String, uploadLane: String): String =
        "Carriles de video — guion vivo; render: $renderLane; upload: $uploadLane."

    /**
     * When available is false no counts are read. When it is true, any count can still be null,
     * and both summaries report that case as incomplete.
     */
    data class OpenCodeFacts(
        val processes: Int?,
        val active: Int?,
        val idle: Int?,
        val total: Int?,
        val observedAt: String?,
        val available: Boolean,
    )
}
