package ai.lordatec.app.recorder

/** A recovered take together with an optional error code. */
data class RecoveredTake(
    val take: FinishedTake,
    val errorCode: String?,
)
