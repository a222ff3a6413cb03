/*
 * Counts outstanding upload claims; active holds while any remain, and release never drops the
 * count below zero.
 */
package ai.lordatec.app.recorder

import java.util.concurrent.atomic.AtomicInteger

object UploadForegroundClaim {
  private val count = AtomicInteger(0)
  val active: Boolean get() = count.get() > 0

  fun claim() { count.incrementAndGet() }

  fun release() { count.updateAndGet { current -> if (current > 0) current - 1 else 0 } }

  /** Resets the claim count; for tests. */
  fun resetForTest() { count.set(0) }
}
