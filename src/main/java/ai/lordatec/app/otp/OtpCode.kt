package ai.lordatec.app.otp

/**
 * Pure OTP extraction from a consent-API SMS body.
 *
 * Kept separate from `NativeOtpPlugin` (which needs the Capacitor runtime) so
 * this logic is plain-JUnit testable without a device.
 */

/** Default code length. */
const val OTP_CODE_LENGTH = 6

/**
 * Extract the auth code from [body], or null if none is present.
 *
 * A code is a fixed-length run of digits whose neighbours are not digits, so
 * runs longer than the code length are never matched, while codes directly
 * adjacent to letters still match. Non-ASCII digits (Arabic-Indic, Persian)
 * are folded to ASCII first. Letters and symbols never count.
 */
fun extractOtpCode(body: String?, length: Int = OTP_CODE_LENGTH): String? {
    // A non-positive length would build a zero-width pattern, so it returns null instead.
    if (body.isNullOrEmpty() || length <= 0) return null
    val folded = foldDigits(body)
    // With length 6, "Code 123456." gives "123456", "ab123456cd" gives "123456", and "1234567"
    // gives null.
    val pattern = Regex("""(?<![0-9])[0-9]{$length}(?![0-9])""")
    // Only the first match is returned, so a body with two codes yields the earlier one.
    return pattern.find(folded)?.value
}

/**
 * 1:1 codepoint mapping of the Unicode decimal-digit ranges most plausibly
 * seen in SMS bodies onto ASCII 0-9: Arabic-Indic and Extended Arabic-Indic
 * (Persian). Other scripts are left unchanged.
 */
fun foldDigits(text: String): String {
    val sb = StringBuilder(text.length)
    for (ch in text) {
        val code = ch.code
        val folded = when (code) {
            in 0x0660..0x0669 -> code - 0x0660 + '0'.code // Arabic-Indic
            in 0x06F0..0x06F9 -> code - 0x06F0 + '0'.code // Extended Arabic-Indic (Persian)
            else -> code
        }
        // One char in, one char out, so the folded string has the same length as the input.
        sb.append(folded.toChar())
    }
    return sb.toString()
}
