package ai.lordatec.app.upload

import java.io.OutputStream

/**
 * A multipart/form-data body of byte parts, streamed: the form fields are small in-memory parts,
 * and each file part is written by the caller's [writeTo] callback rather than held here.
 * [contentLength] gives the exact size of the written body.
 */
class MultipartBody(
    boundary: String,
    fields: LinkedHashMap<String, String>,
    private val fileParts: List<FilePart>,
) {
    data class FilePart(
        val fieldName: String,
        val fileName: String,
        val mimeType: String,
        val length: Long,
    )

    /**
     * Encoded once at construction, so contentLength() counts the same UTF-8 bytes that writeTo()
     * sends.
     */
    private val fieldParts: List<ByteArray> = fields.map { (name, value) ->
        buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"")
            append(sanitizeDispositionValue(name)).append("\"\r\n\r\n")
            append(value).append("\r\n")
        }.toByteArray()
    }

    /**
     * Headers are built up front so the total length is known before any file bytes are read.
     */
    private val fileHeaders: List<ByteArray> = fileParts.map { part ->
        buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"")
            append(sanitizeDispositionValue(part.fieldName))
            append("\"; filename=\"")
            append(sanitizeDispositionValue(part.fileName))
            append("\"\r\n")
            append("Content-Type: ").append(sanitizeDispositionValue(part.mimeType)).append("\r\n\r\n")
        }.toByteArray()
    }

    private val fileTrailer: ByteArray = "\r\n".toByteArray()
    /**
     * Boundary "b" gives "--b--\r\n", 7 bytes. A 40-byte field, 100-byte header, 1000-byte file
     * and 2-byte trailer total 1149.
     */
    private val closingBoundary: ByteArray = "--$boundary--\r\n".toByteArray()

    /** Exact length of [writeTo]'s output, for a fixed-length streaming request body. */
    fun contentLength(): Long =
        fieldParts.sumOf { it.size.toLong() } +
            fileParts.indices.sumOf { index ->
                fileHeaders[index].size.toLong() + fileParts[index].length + fileTrailer.size
            } +
            closingBoundary.size

    /**
     * writeFile must write exactly part.length bytes, or the stream no longer matches
     * contentLength().
     */
    fun writeTo(out: OutputStream, writeFile: (FilePart, OutputStream) -> Unit) {
        fieldParts.forEach(out::write)
        fileParts.forEachIndexed { index, part ->
            out.write(fileHeaders[index])
            writeFile(part, out)
            out.write(fileTrailer)
        }
        out.write(closingBoundary)
    }

    /**
     * Quotes are escaped after backslashes. The other order would double the backslash added
     * before a quote and reopen the value.
     */
    companion object {
        /**
         * Strips every character that can break out of a quoted Content-Disposition parameter:
         * the backslash is escaped first, then the double-quote. CR/LF are removed so no value can
         * terminate the part header and inject its own field.
         */
        private fun sanitizeDispositionValue(value: String): String = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "")
            .replace("\n", "")
    }
}
