@file:JvmName("NativeHapticsPluginKt")

package ai.lordatec.app.haptics

import android.view.HapticFeedbackConstants

// Which HapticFeedbackConstants value backs each platform-neutral pattern; null for unknown kinds.
// REJECT and CONFIRM need Android 11 (API 30); below that LONG_PRESS and VIRTUAL_KEY stand in.
const val NATIVE_HAPTICS_CONTRACT_VERSION: Int = 1

/**
 * For example, ("reject", 29) gives LONG_PRESS, ("reject", 30) gives REJECT, and a null or unknown
 * kind gives null.
 */
fun hapticConstant(kind: String?, sdk: Int): Int? = when (kind) {
    "reject" -> if (sdk >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
    "tick" -> HapticFeedbackConstants.CLOCK_TICK
    "press" -> HapticFeedbackConstants.VIRTUAL_KEY
    "confirm" -> if (sdk >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
    else -> null
}
