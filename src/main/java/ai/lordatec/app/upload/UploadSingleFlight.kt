package ai.lordatec.app.upload

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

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

/**
 * Coalesces concurrent uploads of the same take into a single transfer.
 *
 * A caller that finds its take already being uploaded does not start a
 * competing transfer. It joins: it waits on the transfer that is already
 * running and receives that transfer's result.
 */
object UploadSingleFlight {

    /** How often a withdrawal is noticed while waiting on another party's result. */
    internal const val JOIN_POLL_MS = 1_000L

    private class Flight {
        /** Joiners wait here; completed with the transfer's result, or Unexpected if it threw. */
        val result = CompletableFuture<TransferResult>()

        /** Waiters registered on this exact flight. */
        val joiners = AtomicInteger(0)
    }

    private val flights = ConcurrentHashMap<String, Flight>()

    /** Whether a transfer for [key] is running right now. */
    fun isActive(key: String): Boolean = flights.containsKey(key)

    /**
     * Runs [transfer] when no flight for [key] exists. Otherwise joins the
     * existing flight, waiting until either it finishes or [stillWanted] turns
     * false.
     *
     * @param stillWanted checked while waiting; false means the caller no longer
     *   wants the result.
     */
    fun run(
        key: String,
        stillWanted: () -> Boolean = { true },
        transfer: () -> TransferResult,
    ): Outcome {
        val flight = Flight()
        // putIfAbsent makes exactly one caller per key the owner that runs the transfer. When a
        // flight already exists, the fresh Flight built above is discarded unused.
        val existing = flights.putIfAbsent(key, flight)
        if (existing == null) {
            var ran: TransferResult? = null
            return try {
                val r = transfer()
                ran = r
                Outcome(r, joined = false)
            } finally {
                // The two-argument remove drops the entry only while it still maps to this flight,
                // so a newer flight under the same key is never evicted. It runs before complete,
                // so a joiner that wakes with the result already sees isActive(key) as false.
                flights.remove(key, flight)
                // Completed in finally so joiners are never left waiting when transfer() throws.
                // In that case ran stays null and joiners get Unexpected, while the exception
                // still reaches the owner.
                flight.result.complete(ran ?: TransferResult.Unexpected("transfer threw", "Throwable"))
            }
        }
        // Counted against `existing`, not the map: the map's occupant can change
        // under us, the object this caller looked up cannot.
        existing.joiners.incrementAndGet()
        return try {
            Outcome(join(existing.result, stillWanted), joined = true)
        } finally {
            existing.joiners.decrementAndGet()
        }
    }

    /** Waits for another party's result while the caller still wants it. */
    private fun join(
        result: CompletableFuture<TransferResult>,
        stillWanted: () -> Boolean,
    ): TransferResult {
        // Checked before the first wait, so a caller that is already unwanted returns Aborted at
        // once. A withdrawal is noticed within about JOIN_POLL_MS.
        while (stillWanted()) {
            try {
                return result.get(JOIN_POLL_MS, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // Still running: check for withdrawal, then keep waiting.
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that get() cleared, so callers further up still see
                // it.
                Thread.currentThread().interrupt()
                return TransferResult.Aborted("interrupted while joined to a running transfer")
            }
        }
        // This Aborted covers only this joiner; the owner's transfer keeps running.
        return TransferResult.Aborted("withdrawn while joined to a running transfer")
    }

    /**
     * @property result what happened (ours, or the flight we joined).
     * @property joined true when this caller did not transfer the bytes itself.
     */
    data class Outcome(val result: TransferResult, val joined: Boolean)

    /** Joiners currently waiting on [key]'s flight. */
    internal fun joinerCount(key: String): Int = flights[key]?.joiners?.get() ?: 0
}
