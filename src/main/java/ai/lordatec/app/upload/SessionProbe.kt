package ai.lordatec.app.upload

/**
 * The session probe's outcome: the HTTP status of the check and the response body.
 */
data class SessionProbe(val status: Int, val body: String)
