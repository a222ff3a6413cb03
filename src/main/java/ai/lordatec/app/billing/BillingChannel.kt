package ai.lordatec.app.billing

import android.content.Context

/**
 * Carries whether this flavor sells natively and which [StoreBillingSource]
 * it ships.
 */
object BillingChannel {
    /**
     * Whether this flavor sells through a native store.
     */
    const val SELLS_NATIVELY = false

    /** Returns no billing source for this flavor. */
    fun source(context: Context): StoreBillingSource? {
        // Null makes NativeBillingPlugin fall back on every call: nothing offered, nothing owned,
        // purchases unavailable.
        return null
    }
}
