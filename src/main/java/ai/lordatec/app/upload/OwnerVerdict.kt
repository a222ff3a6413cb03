package ai.lordatec.app.upload

/**
 * The verdict of the owner check.
 */
enum class OwnerVerdict {
    /**
     * These are the only outcomes the owner check can report.
     */
    PROCEED,

    REFUSE,

    RETRY,
}
