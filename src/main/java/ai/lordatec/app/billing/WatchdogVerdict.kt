/*
 * Declares a two-value enum with no fields or behaviour of its own.
 */
package ai.lordatec.app.billing

/** Das Watchdog-Urteil. */
enum class WatchdogVerdict {
    ANSWER,

    STAND_DOWN,
}
