@file:JvmName("UploadSingleFlightKt")

package ai.lordatec.app.upload

/** How long a cancel waits for a running transfer of the take to settle. */
const val CANCEL_SETTLE_TIMEOUT_MS = 8_000L

/** How often [awaitFlightSettled] re-reads [isActive]. */
const val CANCEL_SETTLE_POLL_MS = 100L

/**
 * Blocks until [isActive] reads false, or until [timeoutMs] elapses.
 *
 * Returns whether [isActive] reached false within the budget. The clock and
 * the sleep are injectable.
 */
fun awaitFlightSettled(
  isActive: () -> Boolean,
  timeoutMs: Long = CANCEL_SETTLE_TIMEOUT_MS,
  pollMs: Long = CANCEL_SETTLE_POLL_MS,
  now: () -> Long = { System.currentTimeMillis() },
  sleep: (Long) -> Unit = { Thread.sleep(it) },
): Boolean {
  // The deadline is fixed once, at the start. With the defaults that allows roughly 8000 / 100 =
  // 80 polls.
  val deadline = now() + timeoutMs
  while (isActive()) {
    // isActive is read before the deadline, so an already-settled flight returns true even with a
    // zero timeout.
    if (now() >= deadline) return false
    sleep(pollMs)
  }
  return true
}
