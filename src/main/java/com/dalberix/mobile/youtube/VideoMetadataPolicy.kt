/*
 * Checks a VideoDraft against title, description and tag length limits, the allowed privacy values
 * and the rule that scheduling needs private privacy. validate throws PolicyViolation at the first
 * check that fails.
 */
package com.dalberix.mobile.youtube

/**
 * Validates video metadata against length, privacy and scheduling rules.
 */
object VideoMetadataPolicy {
    /** Limits on video metadata. */
    const val MAX_TITLE = 100
    const val MAX_DESCRIPTION = 5_000
    const val MAX_TAGS_TOTAL = 500
    const val DEFAULT_CATEGORY_ID = "22" // default YouTube category id

    fun validate(draft: VideoDraft) {
        if (draft.title.isBlank()) throw PolicyViolation("title", "required")
        if (draft.title.length > MAX_TITLE) {
            throw PolicyViolation("title", "exceeds $MAX_TITLE characters")
        }
        if (draft.description.length > MAX_DESCRIPTION) {
            throw PolicyViolation("description", "exceeds $MAX_DESCRIPTION characters")
        }
        // Adds one separator between each pair of tags: for "ab" and "cd" this is 2+2+1=5, and an
        // empty list gives 0+1-1=0.
        if (draft.tags.sumOf { it.length } + draft.tags.size.coerceAtLeast(1) - 1 > MAX_TAGS_TOTAL) {
            throw PolicyViolation("tags", "total length exceeds $MAX_TAGS_TOTAL")
        }
        if (draft.privacy !in setOf("public", "unlisted", "private")) {
            throw PolicyViolation("privacy", "invalid value: ${draft.privacy}")
        }
        // Any non-null publish time, even an empty string, requires privacy private.
        if (draft.publishAtIso8601 != null && draft.privacy != "private") {
            throw PolicyViolation("publishAt", "scheduled publication requires privacy=private")
        }
    }

    /**
     * True for any non-null publishAtIso8601; neither this nor validate checks the string's
     * format.
     */
    fun scheduledPublication(draft: VideoDraft): Boolean = draft.publishAtIso8601 != null

    data class VideoDraft(
        val title: String,
        val description: String,
        val tags: List<String>,
        /** One of "public", "unlisted", "private". */
        val privacy: String,
        /** ISO-8601, only valid with privacy "private". */
        val publishAtIso8601: String? = null,
    )

    class PolicyViolation(field: String, reason: String) :
        IllegalStateException("[$field] $reason")
}
