/*
 * Recorder states, each with a wireName equal to its lowercased constant name.
 */
package ai.lordatec.app.recorder

enum class RecorderState(val wireName: String) {
    IDLE("idle"),
    REQUESTING("requesting"),
    DENIED("denied"),
    RECORDING("recording"),
    PAUSED("paused"),
    STOPPED("stopped"),
}
