package ai.lordatec.app.attribution

/**
 * Channel-specific attribution settings for this build.
 */
object AttributionChannel {
    /** The default Adtrace tracker for this channel, or null for none. */
    val DEFAULT_TRACKER: String? = "YOUR_DEFAULT_TRACKER"
}
