package ai.lordatec.app.recorder

import java.io.File

/**
 * The refusal shared by the trim verbs: a take that is still live or whose
 * upload is in flight may not be trimmed. The caller binds both predicates.
 */
fun trimRefusal(handle: String, isLive: (String) -> Boolean, isUploading: (String) -> Boolean): String? =
    when {
        // Live is checked first, so a take that is both live and uploading reports "live_take".
        isLive(handle) -> NativeRecorderPlugin.ERROR_LIVE_TAKE
        isUploading(handle) -> NativeRecorderPlugin.ERROR_UPLOAD_IN_FLIGHT
        else -> null
    }

/**
 * A `cut_ms` arg as Long, or null for anything not a finite number.
 * Non-finite doubles are rejected explicitly.
 */
fun trimMsArg(raw: Any?): Long? {
    val value = (raw as? Number)?.toDouble() ?: return null
    // Math.round rounds half up (2.5 → 3, -2.5 → -2) and clamps past the Long range. Negative
    // values pass here, and applyIn rejects them.
    return if (value.isFinite()) Math.round(value) else null
}

/**
 * One take's trim files inside a bundle directory.
 *
 * The primitives at a glance:
 *   - applyIn     — cuts the take to cutMs. The full take is preserved at
 *                   `<handle>.full.m4a` (moved aside from `<handle>.m4a` on the
 *                   first cut only), the cut is copied into
 *                   `<handle>.trim.part` and then renamed into `<handle>.m4a`,
 *                   and the kept duration is written to the manifest last.
 *                   A re-cut always cuts from the preserved full take.
 *   - undoIn      — `<handle>.full.m4a → <handle>.m4a` and clears the manifest
 *                   record.
 *   - repairIn    — finishes or rolls back an interrupted trim/undo (removes a
 *                   leftover `.trim.part`, puts back a stray `.full.m4a`,
 *                   adopts or strips the manifest record) so files and
 *                   manifest agree.
 *   - trimRefusal — the shared live/upload guard (see TakeTrim.kt's top-level
 *                   functions).
 *   - trimMsArg   — `cut_ms` arg normalization (garbage → null).
 */
object TakeTrim {
    private const val PART_SUFFIX = ".trim.part"
    private const val LEVELS_SUFFIX = ".levels"

    /** `<dir>/<sanitized handle><suffix>` with a containment guard. */
    private fun fileIn(dir: File, handle: String, suffix: String): File? {
        // A handle that fails sanitizing yields null, which every public caller treats as "invalid
        // handle" or a no-op.
        val id = sanitizeTakeId(handle) ?: return null
        val f = File(dir, "$id$suffix")
        return runCatching {
            // The file must sit directly in dir after resolving links and dot segments.
            // canonicalFile can throw IOException, which also yields null.
            if (f.canonicalFile.parentFile != dir.canonicalFile) null else f
        }.getOrNull()
    }

    fun audioFileIn(dir: File, handle: String): File? = fileIn(dir, handle, ".$OUTPUT_EXTENSION")

    fun fullFileIn(dir: File, handle: String): File? = fileIn(dir, handle, FULL_TAKE_SUFFIX)

    fun partFileIn(dir: File, handle: String): File? = fileIn(dir, handle, PART_SUFFIX)

    fun levelsFileIn(dir: File, handle: String): File? = fileIn(dir, handle, LEVELS_SUFFIX)

    /**
     * Where the take's original recording is: the `.full.m4a` while a trim is
     * in force, else the live `.m4a`.
     */
    fun sourceFileIn(dir: File, handle: String): File? {
        val full = fullFileIn(dir, handle) ?: return null
        return if (full.isFile) full else audioFileIn(dir, handle)
    }

    /**
     * Crash recovery for one bundle's trim state; idempotent. Returns the
     * record that stands after the repair (written into the manifest when it
     * was missing), or null when the take is untrimmed. [rename] is injectable
     * so the crash windows are testable without device files.
     */
    fun repairIn(
        dir: File,
        handle: String,
        keptMsOf: (File) -> Long?,
        rename: (File, File) -> Boolean = { a, b -> a.renameTo(b) },
    ): TakeTrimRecord? {
        val audio = audioFileIn(dir, handle) ?: return null
        val full = fullFileIn(dir, handle) ?: return null
        // A leftover `.trim.part` is never promoted by repair, so it is dropped before the state
        // is judged.
        runCatching { partFileIn(dir, handle)?.takeIf { it.exists() }?.delete() }
        val withSidecar = TakeManifest.readFrom(dir, handle)
        val record = withSidecar?.trim
        // Without `.full.m4a` the take counts as untrimmed, whatever the manifest says.
        if (!full.isFile) {
            // No preserved full take: any record is an orphan
            if (record != null) TakeManifest.updateTrimIn(dir, handle, null)
            return null
        }
        // Only a first cut leaves this state: `.m4a` was moved aside and the crash came before the
        // cut was renamed in.
        if (!audio.isFile) {
            // The full take was moved aside but no cut was promoted: put it back
            if (!rename(full, audio)) throw TakeTrimError("could not put the full take back")
            if (record != null) TakeManifest.updateTrimIn(dir, handle, null)
            return null
        }
        // Both `.full.m4a` and `.m4a` exist: an existing record stands.
        if (record != null) return record
        // No record: adopt the trimmed `.m4a`'s own kept duration if it reads one.
        val keptMs = keptMsOf(audio)?.takeIf { it > 0 }
        if (keptMs != null) {
            val adopted = TakeTrimRecord(keptMs)
            TakeManifest.updateTrimIn(dir, handle, adopted)
            return adopted
        }
        // Unverifiable either way: the full take wins.
        if (!rename(full, audio)) throw TakeTrimError("could not put the full take back")
        return null
    }

    /** [repairIn] over every bundle; bundles whose repair throws are left out. */
    fun repairAllIn(dir: File, keptMsOf: (File) -> Long?): Map<String, TakeTrimRecord?> {
        val repaired = HashMap<String, TakeTrimRecord?>()
        for (handle in TakeManifest.handlesIn(dir)) {
            // Untrimmed bundles map to null, and failed ones have no key, so presence of a key
            // tells the two apart.
            runCatching { repairIn(dir, handle, keptMsOf) }.onSuccess { repaired[handle] = it }
        }
        return repaired
    }

    /**
     * Trims the take to [cutMs]: the full take is preserved at
     * `<handle>.full.m4a` before the live `.m4a` is replaced, and the kept
     * duration is then written to the manifest.
     *
     * Returns the applied record, or **null when [cutMs] is at/past the take
     * end — which UNDOES** any previous cut. Throws [TakeTrimError] on bad
     * args or a failed copy/commit, removing the `.trim.part`.
     */
    fun applyIn(
        dir: File,
        handle: String,
        cutMs: Long,
        copier: SampleCopier,
        durationMsOf: (File) -> Long?,
        keptMsOf: (File) -> Long?,
        isComplete: (File) -> Boolean,
        rename: (File, File) -> Boolean = { a, b -> a.renameTo(b) },
    ): TakeTrimRecord? {
        // This is rejected before repair, so a bad argument never touches the files.
        if (cutMs <= 0) throw TakeTrimError("the cut must be after the start")
        // The repair settles an interrupted trim first, so the choice of source below sees
        // agreeing files and manifest.
        repairIn(dir, handle, keptMsOf, rename)
        val audio = audioFileIn(dir, handle) ?: throw TakeTrimError("invalid handle")
        val full = fullFileIn(dir, handle) ?: throw TakeTrimError("invalid handle")
        val part = partFileIn(dir, handle) ?: throw TakeTrimError("invalid handle")
        // After a trim, cut from the preserved full take, not from the kept copy.
        val source = if (full.isFile) full else audio
        if (!source.isFile) throw TakeTrimError("no take file")
        val duration = durationMsOf(source) ?: throw TakeTrimError("unreadable take")
        if (cutMs >= duration) {
            undoIn(dir, handle, keptMsOf, rename)
            return null
        }
        val kept = try {
            // The cut is passed scaled by 1000 (2500 ms → 2_500_000). The returned kept duration
            // is in ms, like duration.
            copier.copy(source, part, cutMs * 1_000)
        } catch (e: Exception) {
            runCatching { part.delete() }
            throw TakeTrimError("copy failed: ${e.message}", e)
        }
        // An unfinished or empty `.part` is a failed cut, not a take.
        if (!isComplete(part) || kept <= 0) {
            runCatching { part.delete() }
            throw TakeTrimError("the cut file is incomplete")
        }
        if (kept >= duration) {
            // Nothing was cut: undo rather than commit a trim.
            runCatching { part.delete() }
            undoIn(dir, handle, keptMsOf, rename)
            return null
        }
        // Move the full take aside only when none is preserved yet (the first
        // cut); a re-cut never touches the preserved full take.
        val hadFull = full.isFile
        // On a first cut no `.m4a` stands from here until the part is renamed in. A crash in this
        // window is put back by repairIn.
        if (!hadFull && !rename(audio, full)) {
            runCatching { part.delete() }
            throw TakeTrimError("could not keep the full take")
        }
        val previous = if (hadFull) TakeManifest.readFrom(dir, handle)?.trim else null
        // Clear the previous cut's record before the new file goes into place.
        if (previous != null && !TakeManifest.updateTrimIn(dir, handle, null)) {
            runCatching { part.delete() }
            throw TakeTrimError("could not clear the previous cut's record")
        }
        if (!rename(part, audio)) {
            runCatching { part.delete() }
            // Put the full take back if it was moved aside here, or if no take stands at `audio`.
            if (!hadFull || !audio.isFile && full.isFile) rename(full, audio)
            // Restore the previous record while its files still stand.
            if (previous != null && audio.isFile && full.isFile) {
                TakeManifest.updateTrimIn(dir, handle, previous)
            }
            throw TakeTrimError("could not move the cut into place")
        }
        val record = TakeTrimRecord(kept)
        // The record is written last. If it is lost, repairIn re-adopts it from the `.m4a`,
        // because both files stand.
        TakeManifest.updateTrimIn(dir, handle, record)
        return record
    }

    /**
     * Brings the preserved full take back and clears the manifest record.
     * No-op when there is no cut.
     * @throws TakeTrimError when the rename back fails.
     */
    fun undoIn(
        dir: File,
        handle: String,
        keptMsOf: (File) -> Long?,
        rename: (File, File) -> Boolean = { a, b -> a.renameTo(b) },
    ) {
        repairIn(dir, handle, keptMsOf, rename) // settles an interrupted trim first
        val audio = audioFileIn(dir, handle) ?: return
        val full = fullFileIn(dir, handle) ?: return
        // The full take replaces the trimmed `.m4a`.
        if (full.isFile && !rename(full, audio)) {
            throw TakeTrimError("could not put the full take back")
        }
        // The record is cleared only when present, which keeps a repeated undo from rewriting the
        // manifest.
        if (TakeManifest.readFrom(dir, handle)?.trim != null) {
            TakeManifest.updateTrimIn(dir, handle, null)
        }
    }

    /** Deletes the preserved `.full.m4a` and the scratch files; best-effort,
     *  each file on its own. */
    fun deleteExtrasIn(dir: File, handle: String) {
        runCatching { fullFileIn(dir, handle)?.delete() }
        deleteScratchIn(dir, handle)
    }

    /** Deletes the unpromoted `.trim.part` and the `.levels` file; best-effort,
     *  each file on its own. */
    fun deleteScratchIn(dir: File, handle: String) {
        listOfNotNull(partFileIn(dir, handle), levelsFileIn(dir, handle))
            .forEach { runCatching { it.delete() } }
    }
}
