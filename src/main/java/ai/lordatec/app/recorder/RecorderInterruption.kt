/*
 * Pairs an interruption reason with the finished take that RecorderBus.replaceFinished may
 * rewrite.
 */
package ai.lordatec.app.recorder

data class RecorderInterruption(
    val reason: String,
    val finished: FinishedTake?,
)
