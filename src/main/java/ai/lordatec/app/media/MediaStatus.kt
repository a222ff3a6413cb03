package ai.lordatec.app.media

/** Coarse player status, the player-state analogue of [ai.lordatec.app.recorder.RecorderState]. */
enum class MediaStatus(val wireName: String) {
    /**
     * The wireName strings, not the constant names, are the outward values, so keep them stable.
     */
    IDLE("idle"),
    LOADING("loading"),
    READY("ready"),
    PLAYING("playing"),
    PAUSED("paused"),
    ENDED("ended"),
    FAILED("failed"),
}
