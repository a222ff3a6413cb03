package ai.lordatec.app.recorder

/**
 * Contrary-condition bookkeeping for one threshold alarm.
 */
internal class ConditionState {
    /** Time since which the condition has held, if it does. */
    var sinceMs: Long? = null

    /** Start of a still-undecided contrary run (condition not held right now). */
    var contraryStartT: Long? = null

    /** Whether the alarm has been raised. */
    var raised = false

    /**
     * Resets all three fields, so a later condition starts with no carried-over timing or raised
     * state.
     */
    fun clear() {
        sinceMs = null
        contraryStartT = null
        raised = false
    }
}
