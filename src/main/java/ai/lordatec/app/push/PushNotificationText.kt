package ai.lordatec.app.push

import ai.lordatec.app.R

/**
 * The wordings a recording's status or an FCM `event` maps to. [name] is what the status poll
 * reports to the notified endpoint.
 */
enum class PushNotificationText(val textRes: Int) {
    READY(R.string.push_ready),
    FAILED(R.string.push_failed),
    NAMING(R.string.push_naming),
    SERIES_READY(R.string.push_series_ready),
}

/** The wording for a known event or status, e.g. "READY"; null for any other. */
fun pushNotificationTextFor(event: String): PushNotificationText? =
    PushNotificationText.entries.firstOrNull { it.name == event }
