package ai.lordatec.app.share

/**
 * Pure validation + naming for the share-target intake.
 */
object SharedAudio {
    private const val MAX_NAME_CHARS = 120

    private val EXTENSIONS = mapOf(
        "audio/mp4" to "m4a",
        "audio/x-m4a" to "m4a",
        "audio/m4a" to "m4a",
        "audio/aac" to "aac",
        "audio/mpeg" to "mp3",
        "audio/ogg" to "ogg",
        "audio/opus" to "opus",
        "audio/wav" to "wav",
        "audio/x-wav" to "wav",
        "audio/webm" to "webm",
        "audio/amr" to "amr",
        "audio/3gpp" to "3gp",
    )

    /** Only audio ACTION_SEND shares are accepted. */
    fun accepts(action: String?, mimeType: String?): Boolean =
        action == "android.intent.action.SEND" && mimeType != null && mimeType.startsWith("audio/")

    /**
     * A filesystem-safe name. DISPLAY_NAME is sender-provided, so it is reduced to a bare basename
     * with control characters and colons stripped and leading dots removed; if that yields
     * nothing, a name is derived from the MIME type instead.
     */
    fun safeName(displayName: String?, mimeType: String?): String {
        // Separators are split off before filtering, so "../../.x.m4a" keeps only ".x.m4a", and
        // the leading-dot trim then leaves "x.m4a".
        val raw = displayName
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.filter { !it.isISOControl() && it != ':' }
            ?.trim()
            ?.trimStart('.')
            ?.take(MAX_NAME_CHARS)
            ?: ""
        if (raw.isNotEmpty()) return raw
        // The MIME lookup ignores case, so "Audio/MPEG" gives "audio.mp3". A null or unlisted type
        // falls through to the bare "audio".
        EXTENSIONS[mimeType?.lowercase()]?.let { return "audio.$it" }
        return "audio"
    }

    /**
     * True only when [path] is a file DIRECTLY inside [dir], never merely a lexical prefix. The
     * "<dir>/" prefix alone would accept a sibling such as "<dir>-evil/x", so the remainder is
     * required to be one non-empty segment with no separators or dot entries.
     */
    fun isInside(dir: String, path: String): Boolean {
        // A trailing slash on dir is not doubled. With "/c", "/c/a" is inside but "/c/a/b" and
        // "/c/" are not.
        val prefix = if (dir.endsWith("/")) dir else "$dir/"
        if (!path.startsWith(prefix)) return false
        val rest = path.substring(prefix.length)
        return rest.isNotEmpty() && !rest.contains('/') && rest != "." && rest != ".."
    }
}
