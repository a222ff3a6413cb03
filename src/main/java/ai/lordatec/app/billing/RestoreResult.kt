package ai.lordatec.app.billing

/**
 * The restored [purchases] and the number of entries [dropped] on the way.
 */
data class RestoreResult(
    val purchases: List<RestoredPurchase>,
    val dropped: Int,
) {
    companion object {
        /**
         * Shared empty result with no purchases and nothing dropped. It is used when no billing
         * source exists.
         */
        val NOTHING = RestoreResult(emptyList(), 0)
    }
}
