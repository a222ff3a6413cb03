package ai.lordatec.app.recorder

/**
 * Whether a meter frame gets bands computed: [WithBands] carries the start of
 * the band window, [StateOnly] publishes the state without bands.
 */
internal sealed interface PublishPlan {
    /**
     * sinceMs is where the band window starts, while StateOnly skips band computation entirely.
     */
    data class WithBands(val sinceMs: Long) : PublishPlan
    data object StateOnly : PublishPlan
}
