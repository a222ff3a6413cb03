package ai.lordatec.app.billing

import androidx.lifecycle.Lifecycle

/**
 * Decides whether a confirmation window answers: always when there is no
 * lifecycle state or it is finishing; otherwise only if it never left the
 * resumed state and is resumed now.
 */
fun watchdogVerdict(
    state: Lifecycle.State?,
    finishing: Boolean,
    everLeftResumed: Boolean,
): WatchdogVerdict {
    if (state == null || finishing) return WatchdogVerdict.ANSWER
    // Leaving the resumed state is permanent. The window stands down even if it is RESUMED again.
    if (everLeftResumed) return WatchdogVerdict.STAND_DOWN
    return if (state.isAtLeast(Lifecycle.State.RESUMED)) WatchdogVerdict.ANSWER else WatchdogVerdict.STAND_DOWN
}

/**
 * Reduces what Play offered to the requested products, in requested order.
 *
 * Never introduces an ID: requested ids Play did not offer are skipped, and
 * when Play repeats an id its last entry is kept.
 */
fun confirmedProducts(
    requested: List<String>,
    offered: List<MarketProduct>,
): List<MarketProduct> {
    // A later duplicate overwrites an earlier one. For example, requested [a, b] with offered [b,
    // a, a] yields the second a, then b.
    val byId = LinkedHashMap<String, MarketProduct>()
    for (product in offered) byId[product.productId] = product
    return requested.mapNotNull { byId[it] }
}
