@file:JvmName("TakeTrimKt")

package ai.lordatec.app.recorder

/**
 * The refusal shared by the trim verbs: a take that is still live or whose
 * upload is in flight may not be trimmed. The caller binds both predicates.
 */
fun trimRefusal(handle: String, isLive: (String) -> Boolean, isUploading: (String) -> Boolean): String? =
    when {
        // Live is checked first, so a take that is both live and uploading reports "live_take".
        isLive(handle) -> "live_take"
        isUploading(handle) -> "upload_in_flight"
        else -> null
    }

/**
 * A `cut_ms` arg as Long, or null for anything not a finite number.
 * Non-finite doubles are rejected explicitly.
 */
fun trimMsArg(raw: Any?): Long? {
    val value = (raw as? Number)?.toDouble() ?: return null
    // Math.round rounds half up (2.5 → 3, -2.5 → -2) and clamps past the Long range. Negative
    // values pass here, and applyIn rejects them.
    return if (value.isFinite()) Math.round(value) else null
}
