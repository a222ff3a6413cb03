package ai.lordatec.app.push

// What one poll tick resolves to. [failedSince] is carried across ticks so a FAILED is confirmed only
// once it has stayed FAILED for FAILED_CONFIRM_SECONDS before notifying (a transient blip must not
// notify); the caller persists it, storing -1 when it is null.
data class StatusPollDecision(
    // Set only when this tick's status warrants a localized notification (else null — nothing posted).
    val notify: PushNotificationText?,
    // Re-arm with the next backoff when the recording is not READY and the ceiling has not been reached.
    val reschedule: Boolean,
    // Elapsed seconds at which the current continuous FAILED streak began, or null when the status is not FAILED.
    val failedSince: Long?,
)
