@file:JvmName("CaptureGapTrackerKt")

package ai.lordatec.app.recorder

/** A run of flat buffers opens a gap once it spans this many ms. */
const val GAP_OPEN_AFTER_MS = 500L

/** Maximum number of recorded gaps; further gaps are only counted in [CaptureGapTracker.droppedGaps]. */
const val MAX_CAPTURE_GAPS = 200
