package ai.lordatec.app.billing

/**
 * Eine wiederhergestellte Play-Purchase, bevor sie verifiziert wird.
 *
 * `productId` ist das Provider-Produkt, `token` der Play-Purchase-Token, `intentId` das zugehörige
 * Backend-Produkt.
 */
data class RestoredPurchase(
    val productId: String,
    val token: String,
    val intentId: String,
)
