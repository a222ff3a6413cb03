package ai.lordatec.app.upload

/**
 * The arithmetic of declaring a transfer stuck.
 *
 * Any growth in transferred bytes clears the stall clock; only a stretch
 * without progress reaching the timeout declares the transfer stuck. Owns no
 * clock.
 */
class UploadStallWatchdog(private val timeoutMs: Long, startAtMs: Long) {
  private var lastProgressBytes = 0L
  private var lastProgressAtMs = startAtMs

  /** Feed one observation; true means the transfer has been stuck past the budget. */
  fun poll(currentBytes: Long, nowMs: Long): Boolean {
    // Only strict growth resets the clock. Equal or smaller byte counts, for example a restart
    // from 0, leave the stall timer running.
    if (currentBytes > lastProgressBytes) {
      lastProgressBytes = currentBytes
      lastProgressAtMs = nowMs
      return false
    }
    // Inclusive bound. With timeout 30000 and last progress at 10000, a poll at 40000 returns
    // true.
    return nowMs - lastProgressAtMs >= timeoutMs
  }
}
