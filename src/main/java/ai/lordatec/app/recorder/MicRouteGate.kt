package ai.lordatec.app.recorder

/**
 * The platform calls [MicRoute.acquire] relies on, kept apart from
 * `AudioManager` so the decision logic does not depend on it.
 */
interface MicRouteGate {
    /** Connectable inputs, as enumerated right now. */
    fun inputs(): List<MicDevice>

    /** Starts routing the microphone to [device]; returns whether it succeeded. */
    @Throws(InterruptedException::class)
    fun activate(device: MicDevice): Boolean

    /** Gives the route back. */
    fun deactivate()
}
