package ai.lordatec.app.recorder

/** Trim state of one take; absent ⇒ untrimmed. The preserved full take needs no field on
 * this record — the existence of `<handle>.full.m4a` is the flag. */
data class TakeTrimRecord(
    /** Kept duration in milliseconds. */
    val keptMs: Long,
)
