package ai.lordatec.app.billing

/**
 * A store product id and its price as rendered by the store.
 */
data class MarketProduct(
    val productId: String,
    val price: String,
)
