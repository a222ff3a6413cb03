package ai.lordatec.app.recorder

import java.util.UUID

/** Take ids are restricted to a conservative charset that can't form a path. */
private val SAFE_TAKE_ID = Regex("^[A-Za-z0-9_-]{8,64}$")

/**
 * Surrounding whitespace is trimmed before matching. Null or any non-matching id yields null.
 * newTakeId's 32 hex characters fall within the 8..64 limit.
 */
fun sanitizeTakeId(candidate: String?): String? =
    candidate?.trim()?.takeIf { it.matches(SAFE_TAKE_ID) }

/** Hex UUID without dashes; passes SAFE_TAKE_ID. */
fun newTakeId(): String = UUID.randomUUID().toString().replace("-", "")
