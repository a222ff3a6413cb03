/*
 * Declares two constants, KEEP with ordinal 0 and STAND_DOWN with ordinal 1, so reordering them
 * changes ordinal and compareTo results.
 */
package ai.lordatec.app.upload

enum class FallbackDisposition {
    KEEP,

    STAND_DOWN,
}
