package ai.lordatec.app.recorder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Picks the first input of the most preferred type in [BLUETOOTH_MIC_TYPES],
 * or null when there is none.
 */
fun selectMicDevice(inputs: List<MicDevice>): MicDevice? =
    BLUETOOTH_MIC_TYPES.firstNotNullOfOrNull { type -> inputs.firstOrNull { it.type == type } }

/** Label reported by a routed [MicRoute]. */
internal const val BLUETOOTH_LABEL = "bluetooth"

/** Bluetooth microphone types in order of preference: BLE headset first, then SCO. */
internal val BLUETOOTH_MIC_TYPES = listOf(
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
)

/**
 * The time the route was lost: [elapsedMs] when the active device is among
 * the removed ones, null otherwise or without an active device.
 */
fun routeLostAt(
    removedIds: List<Int>,
    activeId: Int?,
    elapsedMs: Long,
): Long? {
    // Without an active device there is no route to lose.
    if (activeId == null) return null
    // E.g. removedIds [3, 7], activeId 7, elapsedMs 1200 gives 1200; activeId 4 gives null.
    return if (activeId in removedIds) elapsedMs else null
}

/**
 * Whether a requested route is confirmed: the capture is routed to a
 * Bluetooth microphone type.
 */
fun routeConfirmed(
    routedDeviceType: Int?,
    requested: MicDevice?,
): Boolean = requested != null && routedDeviceType != null && routedDeviceType in BLUETOOTH_MIC_TYPES

/** Keeps the [previous] verdict while the routed device type is unknown. */
fun routeVerdict(previous: Boolean, routedDeviceType: Int?, requested: MicDevice?): Boolean =
    when (routedDeviceType) {
        // An unknown type keeps the last verdict, so a transient gap does not flip it.
        null -> previous
        else -> routeConfirmed(routedDeviceType, requested)
    }

/**
 * What to log about a route that is not confirmed, given the previous
 * definite verdict.
 */
fun routeClaimLog(
    previousDefinite: Boolean?,
    routedDeviceType: Int?,
    requested: MicDevice?,
): RouteClaimLog =
    if (routedDeviceType == null) {
        // Nothing to judge yet.
        RouteClaimLog.NONE
    } else if (routeConfirmed(routedDeviceType, requested)) {
        // A confirmed route needs no log.
        RouteClaimLog.NONE
    } else if (previousDefinite == null) {
        // No definite verdict before this one, so the route was never confirmed.
        RouteClaimLog.NEVER_CONFIRMED
    } else if (previousDefinite) {
        // A route that was confirmed before is no longer.
        RouteClaimLog.WITHDRAWN
    } else {
        // Already unconfirmed before, so a lasting failure is logged only once.
        RouteClaimLog.NONE
    }

/**
 * The platform's claim on the microphone input for one capture. It is either
 * a Bluetooth microphone the platform agreed to route to ([Routed]) or no
 * route at all ([Inert]), in which case the capture runs on the phone mic.
 */
sealed interface MicRoute {

    /** The id of [device], or null without a route. */
    val deviceId: Int? get() = device?.id

    /** The device the route was set up for; null without a route. */
    val device: MicDevice?

    /** Label of the routed input; null without a route. */
    val deviceLabel: String?

    /** Hands the route back to the platform. Idempotent; a no-op for [Inert]. */
    fun release()

    /**
     * The no-route case. Stateless: [release] is a no-op, so a capture that
     * never held a route never touched the platform either.
     */
    data object Inert : MicRoute {
        override val device: MicDevice? = null
        override val deviceLabel: String? = null
        override fun release() = Unit
    }

    /** An activated route whose [release] gives it back to the platform. */
    private class Routed(
        override val device: MicDevice,
        private val gate: MicRouteGate,
        private val warn: (String, Throwable?) -> Unit,
    ) : MicRoute {
        override val deviceLabel: String = BLUETOOTH_LABEL
        private val released = AtomicBoolean(false)

        override fun release() {
            // Only the first call gets past this check, so deactivate runs at most once even when
            // release is called repeatedly or from several threads.
            if (released.compareAndSet(false, true)) {
                runCatching { gate.deactivate() }
                    .onFailure { warn("tearing down the Bluetooth route failed", it) }
            }
        }
    }

    companion object {
        private const val TAG = "MicRoute"

        /** Upper bound for waiting on SCO establishment. */
        private const val SCO_TIMEOUT_MS = 3_000L

        /**
         * Picks and attaches a microphone. Returns [Inert] when no Bluetooth
         * microphone is found or it cannot be attached; failures are reported
         * through [warn].
         */
        fun acquire(gate: MicRouteGate, warn: (String, Throwable?) -> Unit): MicRoute {
            // A failure while enumerating inputs falls back to the phone mic without touching the
            // route.
            val inputs = runCatching { gate.inputs() }
                .onFailure { warn("could not enumerate inputs; using the phone mic", it) }
                .getOrNull() ?: return Inert
            // No BLE headset or SCO input means no warning and no platform call beyond
            // enumeration.
            val pick = selectMicDevice(inputs) ?: return Inert

            val activated = runCatching { gate.activate(pick) }
                .onFailure {
                    // An interrupt is kept on the thread, so its caller still sees the cancellation.
                    if (it is InterruptedException) Thread.currentThread().interrupt()
                    warn("Bluetooth route refused; using the phone mic", it)
                }
                .getOrNull()
            // Covers both a false result and null, which is what a thrown activate (including an
            // interrupt) becomes.
            if (activated != true) {
                // A route that did not come up may still be half open; tear it down.
                runCatching { gate.deactivate() }
                    .onFailure { warn("tearing down a half-open route failed", it) }
                return Inert
            }

            // From here the returned Routed is the only owner of the route; its release is what
            // gives it back.
            return Routed(pick, gate, warn)
        }

        /** Android wiring: the real `AudioManager`, or [Inert] without one. */
        fun acquire(audioManager: AudioManager?, context: Context): MicRoute {
            audioManager ?: return Inert
            return acquire(
                gate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API 31 and up uses the communication-device model; older releases fall back
                    // to SCO.
                    CommunicationDeviceGate(audioManager)
                } else {
                    ScoGate(audioManager, context)
                },
                warn = ::androidWarn,
            )
        }

        private fun androidWarn(message: String, thrown: Throwable?) {
            // Without a throwable this is informational, e.g. nothing to report beyond the
            // message.
            if (thrown == null) Log.i(TAG, message) else Log.w(TAG, message, thrown)
        }

        /** API 31+: the communication-device model. */
        private class CommunicationDeviceGate(
            private val audioManager: AudioManager,
        ) : MicRouteGate {
            override fun inputs(): List<MicDevice> = audioManager.availableCommunicationDevices
                .map { MicDevice(id = it.id, type = it.type) }

            override fun activate(device: MicDevice): Boolean {
                // MicDevice holds only id and type, so the AudioDeviceInfo is looked up again; a
                // device gone since inputs() yields false.
                val info = audioManager.availableCommunicationDevices
                    .firstOrNull { it.id == device.id }
                    ?: return false
                return audioManager.setCommunicationDevice(info)
            }

            override fun deactivate() = audioManager.clearCommunicationDevice()
        }

        /**
         * Below API 31: SCO. Establishment is asynchronous, so [activate] waits
         * on a one-shot latch released by `ACTION_SCO_AUDIO_STATE_UPDATED`, at
         * most [SCO_TIMEOUT_MS].
         */
        private class ScoGate(
            private val audioManager: AudioManager,
            private val context: Context,
        ) : MicRouteGate {
            override fun inputs(): List<MicDevice> = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .map { MicDevice(id = it.id, type = it.type) }

            @Throws(InterruptedException::class)
            override fun activate(device: MicDevice): Boolean {
                // Without off-call SCO no route can start, and no receiver has been registered
                // yet.
                if (!audioManager.isBluetoothScoAvailableOffCall) return false
                val connected = CountDownLatch(1)
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent?,
                    ) {
                        // A null intent or a missing extra never matches CONNECTED, so it cannot
                        // release the latch.
                        val state = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) connected.countDown()
                    }
                }
                // Registered before startBluetoothSco so a fast CONNECTED broadcast is not missed.
                context.registerReceiver(
                    receiver,
                    IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
                )
                try {
                    audioManager.startBluetoothSco()
                    audioManager.setBluetoothScoOn(true)
                    // False after the timeout without a CONNECTED state; acquire then tears the
                    // route down.
                    return connected.await(SCO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                } finally {
                    // Runs on success, timeout and interrupt alike; a failure to unregister is
                    // swallowed.
                    runCatching { context.unregisterReceiver(receiver) }
                }
            }

            override fun deactivate() {
                // Undoes activate in reverse order.
                audioManager.setBluetoothScoOn(false)
                audioManager.stopBluetoothSco()
            }
        }
    }
}
