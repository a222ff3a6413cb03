package ai.lordatec.app.billing

/**
 * The outcome of a purchase attempt: `purchased`, `canceled`, `owned` or
 * `unavailable`.
 */
data class PurchaseResult(
    val outcome: String,
    // Null except for `purchased` outcomes.
    val token: String?,
) {
    companion object {
        val CANCELED = PurchaseResult("canceled", null)
        val UNAVAILABLE = PurchaseResult("unavailable", null)
        val OWNED = PurchaseResult("owned", null)

        /**
         * A purchase without a token is reported as unavailable, so `purchased` always carries a
         * non-empty token.
         */
        fun purchased(token: String?): PurchaseResult = if (token.isNullOrEmpty()) UNAVAILABLE else PurchaseResult("purchased", token)
    }
}
