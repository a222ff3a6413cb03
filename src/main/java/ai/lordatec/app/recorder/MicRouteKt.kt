@file:JvmName("MicRouteKt")

package ai.lordatec.app.recorder

import android.media.AudioDeviceInfo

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
