package ai.lordatec.app.upload

/**
 * Three constants only; their ordinal() and compareTo follow the declaration order DELIVERED,
 * RETRY, GIVE_UP.
 */
enum class WorkerVerdict { DELIVERED, RETRY, GIVE_UP }
