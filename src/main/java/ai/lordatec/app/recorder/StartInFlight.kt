package ai.lordatec.app.recorder

/** [pending] is true while a recording start is in flight. */
object StartInFlight {
    /**
     * Writes become visible to other threads, but a read followed by a write is not atomic.
     */
    @Volatile
    var pending: Boolean = false
}
