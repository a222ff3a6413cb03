package ai.lordatec.app.upload

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object TakeImport {

    /** The in-progress suffix. It lives beside the target. */
    const val PART_SUFFIX = ".part"

    /** The take's sidecar could not be written. */
    const val ERROR_FILE_UNREADABLE = "file_unreadable"

    /** The declared size does not match what landed. */
    const val ERROR_IMPORT_INCOMPLETE = "import_incomplete"

    /** The declared size exceeds this device's import cap. */
    const val ERROR_IMPORT_TOO_LARGE = "import_too_large"

    /** The call carried bad arguments. */
    const val ERROR_INVALID_ARGS = "invalid_args"

    /** The handle names a different take already present. */
    const val ERROR_INVALID_HANDLE = "invalid_handle"

    /** Anything uncategorised. */
    const val ERROR_UNEXPECTED_ERROR = "unexpected_error"

    /** The `.part` sibling a target's import is accumulated in. */
    fun partFor(target: File): File = File(target.parentFile, target.name + PART_SUFFIX)

    /**
     * Opens an import. A complete target is idempotent at its exact size, whatever its contents;
     * a differently-sized one is a handle collision. Otherwise this returns the `.part`'s landed
     * bytes for the caller to resend from — a missing `.part` is reported as `0`, and an
     * oversized one is discarded and reported as `0`.
     *
     * @throws ImportRejected when [totalBytes] is not positive or exceeds [maxBytes].
     */
    @Throws(ImportRejected::class)
    fun begin(target: File, totalBytes: Long, maxBytes: Long): Long {
        // Arguments are checked before any file is touched, so a rejection leaves the target and
        // the `.part` as they were.
        if (totalBytes <= 0) {
            throw ImportRejected(ERROR_INVALID_ARGS, "totalBytes must be positive")
        }
        if (totalBytes > maxBytes) {
            throw ImportRejected(ERROR_IMPORT_TOO_LARGE, "import exceeds the device cap")
        }
        if (target.isFile) {
            // Only the length is compared, so a same-sized take under this handle counts as
            // already complete.
            if (target.length() != totalBytes) {
                throw ImportRejected(ERROR_INVALID_HANDLE, "a different take already holds this handle")
            }
            // Returning the full size tells the caller there is nothing left to send.
            return totalBytes
        }
        val part = partFor(target)
        if (!part.isFile) return 0
        val landed = part.length()
        // A `.part` exactly at totalBytes is returned as is, and the caller can go straight to
        // finish.
        if (landed > totalBytes) {
            // A `.part` larger than the promise cannot belong to this import.
            part.delete()
            return 0
        }
        return landed
    }

    /** Appends the chunk to the `.part` and returns its new length. */
    @Throws(IOException::class)
    fun append(target: File, bytes: ByteArray): Long {
        val part = partFor(target)
        // The stream appends, so a chunk sent twice lands twice; resending must start from the
        // offset begin reported.
        FileOutputStream(part, true).use { it.write(bytes) }
        // This is the on-disk length, which includes every earlier chunk and not just this one.
        return part.length()
    }

    /**
     * Promotes a fully received `.part` whose at-rest size is [expectedBytes] to [target].
     *
     * @throws ImportRejected when the size disagrees, or the promotion fails.
     */
    @Throws(ImportRejected::class)
    fun finish(target: File, expectedBytes: Long): Long {
        val part = partFor(target)
        // A missing `.part` and a wrong-sized one are both treated as incomplete, and any partial
        // data is thrown away.
        if (!part.isFile || part.length() != expectedBytes) {
            // The size disagrees: the assembly is discarded.
            part.delete()
            throw ImportRejected(ERROR_IMPORT_INCOMPLETE, "import did not reach the promised size")
        }
        // renameTo reports failure by returning false rather than by throwing.
        if (!part.renameTo(target)) {
            part.delete()
            throw ImportRejected(ERROR_UNEXPECTED_ERROR, "could not move the import into place")
        }
        return target.length()
    }

    /**
     * Writes the take's sidecar, and unlinks [target] and the sidecar again when the write fails.
     *
     * @throws ImportRejected under [ERROR_FILE_UNREADABLE].
     */
    @Throws(ImportRejected::class)
    fun writeSidecarOrUndo(
        target: File,
        writeSidecar: () -> Boolean,
        deleteSidecar: () -> Unit,
    ) {
        if (!writeSidecar()) {
            // The target goes first, so a take is not left in place without its sidecar.
            target.delete()
            deleteSidecar()
            throw ImportRejected(ERROR_FILE_UNREADABLE, "could not write the take's sidecar")
        }
    }

    /** Unlinks the target's `.part`. */
    fun abort(target: File) {
        // Deleting a `.part` that does not exist simply returns false and raises no error.
        partFor(target).delete()
    }

    /** Deletes every `.part` under [dir] and returns how many were deleted. */
    fun sweepStaleParts(dir: File): Int =
        dir.listFiles { entry -> entry.isFile && entry.name.endsWith(PART_SUFFIX) }
            .orEmpty()
            .count { it.delete() }

    /** A declared refusal, carrying its error code. */
    class ImportRejected(val code: String, message: String) : Exception(message)
}
