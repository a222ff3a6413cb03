package ai.lordatec.app.recorder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Durable on-disk sidecar for a recorded take.
 *
 * Sidecar file format is owned entirely by this object — adding a field
 * means changing [toJson]/[fromJson] here. Files that fail to parse are
 * treated as never-written (no view, no throw).
 *
 * [orphans] skips manifests whose audio file is missing, so a dangling
 * manifest is never offered.
 */
object TakeManifest {

    /**
     * Write [take]'s manifest atomically (via a `.tmp` file and a rename).
     * Returns false on IO failure or an unsafe handle.
     */
    fun write(context: Context, take: FinishedTake, errorCode: String? = null): Boolean =
        writeTo(RecorderService.recordingsDir(context), take, errorCode)

    /**
     * Load the sidecar, rewrite just its `trim` field and atomically replace
     * the manifest — the same `.tmp` → rename shape [write] uses. Null [trim]
     * clears it. Missing or unparseable manifest → false.
     */
    fun updateTrim(context: Context, handle: String, trim: TakeTrimRecord?): Boolean =
        updateTrimIn(RecorderService.recordingsDir(context), handle, trim)

    /** Remove a take's sidecar. */
    fun delete(context: Context, handle: String) =
        deleteFrom(RecorderService.recordingsDir(context), handle)

    /**
     * Recordings on disk to offer again, newest first: parseable manifests
     * whose audio file still exists. A manifest with no recorded size is a
     * stub: it is offered again when its `.m4a` is finalized (has a moov box);
     * otherwise, when [sweepStubs] is true, the manifest is deleted along with
     * its `.m4a` and scratch files.
     *
     * [trims] maps a handle to a trim record that replaces the manifest's
     * `trim` on the offered take.
     */
    fun orphans(
        context: Context,
        sweepStubs: Boolean = false,
        trims: Map<String, TakeTrimRecord?> = emptyMap(),
    ): List<RecoveredTake> = orphansIn(RecorderService.recordingsDir(context), sweepStubs, trims)

    /** All handles that have a sidecar on disk. */
    fun handlesIn(dir: File): List<String> =
        dir.listFiles { f -> f.isFile && f.extension == "json" }
            ?.map { it.nameWithoutExtension } ?: emptyList()

    // ── Directory-parameterized core ───────────────────────────────────
    // The Android entry points above call these against the real recordings
    // dir.

    /** Validated `.json` manifest path inside [dir], or null for an unsafe handle. */
    private fun manifestFileIn(dir: File, handle: String): File? {
        val safe = sanitizeTakeId(handle) ?: return null
        val f = File(dir, "$safe.json")
        // Containment check mirrors audioFileIn — a handle with path parts
        // in it must never escape the recordings dir.
        if (runCatching { f.canonicalFile.parentFile != dir.canonicalFile }.getOrDefault(true)) return null
        return f
    }

    /** Validated `.m4a` audio path inside [dir], or null for an unsafe handle. */
    private fun audioFileIn(dir: File, handle: String): File? {
        val f = File(dir, "${sanitizeTakeId(handle) ?: return null}.$OUTPUT_EXTENSION")
        // canonicalFile can throw; getOrDefault(true) treats that as an escape, so the handle is
        // rejected.
        if (runCatching { f.canonicalFile.parentFile != dir.canonicalFile }.getOrDefault(true)) return null
        return f
    }

    /** Validated scratch `.full.m4a` path kept alongside the `.m4a`. */
    private fun fullCopyIn(dir: File, handle: String): File? {
        val f = File(dir, "${sanitizeTakeId(handle) ?: return null}$FULL_TAKE_SUFFIX")
        if (runCatching { f.canonicalFile.parentFile != dir.canonicalFile }.getOrDefault(true)) return null
        return f
    }

    fun writeTo(dir: File, take: FinishedTake, errorCode: String? = null): Boolean {
        val manifest = manifestFileIn(dir, take.handle) ?: return false
        // The temp file is named "<handle>.json.tmp", so its extension is "tmp" and handlesIn and
        // orphansIn never list a leftover one as a manifest.
        val tmp = File(manifest.parentFile, manifest.name + ".tmp")
        val content = toJson(take, errorCode).toString()
        return runCatching {
            if (!dir.exists()) dir.mkdirs()
            tmp.writeText(content)
            // If the rename fails, the content is written straight over the manifest so the write
            // still lands, then the temp file is removed.
            if (!tmp.renameTo(manifest)) {
                manifest.writeText(content)
                runCatching { tmp.delete() }
            }
        }.onFailure {
            // Any exception, including a failed mkdirs that surfaces as a writeText error, removes
            // the partial temp file and returns false.
            runCatching { tmp.delete() }
        }.isSuccess
    }

    /**
     * Only the take is returned; the stored errorCode is dropped.
     */
    fun readFrom(dir: File, handle: String): FinishedTake? =
        readManifest(dir, handle)?.take

    fun updateTrimIn(dir: File, handle: String, trim: TakeTrimRecord?): Boolean {
        val recovered = readManifest(dir, handle) ?: return false
        // The stored errorCode is carried over, so changing the trim never clears it.
        return writeTo(dir, recovered.take.copy(trim = trim), recovered.errorCode)
    }

    fun deleteFrom(dir: File, handle: String) {
        val manifest = manifestFileIn(dir, handle) ?: return
        runCatching { manifest.delete() }
    }

    fun orphansIn(
        dir: File,
        sweepStubs: Boolean = false,
        trims: Map<String, TakeTrimRecord?> = emptyMap(),
    ): List<RecoveredTake> {
        val files = dir.listFiles { f -> f.isFile && f.extension == "json" } ?: return emptyList()
        // The order is by manifest modification time, so a manifest rewritten by a trim update
        // moves to the front.
        return files
            .sortedByDescending { it.lastModified() }
            .mapNotNull { file ->
                val handle = file.nameWithoutExtension
                // An unparseable manifest is skipped but never deleted, even when sweepStubs is
                // true.
                val stored = readManifest(dir, handle) ?: return@mapNotNull null
                // A trim supplied for this handle replaces the manifest's own.
                val recovered = if (handle in trims) {
                    stored.copy(take = stored.take.copy(trim = trims[handle]))
                } else {
                    stored
                }
                // sizeBytes <= 0 marks a stub: recoverable only when its `.m4a`
                // is finalized.
                if (recovered.take.sizeBytes <= 0L) {
                    val stub = audioFileIn(dir, handle)
                    return@mapNotNull if (stub != null && stub.isFile && stub.length() > 0L &&
                        AacEncoder.hasMoovBox(stub)
                    ) {
                        // Prefer the finalized full copy for size and duration
                        // when the take is trimmed.
                        val full = fullCopyIn(dir, handle)
                        // Size and duration come from the full copy, but filePath below still
                        // points at the trimmed stub.
                        val durationSource = if (recovered.take.trim != null && full?.isFile == true &&
                            full.length() > 0L && AacEncoder.hasMoovBox(full)
                        ) full else stub
                        // If the duration cannot be read, the stub is skipped and kept, not swept.
                        val salvaged = recovered.take.copy(
                            filePath = stub.absolutePath,
                            sizeBytes = durationSource.length(),
                            durationSeconds =
                                AacEncoder.finalizedDurationSeconds(durationSource) ?: return@mapNotNull null,
                        )
                        // The stored errorCode is replaced by this marker for salvaged stubs.
                        RecoveredTake(salvaged, RecorderService.ERROR_RECOVERED_FROM_STUB)
                    } else if (sweepStubs) {
                        // Unsalvageable stub: delete the manifest, its audio and
                        // the scratch files.
                        runCatching { file.delete() }
                        // A null stub means the handle failed the audio path check; the manifest
                        // is still deleted.
                        stub?.let { runCatching { it.delete() } }
                        TakeTrim.deleteScratchIn(dir, handle)
                        null
                    } else {
                        null
                    }
                }
                // filePath is rewritten to the audio's current absolute path, so the stored path
                // is never trusted as is.
                val audio = audioFileIn(dir, handle) ?: return@mapNotNull null
                // A sized take with missing or empty audio is skipped, and its manifest stays on
                // disk.
                if (!audio.isFile || audio.length() <= 0L) return@mapNotNull null
                recovered.copy(
                    take = recovered.take.copy(filePath = audio.absolutePath),
                )
            }
    }

    private fun toJson(take: FinishedTake, errorCode: String?): JSONObject {
        val gaps = JSONArray()
        for (g in take.captureGaps) {
            gaps.put(
                JSONObject()
                    .put("startMs", g.startMs)
                    // An open gap is written as an explicit JSON null, never omitted.
                    .put("endMs", g.endMs ?: JSONObject.NULL),
            )
        }
        return JSONObject()
            .put("handle", take.handle)
            .put("filePath", take.filePath)
            .put("mimeType", take.mimeType)
            .put("sizeBytes", take.sizeBytes)
            .put("durationSeconds", take.durationSeconds)
            .put("captureGapMs", take.captureGapMs)
            .put("captureGaps", gaps)
            .put("readFailures", take.readFailures)
            // Explicit JSON null when no mic warnings were seen.
            .put("micWarnings", take.micWarnings?.let { micWarningsToJson(it) } ?: JSONObject.NULL)
            // Explicit JSON null when absent, not omitted.
            .put("trim", take.trim?.let { JSONObject().put("keptMs", it.keptMs) } ?: JSONObject.NULL)
            .put("errorCode", errorCode ?: JSONObject.NULL)
    }

    private fun micWarningsToJson(counts: Map<MicWarningKind, Int>): JSONObject {
        val obj = JSONObject()
        // Each kind is keyed by its wireName; zero counts are written too, but they are dropped
        // again on read.
        for ((kind, n) in counts) obj.put(kind.wireName, n)
        return obj
    }

    private fun micWarningsFromJson(obj: JSONObject?): Map<MicWarningKind, Int>? {
        // Null only when micWarnings is absent or JSON null, since optJSONObject returns null for
        // both.
        if (obj == null) return null
        val out = HashMap<MicWarningKind, Int>()
        for (kind in MicWarningKind.entries) {
            // Keys with no matching kind are ignored, and counts of zero or less are dropped. An
            // empty object therefore reads as an empty map, not null.
            val n = obj.optInt(kind.wireName, 0)
            if (n > 0) out[kind] = n
        }
        return out
    }

    /** Null on ANY parse problem — a corrupt manifest reads as absent. */
    private fun readManifest(dir: File, handle: String): RecoveredTake? {
        val manifest = manifestFileIn(dir, handle) ?: return null
        if (!manifest.isFile) return null
        return runCatching {
            // Any IO or JSON exception, including a missing required field thrown from fromJson,
            // makes the manifest read as absent.
            fromJson(JSONObject(manifest.readText()))
        }.getOrNull()
    }

    private fun fromJson(obj: JSONObject): RecoveredTake {
        // A missing captureGaps reads as no gaps. A non-object element makes getJSONObject throw,
        // which rejects the whole manifest.
        val gapsJson = obj.optJSONArray("captureGaps") ?: JSONArray()
        val gaps = ArrayList<CaptureGapRecord>(gapsJson.length())
        for (i in 0 until gapsJson.length()) {
            val g = gapsJson.getJSONObject(i)
            gaps.add(
                CaptureGapRecord(
                    startMs = g.getLong("startMs"),
                    endMs = if (g.has("endMs") && !g.isNull("endMs")) g.getLong("endMs") else null,
                )
            )
        }
        // Every get* here is required: a missing or mistyped field throws, and the manifest reads
        // as absent.
        val take = FinishedTake(
            handle = obj.getString("handle"),
            filePath = obj.getString("filePath"),
            mimeType = obj.getString("mimeType"),
            sizeBytes = obj.getLong("sizeBytes"),
            durationSeconds = obj.getInt("durationSeconds"),
            captureGapMs = obj.getLong("captureGapMs"),
            captureGaps = gaps,
            readFailures = obj.getInt("readFailures"),
            micWarnings = micWarningsFromJson(obj.optJSONObject("micWarnings")),
            trim = if (obj.has("trim") && !obj.isNull("trim")) {
                TakeTrimRecord(
                    keptMs = obj.getJSONObject("trim").getLong("keptMs"),
                )
            } else {
                null
            },
        )
        val errorCode = if (obj.has("errorCode") && !obj.isNull("errorCode")) {
            obj.getString("errorCode")
        } else {
            null
        }
        return RecoveredTake(take, errorCode)
    }
}
