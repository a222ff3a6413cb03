package ai.lordatec.app.recorder

import java.util.concurrent.CopyOnWriteArrayList

/** Default WebView visibility. */
internal const val DEFAULT_WEBVIEW_VISIBILITY: Boolean = true

/**
 * Single source of truth for the recorder state. Consumers subscribe here
 * instead of depending on the recorder directly.
 */
object RecorderBus {
    @Volatile
    var snapshot: RecorderSnapshot = RecorderSnapshot()
        private set

    private val listeners = CopyOnWriteArrayList<(RecorderSnapshot) -> Unit>()
    private val writeLock = Any()

    fun publish(next: RecorderSnapshot) {
        // The lock orders this write against replaceFinished's read-modify-write, while listeners
        // run outside it on the publishing thread.
        synchronized(writeLock) { snapshot = next }
        for (listener in listeners) {
            // A throwing listener is swallowed, so the remaining listeners still receive the
            // snapshot.
            runCatching { listener(next) }
        }
    }

    /**
     * Atomically transforms finished-take slots whose handle matches.
     *
     * Returns `true` when a finished layer matched. A `null` result keeps the
     * top-level finished take as it was, but clears the interruption's take.
     */
    fun replaceFinished(handle: String, transform: (FinishedTake) -> FinishedTake?): Boolean =
        synchronized(writeLock) {
            val current = snapshot
            val finished = current.finished?.takeIf { it.handle == handle }
            val interruptionFinished = current.interruption?.finished
                ?.takeIf { it.handle == handle }
            if (finished == null && interruptionFinished == null) return false
            // A null transform result keeps the top-level take unchanged.
            val nextFinished = finished?.let(transform) ?: current.finished
            // Only the snapshot changes here, so listeners are not notified until the next
            // publish.
            snapshot = current.copy(
                finished = nextFinished,
                interruption = if (interruptionFinished != null) {
                    // The transform runs again for the interruption's take, and a null result is
                    // stored as null.
                    current.interruption?.copy(finished = transform(interruptionFinished))
                } else {
                    current.interruption
                },
            )
            true
        }

    /**
     * Consume terminal state after a finished-take handoff.
     *
     * Publishing a fresh idle snapshot makes the finished, interruption and
     * stopped layers one-shot.
     */
    fun consumeFinished() {
        val current = snapshot
        // With nothing to consume, no idle snapshot is published, so listeners see no redundant
        // update.
        if (current.finished == null && current.interruption == null &&
            current.state != RecorderState.STOPPED
        ) return
        publish(RecorderSnapshot(state = RecorderState.IDLE))
    }

    /** Registers a listener; the current snapshot is delivered immediately. */
    fun subscribe(listener: (RecorderSnapshot) -> Unit): () -> Unit {
        // The listener is added before the initial delivery, so no publish in between is missed.
        listeners.add(listener)
        runCatching { listener(snapshot) }
        return { listeners.remove(listener) }
    }

    /**
     * Listeners are dropped too, so no subscriber leaks from one test into the next.
     */
    fun resetForTest() {
        listeners.clear()
        synchronized(writeLock) { snapshot = RecorderSnapshot() }
    }
}
