/*
 * A functional interface, so a lambda can implement copy; it may throw IOException.
 */
package ai.lordatec.app.recorder

import java.io.File
import java.io.IOException

fun interface SampleCopier {
    @Throws(IOException::class)
    fun copy(src: File, dst: File, cutUs: Long): Long
}
