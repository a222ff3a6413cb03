package ai.lordatec.app.billing

import android.app.Activity

/**
 * Der Play-Billing-Vertrag hinter einem Interface, damit die Aufrufer ohne Play Services testbar bleiben.
 * Jede Antwort kommt über den jeweiligen `callback`.
 */
interface StoreBillingSource {
    /** Produktdetails zu den Provider-Produkt-IDs. */
    fun products(productIds: List<String>, callback: (List<MarketProduct>) -> Unit)

    /** Startet den Kauf-Flow für ein Provider-Produkt und das zugehörige Backend-Produkt. */
    fun purchase(activity: Activity, productId: String, intentId: String, callback: (PurchaseResult) -> Unit)

    /** „Käufe wiederherstellen“. */
    fun restorePurchases(callback: (RestoreResult) -> Unit)

    /** Konsumiert eine Purchase; der Callback meldet, ob das gelungen ist. */
    fun consume(productId: String, token: String, callback: (Boolean) -> Unit)

    /** Gibt die Billing-Ressourcen frei. */
    fun dispose()
}
