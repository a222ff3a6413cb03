@file:JvmName("NativeSharePluginKt")

package ai.lordatec.app.share

/**
 * Version of the `NativeShare` bridge contract, reported by `contractVersion`. Bump it when the
 * plugin's wire shape changes.
 */
const val NATIVE_SHARE_CONTRACT_VERSION = 1
