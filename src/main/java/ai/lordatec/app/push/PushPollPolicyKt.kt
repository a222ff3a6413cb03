@file:JvmName("PushPollPolicyKt")

package ai.lordatec.app.push

// One poll tick's decision: notification, failure-confirmation window and re-arm.
fun statusPollDecision(
    status: String,
    alreadyNotified: Set<String>,
    elapsedSeconds: Long,
    failedSinceSeconds: Long?,
): StatusPollDecision {
    // A FAILED seen now sets (or keeps) the window start; any other status clears it.
    val failedSince = if (status == "FAILED") failedSinceSeconds ?: elapsedSeconds else null
    // A FAILED is reported only once it has been continuously FAILED for at least FAILED_CONFIRM_SECONDS
    // — a real failure qualifies, a transient blip does not — or the ceiling has elapsed.
    val failedConfirmed = status != "FAILED"
        || PushPollPolicy.ceilingReached(elapsedSeconds)
        || (elapsedSeconds - (failedSince ?: elapsedSeconds)) >= PushPollPolicy.FAILED_CONFIRM_SECONDS
    // A null text means this status never notifies, whether or not it is confirmed.
    val text = pushNotificationTextFor(status)
    // Deduplication is per status string. Each status notifies at most once, as long as the caller
    // carries the set across ticks.
    val notify = if (text != null && failedConfirmed && status !in alreadyNotified) text else null
    // A FAILED first seen at 100s is confirmed on a tick at 160s or later, and polling keeps
    // re-arming until READY or the ceiling.
    val reschedule = !PushPollPolicy.isTerminal(status) && !PushPollPolicy.ceilingReached(elapsedSeconds)
    return StatusPollDecision(notify, reschedule, failedSince)
}
