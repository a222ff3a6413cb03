package ai.lordatec.app.recorder

const val NATIVE_RECORDER_CONTRACT_VERSION = 8
const val MIC_ALIAS = "microphone"
const val NOTIFY_ALIAS = "notifications"
private const val PLUGIN_TAG = "LordatecRecorderPlugin"

/**
 * True when the store holds no outcome that recovery could overwrite: no start
 * in flight, idle state, no finished take and no interruption.
 */
internal fun nothingToRecoverOver(): Boolean {
    // Checked apart from the snapshot, because a pending start must block recovery even while the
    // state still reads IDLE.
    if (StartInFlight.pending) return false
    val snap = RecorderBus.snapshot
    return snap.state == RecorderState.IDLE && snap.finished == null && snap.interruption == null
}

/**
 * Orphan recovery: adopt the first of [candidates] as the finished outcome.
 * No-op when the store already has an outcome or there is no candidate.
 * Returns whether an outcome was adopted.
 */
internal fun recoverOrphanTake(
    candidates: List<RecoveredTake>,
): Boolean {
    if (!nothingToRecoverOver()) return false
    // Only the first candidate is adopted and the rest are ignored, so candidate order decides
    // which take wins.
    val orphan = candidates.firstOrNull() ?: return false
    val take = orphan.take
    // A candidate with an error code is surfaced as an interruption; any code other
    // than "recovered_from_stub" is reported as "mic_lost".
    val interruption = orphan.errorCode?.let {
        RecorderInterruption(if (it == "recovered_from_stub") it else "mic_lost", take)
    }
    // elapsedMs comes from whole seconds, so a 12 s take reports 12000 ms and any sub-second part
    // is lost.
    val recovered = RecorderSnapshot(
        state = RecorderState.STOPPED,
        elapsedMs = take.durationSeconds * 1000L,
        captureGapMs = take.captureGapMs,
        interruption = interruption,
        finished = take,
        error = orphan.errorCode,
    )
    RecorderBus.publish(recovered)
    return true
}

/**
 * True when [handle] is the liveTakeId of the take this process is currently recording.
 */
internal fun isLiveTakeHandle(handle: String): Boolean =
    RecorderBus.snapshot.liveTakeId == handle
