/*
 * Runs audio capture as a foreground microphone service. Every command arrives through
 * onStartCommand, which first promotes the service to foreground and then handles the action on
 * the main thread. ACTION_START writes a placeholder manifest entry and launches a dedicated
 * capture thread. That thread reads 16-bit mono PCM from an AudioRecord, passes each chunk through
 * CaptureAccounting into an AacEncoder, runs mic analysis and spectrum metering, and publishes
 * RecorderSnapshot updates to RecorderBus. Pause, stop and discard only set volatile flags and
 * notify pauseLock; the capture thread acts on them, then tears down and calls finishTake. Leaving
 * the foreground is posted back to the main thread and delayed by a linger window, so an upload
 * claimed just afterwards finds the service still foreground.
 */
package ai.lordatec.app.recorder

import ai.lordatec.app.MainActivity
import ai.lordatec.app.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale

/**
 * Owns capture: AudioRecord → AAC encoder → .m4a, with pause/resume and a
 * foreground notification. A mid-take failure finalizes what was captured.
 */
class RecorderService : Service() {

    /**
     * Main-looper handler. Device and silencing callbacks are delivered on it, and the capture
     * thread posts leaveForeground and gap-driven notification refreshes through it. Stopping the
     * service therefore happens on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cleared by endTake, onDestroy and failBeforeCapture. The capture loop keeps going while it
     * is true, and awaitResume also returns once it drops. It is written on the main thread and
     * read on the capture thread.
     */
    @Volatile
    private var running = false

    /**
     * Set by setPaused on the main thread and checked by the capture thread at the top of every
     * loop pass. buildNotification also reads it, but only counts it while a take is running.
     */
    @Volatile
    private var paused = false

    /**
     * Set by endTake before running is cleared, so finishTake on the capture thread sees whether
     * to delete the take or keep it.
     */
    @Volatile
    private var discarding = false

    /**
     * Non-null from handleStart until the capture thread finalizes or fails. Most commands test it
     * to decide whether a take is running, and buildNotification treats it as the recording flag.
     */
    @Volatile
    private var captureThread: Thread? = null

    /**
     * Language tag from the latest command that carried EXTRA_LOCALE; a later command without the
     * extra keeps the earlier value. While it is null, localizedContext falls back to the
     * service's own configuration.
     */
    @Volatile
    private var uiLocale: String? = null

    /**
     * Set by ACTION_DISMISS_WARNING on the main thread. It is consumed exactly once by the capture
     * thread, which then calls monitor.dismiss inside its analysis block.
     */
    @Volatile
    private var dismissWarningRequested = false

    /**
     * Route of the running take, set after the record and encoder exist and cleared once the loop
     * ends. The device callback compares against it by identity, so a callback left from an
     * earlier take does nothing. publishState reads its label from here.
     */
    @Volatile
    private var activeRoute: MicRoute? = null

    /**
     * Take time at which the route's device was removed, as computed by routeLostAt. While it is
     * non-null the route label is hidden, and the value is published as inputDeviceLostAtMs. Only
     * handleStart resets it.
     */
    @Volatile
    private var routeLostAtMs: Long? = null

    /**
     * Whether the framework's routed device has confirmed the requested route, folded by
     * routeVerdict on each publishing pass. The label stays hidden until it turns true.
     */
    @Volatile
    private var routeClaimConfirmed = false

    /**
     * Monitor the capture thread waits on while paused. wakePauseLock notifies it after every
     * change to paused or running, so the wait ends before its poll timeout.
     */
    private val pauseLock = Object()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates the channel before any command arrives, so it exists for the first startForeground.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Handles every command sent through send or a notification action, on the main thread. Every
     * path returns START_NOT_STICKY, so the system does not recreate a killed service on its own.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification follows the UI locale carried by start commands.
        intent?.getStringExtra(EXTRA_LOCALE)?.let { uiLocale = it }

        // Every start command reaches startForeground before its action is handled.
        if (!goForeground()) {
            // Cleared whatever the action was, so a refused foreground never leaves a start marked
            // as pending.
            StartInFlight.pending = false
            if (intent?.action == ACTION_START) {
                // Only a START reports the refusal to the UI.
                publishFailure(ERROR_SERVICE_REFUSED)
            } else {
                Log.w(
                    TAG,
                    "foreground refused for ${intent?.action}; recorder channel left untouched",
                )
            }
            // stopSelf leads to onDestroy, which ends and joins any capture thread that is still
            // running.
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_START -> {
                // May be null or malformed; handleStart sanitizes it and falls back to a fresh id.
                val takeId = intent?.getStringExtra(EXTRA_TAKE_ID)
                handleStart(takeId)
            }
            // With no take running, pause and resume are ignored. Stop and discard without a take
            // only begin leaving the foreground.
            ACTION_PAUSE -> setPaused(true)
            ACTION_RESUME -> setPaused(false)
            ACTION_DISCARD -> endTake(discard = true)
            ACTION_STOP -> endTake(discard = false)
            ACTION_DISMISS_WARNING -> {
                dismissWarningRequested = true
                // With no take running there is nothing left to hold the foreground for.
                if (captureThread == null) leaveForeground()
            }
            // An upload claim cancels any pending linger, so the foreground stays. The
            // notification is then rebuilt, and buildNotification derives its upload flag from
            // UploadForegroundClaim.active whenever no take is running.
            ACTION_CLAIM_UPLOAD -> {
                cancelForegroundLinger()
                updateNotification()
            }
            // The notification is refreshed only while the claim still reads active.
            // leaveForeground then returns early if the claim is still active or a take is
            // running; otherwise it starts the linger.
            ACTION_RELEASE_UPLOAD -> {
                if (UploadForegroundClaim.active) updateNotification()
                leaveForeground()
            }
            else -> {
                // Missing or unknown action: leave the foreground unless a take is running.
                if (captureThread == null) leaveForeground()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Runs on the main thread. It signals the capture thread to end and waits up to
     * FINALIZE_JOIN_MS (2 s) for the thread to close the encoder and settle the take. The discard
     * choice already made by endTake still applies.
     */
    override fun onDestroy() {
        if (captureThread != null) {
            running = false
            wakePauseLock()
            // Never orphan an encoder: the thread finalizes what exists.
            try {
                captureThread?.join(FINALIZE_JOIN_MS)
            } catch (_: Throwable) {
            }
        }
        // Drops a pending linger, so finishLeavingForeground cannot call stopForeground or
        // stopSelf after the service is gone.
        mainHandler.removeCallbacks(lingerRunnable)
        super.onDestroy()
    }

    /**
     * Starts a take on the main thread. In order, it validates the id, reserves the output file,
     * resets per-take state, writes a zero-size manifest entry, publishes REQUESTING and launches
     * the capture thread. A second START while a take is running only clears
     * StartInFlight.pending.
     */
    private fun handleStart(requestedId: String?) {
        StartInFlight.pending = false
        if (captureThread != null) return
        // onStartCommand dispatches here only after goForeground succeeded. This check throws if
        // that order is ever broken.
        check(foregrounded) { "capture must never begin before the service is foreground" }
        // A take started inside the linger window keeps the foreground.
        cancelForegroundLinger()

        // A null result from sanitizeTakeId, including for a null request, falls back to
        // newTakeId. resolveTakeFile then checks the id again.
        val takeId = sanitizeTakeId(requestedId) ?: newTakeId()
        val file = resolveTakeFile(this, takeId)
        // Without a file there is no take. The failure is published and the service starts leaving
        // the foreground without touching the microphone.
        if (file == null) {
            publishFailure(ERROR_STORAGE)
            leaveForeground()
            return
        }

        // Reset before the thread starts, so the new thread never sees a previous take's pause,
        // discard or lost route.
        running = true
        paused = false
        discarding = false
        activeRoute = null
        routeLostAtMs = null
        // The route label waits for a fresh confirmation in this take.
        routeClaimConfirmed = false

        // Placeholder entry with zero size and duration, on disk from the start of the take.
        // finishTake overwrites it with the real figures; the discard, empty and setup-failure
        // paths delete it.
        TakeManifest.write(
            this,
            FinishedTake(
                handle = takeId,
                filePath = file.absolutePath,
                mimeType = OUTPUT_MIME_TYPE,
                sizeBytes = 0,
                durationSeconds = 0,
                captureGapMs = 0,
                captureGaps = emptyList(),
                readFailures = 0,
            ),
        )

        RecorderBus.publish(
            RecorderSnapshot(state = RecorderState.REQUESTING, liveTakeId = takeId),
        )

        // Assigned before start(), so the thread's own clearing of captureThread in finishTake or
        // failBeforeCapture cannot be overwritten afterwards.
        val thread = Thread({ captureLoop(takeId, file) }, "lordatec-recorder")
        captureThread = thread
        thread.start()
    }

    /**
     * Only flips the flag and wakes the waiter. The capture thread itself stops and restarts the
     * AudioRecord when it next checks paused.
     */
    private fun setPaused(next: Boolean) {
        if (captureThread == null) return
        paused = next
        wakePauseLock()
    }

    /**
     * With no take, this just begins leaving. Otherwise discarding is written before running is
     * cleared, so by the time the loop sees running false, finishTake reads the matching discard
     * choice.
     */
    private fun endTake(discard: Boolean) {
        if (captureThread == null) {
            leaveForeground()
            return
        }
        discarding = discard
        running = false
        wakePauseLock()
    }

    /**
     * Body of the capture thread. It acquires the route, AudioRecord, encoder, watches and focus
     * hold in that order, releasing whatever already exists if a setup step fails. It then reads
     * READ_BYTES chunks until running clears or the mic is lost. Every exit from the loop funnels
     * into the shared teardown after it, so resources are released and the take settled however it
     * ended.
     */
    private fun captureLoop(takeId: String, file: File) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)

        val clock = PcmClock()
        val gaps = CaptureGapTracker()

        // A non-positive result is a framework error code for this configuration, so capture
        // cannot begin and nothing has been acquired yet.
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE_HZ,
            CHANNEL_CONFIG,
            AUDIO_ENCODING,
        )
        if (minBuffer <= 0) {
            failBeforeCapture(takeId, file, ERROR_MIC_UNAVAILABLE)
            return
        }

        val audioManager = getSystemService(AudioManager::class.java)
        // Acquired before the record exists, so it can be preferred below.
        val route = MicRoute.acquire(audioManager, this)

        val record = try {
            // Buffer is four times the minimum, but at least 16,000 bytes. For example, a minimum
            // of 3,840 gives max(15,360, 16,000) = 16,000, and a minimum of 8,000 gives 32,000.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE_HZ,
                CHANNEL_CONFIG,
                AUDIO_ENCODING,
                maxOf(minBuffer * 4, 16_000),
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "RECORD_AUDIO denied at capture time", e)
            route.release()
            failBeforeCapture(takeId, file, ERROR_DENIED)
            return
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord unavailable", e)
            route.release()
            failBeforeCapture(takeId, file, ERROR_MIC_UNAVAILABLE)
            return
        }
        // Construction can succeed yet leave the record uninitialized, so its state is checked
        // before use and the native record released on failure.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { record.release() }
            route.release()
            failBeforeCapture(takeId, file, ERROR_MIC_UNAVAILABLE)
            return
        }

        // Best effort: a refused preference only costs the route label.
        route.deviceId?.let { id ->
            runCatching {
                audioManager
                    ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                    ?.firstOrNull { it.id == id }
                    ?.let { record.setPreferredDevice(it) }
            }.onFailure { Log.w(TAG, "preferred input device refused", it) }
        }

        // Created after the record. On failure both the record and the route are released before
        // the failure is published.
        val encoder = try {
            AacEncoder(file.absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "encoder unavailable", e)
            runCatching { record.release() }
            route.release()
            failBeforeCapture(takeId, file, ERROR_ENCODER)
            return
        }

        // accept decides whether a chunk reaches the encoder, and its lambda receives the
        // timestamp to encode with.
        val accounting = CaptureAccounting(clock, gaps)
        // A framework-silenced source counts as silent even while frames still arrive.
        val watch = registerSilenceWatch(record)
        // Set before the route watch is registered, so a removal reported right away already
        // matches the callback's identity check.
        activeRoute = route
        // The removal time comes from the last published snapshot's elapsedMs, read on the main
        // thread when the callback fires.
        val routeWatch = registerRouteWatch(route) { RecorderBus.snapshot.elapsedMs }
        // Held for the whole capture.
        val focusHold = AudioFocusHold.acquire(audioManager)

        val monitor = MicMonitor()
        val levels = TakeLevels()
        // Two measurers: one for mic analysis, one for the published bands, so
        // neither consumer skips what the other already counted.
        val analysisMeter = SpectrumMeter()
        val meter = SpectrumMeter()
        // Analysis and publishing are paced by this schedule with 100 ms and 50 ms intervals. A
        // null plan means nothing is due for this chunk.
        val schedule = PublishSchedule(EVENT_INTERVAL_MS, BANDS_INTERVAL_MS)

        val buffer = ByteArray(READ_BYTES)
        // The last route confirmation seen while the framework reported a routed device.
        var routeConfirmedLast: Boolean? = null
        // Realtime (nanoseconds) at which reads began failing; 0 while reads succeed.
        var lostSinceNanos = 0L
        // Reset by every successful read. At MAX_CONSECUTIVE_READ_FAILURES (50) failures in a row,
        // with 20 ms sleeps between them, the mic is treated as lost after at least about a
        // second.
        var consecutiveReadFailures = 0
        // Whether startRecording is in effect. A pause stops the record and clears it, and the
        // next unpaused pass starts the record again.
        var started = false
        // Total failed reads over the take, reported in FinishedTake.
        var readFailures = 0
        // micWarnings are reported only if at least one analysis pass completed; otherwise
        // finishTake receives null.
        var analysisRan = false
        var analysisFailed = false
        var meterFailed = false
        var routeLogs = 0
        // Stays null on a user stop or discard. An error code here makes finishTake mark the take
        // as interrupted.
        var endReason: String? = null

        recording@ while (running) {
            // A failure anywhere in the loop still finalizes what was captured.
            try {
                // The record is stopped only on the first paused pass, while started is still
                // true. Later passes go straight to awaitResume, which wakes when notified or
                // after PAUSE_POLL_MS.
                if (paused) {
                    if (started) {
                        runCatching { record.stop() }
                        started = false
                        // Lost reads end at the pause; the pause itself is not lost capture.
                        if (lostSinceNanos != 0L) {
                            gaps.noteLostMs(msSince(lostSinceNanos))
                            lostSinceNanos = 0L
                        }
                        publishState(RecorderState.PAUSED, takeId, clock, gaps, 0.0)
                        updateNotification()
                        monitor.suspend()
                    }
                    awaitResume()
                    continue@recording
                }

                // Runs on the first pass and after each resume. If the record did not enter
                // RECORDSTATE_RECORDING, the take ends as mic lost instead of looping on failed
                // reads.
                if (!started) {
                    runCatching { record.startRecording() }
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        endReason = ERROR_MIC_LOST
                        break@recording
                    }
                    started = true
                    schedule.restart()
                    monitor.resume(clock.elapsedMs())
                    publishState(RecorderState.RECORDING, takeId, clock, gaps, 0.0)
                    updateNotification()
                }

                // Returns the byte count or a negative error code. A zero-byte read is treated as
                // a failure too.
                val read = record.read(buffer, 0, READ_BYTES)
                if (read <= 0) {
                    readFailures++
                    consecutiveReadFailures++
                    if (lostSinceNanos == 0L) lostSinceNanos = SystemClock.elapsedRealtimeNanos()
                    // ERROR_DEAD_OBJECT ends the take at once. Other errors and empty reads retry
                    // after READ_RETRY_MS until the consecutive limit is reached.
                    if (read == AudioRecord.ERROR_DEAD_OBJECT ||
                        consecutiveReadFailures >= MAX_CONSECUTIVE_READ_FAILURES
                    ) {
                        endReason = ERROR_MIC_LOST
                        break@recording
                    }
                    runCatching { Thread.sleep(READ_RETRY_MS) }
                    continue@recording
                }
                consecutiveReadFailures = 0

                // The first good read after failures closes the lost span. For example, failures
                // that began 300 ms ago add 300 ms to the gap tracker.
                if (lostSinceNanos != 0L) {
                    gaps.noteLostMs(msSince(lostSinceNanos))
                    lostSinceNanos = 0L
                }
                // alignToFrame's result is the byte count used by every later step; when it is
                // zero, the chunk is skipped.
                val bytes = alignToFrame(read)
                if (bytes == 0) continue@recording

                val stats = PcmFrameStats.of(buffer, bytes)
                // A chunk counts as silenced if its samples are flat or the framework reports this
                // session silenced.
                val silenced = stats.flat || watch.silenced
                val elapsedMs = clock.elapsedMs()
                // Levels are recorded only for chunks the accounting accepted, stamped with the
                // elapsed time read before accept.
                val accepted = accounting.accept(bytes, silenced) { pts ->
                    encoder.encode(buffer, bytes, pts)
                }
                if (accepted) {
                    runCatching { levels.push(elapsedMs, stats.peak) }
                }

                // Analysis runs inside its own runCatching. A failure is logged only the first
                // time and never ends capture.
                runCatching {
                    if (dismissWarningRequested) {
                        dismissWarningRequested = false
                        monitor.dismiss()
                    }
                    // A null from planAnalysis means no analysis is due now, so the rest of the
                    // block is skipped.
                    val analysisAt = schedule.planAnalysis(SystemClock.uptimeMillis())
                        ?: return@runCatching
                    analysisMeter.measure(buffer, bytes, analysisAt)
                    monitor.push(
                        MicFrame(
                            clock.elapsedMs(),
                            meterRms(stats.level),
                            stats.clippedFrac,
                            analysisMeter.lastSpeechBandRatio,
                        ),
                    )
                    analysisRan = true
                }.onFailure {
                    if (!analysisFailed) {
                        Log.w(TAG, "mic analysis failed; warnings are off for this take", it)
                        analysisFailed = true
                    }
                }

                // Passes whether the web view is visible. A null plan skips the route check and
                // the publish for this chunk; otherwise the plan is StateOnly or WithBands.
                val plan = schedule.plan(SystemClock.uptimeMillis(), WebViewVisibility.visible)
                    ?: continue@recording
                // Route confirmation is re-evaluated only on publishing passes, and only when the
                // route requested a device.
                if (route.device != null) {
                    val routed = runCatching { record.routedDevice?.type }.getOrNull()
                    // The log verdict compares against the previous confirmation, so it is
                    // computed before routeClaimConfirmed is updated.
                    val verdict = routeClaimLog(routeConfirmedLast, routed, route.device)
                    routeClaimConfirmed = routeVerdict(routeClaimConfirmed, routed, route.device)
                    // An unknown routed type neither confirms nor withholds.
                    if (routed != null) routeConfirmedLast = routeClaimConfirmed
                    // At most six route-claim logs per take. The sixth carries the budget note,
                    // and routeLogs stays at six afterwards.
                    if (verdict != RouteClaimLog.NONE && routeLogs < MAX_ROUTE_CLAIM_LOGS) {
                        routeLogs++
                        val seen = if (verdict == RouteClaimLog.WITHDRAWN) {
                            "Bluetooth route withdrawn mid-take; dropping the label"
                        } else {
                            "Bluetooth route never confirmed; withholding the label"
                        }
                        val budget = if (routeLogs == MAX_ROUTE_CLAIM_LOGS) {
                            " [budget spent; later route-claim changes go unlogged]"
                        } else {
                            ""
                        }
                        Log.w(TAG, "$seen (requested=${route.device} routedType=$routed)$budget")
                    }
                }
                // Bands are measured only when the plan asks for them, over plan.sinceMs. A
                // metering failure publishes empty bands and logs once.
                val bands = when (plan) {
                    is PublishPlan.WithBands -> runCatching {
                        meter.measure(buffer, bytes, plan.sinceMs).toList()
                    }.getOrElse {
                        if (!meterFailed) {
                            Log.w(TAG, "spectrum measurement failed; bands are off for this take", it)
                            meterFailed = true
                        }
                        emptyList()
                    }
                    is PublishPlan.StateOnly -> emptyList()
                }
                // Carries the chunk's level, any bands and the monitor's active warning.
                publishState(
                    RecorderState.RECORDING,
                    takeId,
                    clock,
                    gaps,
                    stats.level,
                    bands,
                    monitor.active,
                )
            } catch (throwable: Throwable) {
                // Any throwable, errors included, ends the loop with ERROR_CAPTURE_FAILED, so
                // teardown and finalizing still run.
                Log.w(TAG, "capture loop failed; finalizing what was captured", throwable)
                endReason = ERROR_CAPTURE_FAILED
                break@recording
            }
        }

        // Teardown order: the silencing watch and device callback first, then focus, the route and
        // the record. The encoder closes last, after the final lost span is noted.
        watch.release()
        // Cleared so that late device callbacks for this route return early.
        activeRoute = null
        routeWatch?.let { registered ->
            runCatching {
                getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(registered)
            }
                .onFailure { Log.w(TAG, "unregistering the device callback failed", it) }
        }
        focusHold.release()
        route.release()
        // stop is called only if the record is still recording; release always runs.
        if (started) runCatching { record.stop() }
        runCatching { record.release() }

        // A failing streak still open when the loop exited counts as lost time too.
        if (lostSinceNanos != 0L) {
            gaps.noteLostMs(msSince(lostSinceNanos))
        }
        runCatching { gaps.finish() }

        // The Boolean from finish decides whether finishTake keeps the file. A throw counts as not
        // encoded.
        val encoded = runCatching { encoder.finish() }
            .onFailure { Log.w(TAG, "encoder failed to close; the file has no index", it) }
            .getOrDefault(false)

        // If finishTake itself throws, this fallback still clears captureThread, publishes STOPPED
        // with ERROR_CAPTURE_FAILED and schedules leaving, so a dead take does not hold the
        // service.
        runCatching {
            finishTake(
                takeId = takeId,
                file = file,
                clock = clock,
                gaps = gaps,
                readFailures = readFailures,
                micWarnings = if (analysisRan) monitor.counts() else null,
                errorCode = endReason,
                encoded = encoded,
                levels = levels,
            )
        }.onFailure {
            Log.e(TAG, "failed to finalize the take", it)
            captureThread = null
            RecorderBus.publish(
                RecorderSnapshot(state = RecorderState.STOPPED, errorCode = ERROR_CAPTURE_FAILED),
            )
            mainHandler.post { leaveForeground() }
        }
    }

    /**
     * Framework silencing of this record's session (API 29+); inert below that
     * or when the callback is unavailable.
     */
    private fun registerSilenceWatch(record: AudioRecord): SilenceWatch {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return SilenceWatch.INERT
        val manager = getSystemService(AudioManager::class.java) ?: return SilenceWatch.INERT
        // PlatformSilenceWatch registers its callback in the constructor, so a registration
        // failure lands here and yields INERT.
        return runCatching<SilenceWatch> { PlatformSilenceWatch(manager, record.audioSessionId, mainHandler) }
            .onFailure { Log.w(TAG, "silencing callback unavailable", it) }
            .getOrDefault(SilenceWatch.INERT)
    }

    /**
     * Marks the route lost when its input device is removed during the take.
     * Returns null when the route names no device or the callback is unavailable.
     */
    private fun registerRouteWatch(route: MicRoute, elapsed: () -> Long): AudioDeviceCallback? {
        val id = route.deviceId ?: return null
        val manager = getSystemService(AudioManager::class.java) ?: return null
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                // After the take ends or a new take starts, activeRoute no longer matches this
                // route, and the removal is ignored.
                if (route !== activeRoute) return
                val ids = removed.map { it.id }
                // A null from routeLostAt means this removal does not end the route.
                val atMs = routeLostAt(ids, id, elapsed()) ?: return
                // The route is released as soon as its device is removed. The loss time then hides
                // the label on the next publish.
                route.release()
                routeLostAtMs = atMs
            }
        }
        // Registered on mainHandler, so removals are delivered on the main thread. The callback is
        // returned for unregistering at teardown.
        return runCatching { manager.registerAudioDeviceCallback(callback, mainHandler); callback }
            .onFailure { Log.w(TAG, "device callback unavailable", it) }
            .getOrNull()
    }

    /** Blocks the capture thread until resume or end. */
    private fun awaitResume() {
        // Waits in PAUSE_POLL_MS (200 ms) slices and rechecks running and paused each time, so a
        // missed notify costs at most one slice. An interrupt restores the flag and returns, and
        // the capture loop then checks paused again itself.
        synchronized(pauseLock) {
            while (running && paused) {
                try {
                    pauseLock.wait(PAUSE_POLL_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    /** Milliseconds from [startNanos] (elapsedRealtimeNanos) until now. */
    private fun msSince(startNanos: Long): Long = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L

    /**
     * notifyAll must hold the monitor. It is called after every change to paused or running.
     */
    private fun wakePauseLock() {
        synchronized(pauseLock) { pauseLock.notifyAll() }
    }

    /**
     * Runs on the capture thread after teardown and settles the take in one of three ways:
     * discarded, not encoded, or kept. captureThread is cleared first, so commands that arrive
     * afterwards treat the service as idle.
     */
    private fun finishTake(
        takeId: String,
        file: File,
        clock: PcmClock,
        gaps: CaptureGapTracker,
        readFailures: Int,
        micWarnings: Map<MicWarningKind, Int>?,
        errorCode: String?,
        encoded: Boolean,
        levels: TakeLevels?,
    ) {
        captureThread = null

        // Discarding removes the file, the manifest entry and the take's extras, then publishes
        // IDLE.
        if (discarding) {
            file.delete()
            TakeManifest.delete(this, takeId)
            // A discarded take leaves no trace on disk.
            TakeTrim.deleteExtrasIn(recordingsDir(this), takeId)
            RecorderBus.publish(RecorderSnapshot(state = RecorderState.IDLE))
            mainHandler.post { leaveForeground() }
            return
        }

        // The error code falls back to ERROR_EMPTY when the loop ended without one, for example on
        // a user stop whose encoder produced nothing.
        if (!encoded) {
            file.delete()
            TakeManifest.delete(this, takeId)
            // An unplayable take leaves no trace on disk either.
            TakeTrim.deleteExtrasIn(recordingsDir(this), takeId)
            RecorderBus.publish(
                RecorderSnapshot(
                    state = RecorderState.STOPPED,
                    captureGapMs = gaps.totalGapMs,
                    errorCode = errorCode ?: ERROR_EMPTY,
                ),
            )
            mainHandler.post { leaveForeground() }
            return
        }

        // Replaces the placeholder with the real size, duration, gaps and read failures.
        val take = FinishedTake(
            handle = takeId,
            filePath = file.absolutePath,
            mimeType = OUTPUT_MIME_TYPE,
            sizeBytes = file.length(),
            durationSeconds = clock.durationSeconds(),
            captureGapMs = gaps.totalGapMs,
            captureGaps = gaps.snapshot(),
            readFailures = readFailures,
            micWarnings = micWarnings,
        )
        // Persisted before the take is announced; a failed write drops the manifest.
        val manifestWritten = TakeManifest.write(this, take, errorCode)
        if (!manifestWritten) TakeManifest.delete(this, takeId)

        // Levels go to a separate file beside the take. A failed write is only logged and does not
        // affect the take.
        if (levels != null) {
            runCatching {
                TakeTrim.levelsFileIn(recordingsDir(this), takeId)?.writeBytes(levels.toBytes())
            }.onFailure { Log.w(TAG, "take levels not written", it) }
        }

        RecorderBus.publish(
            RecorderSnapshot(
                state = RecorderState.STOPPED,
                elapsedMs = clock.elapsedMs(),
                captureGapMs = gaps.totalGapMs,
                // A take that ended on an error is reported as interrupted.
                interruption = errorCode?.let {
                    // The reason is REASON_MIC_LOST whatever the error code was. A take that ended
                    // with capture_failed still carries mic_lost here, alongside its own
                    // errorCode.
                    RecorderInterruption(reason = REASON_MIC_LOST, finished = take)
                },
                errorCode = errorCode,
                finished = take,
            ),
        )

        // Stopping the service (and onDestroy) must run on the main thread.
        mainHandler.post { leaveForeground() }
    }

    /**
     * For setup failures before any audio is read. It clears both the thread marker and running,
     * removes the file and the placeholder entry, publishes the code and posts leaving the
     * foreground.
     */
    private fun failBeforeCapture(takeId: String, file: File, code: String) {
        captureThread = null
        running = false
        file.delete()
        TakeManifest.delete(this, takeId)
        publishFailure(code)
        mainHandler.post { leaveForeground() }
    }

    /**
     * ERROR_DENIED maps to the DENIED state; every other code maps to STOPPED.
     */
    private fun publishFailure(code: String) {
        RecorderBus.publish(
            RecorderSnapshot(state = if (code == ERROR_DENIED) RecorderState.DENIED else RecorderState.STOPPED, errorCode = code),
        )
    }

    /**
     * Builds the live snapshot from the clock, gap tracker and route fields. captureGapOpen counts
     * only while RECORDING, so a paused snapshot never shows an open gap.
     */
    private fun publishState(
        state: RecorderState,
        takeId: String,
        clock: PcmClock,
        gaps: CaptureGapTracker,
        level: Double,
        bands: List<Double> = emptyList(),
        activeWarning: MicWarningKind? = null,
    ) {
        val captureGapOpen = state == RecorderState.RECORDING && gaps.gapOpen
        // The route label shows only while the route is confirmed and not lost.
        val routeLostAt = routeLostAtMs
        // The label shows only with no loss recorded and a confirmed claim. A confirmed route
        // whose device was removed at 42,000 ms publishes a null label and inputDeviceLostAtMs =
        // 42,000.
        val routeLabel = if (routeLostAt == null && routeClaimConfirmed) {
            activeRoute?.deviceLabel
        } else {
            null
        }
        RecorderBus.publish(
            RecorderSnapshot(
                state = state,
                liveTakeId = takeId,
                elapsedMs = clock.elapsedMs(),
                level = level,
                bands = bands,
                captureGapMs = gaps.totalGapMs,
                captureGapOpen = captureGapOpen,
                inputDeviceLabel = routeLabel,
                inputDeviceLostAtMs = routeLostAt,
                activeWarning = activeWarning,
            ),
        )
        // The gap edge rebuilds the notification, on the main thread.
        if (captureGapOpen != lastNotifiedGapOpen) {
            lastNotifiedGapOpen = captureGapOpen
            mainHandler.post { updateNotification() }
        }
    }

    /**
     * At onCreate no command has set uiLocale yet, so the channel name and description use the
     * service's own configuration.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            localizedContext().getString(R.string.recorder_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            description = localizedContext().getString(R.string.recorder_channel_description)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Declares the microphone type on API 29 and above, and no type below that. A success sets
     * foregrounded, which handleStart requires and updateNotification checks.
     */
    private fun goForeground(): Boolean {
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }
        return try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), types)
            foregrounded = true
            true
        } catch (e: Exception) {
            // The caller stops the service.
            Log.w(TAG, "startForeground refused", e)
            false
        }
    }

    /**
     * Notify failures are swallowed; a missed refresh does not affect capture.
     */
    private fun updateNotification() {
        // A notification is never posted for a foreground that does not exist.
        if (!foregrounded) return
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * Set by every buildNotification call, so leaveForeground can tell whether the visible
     * notification still shows a take.
     */
    private var lastNotificationWasRecording = false
    // The gap state the visible notification last showed.
    @Volatile
    private var lastNotifiedGapOpen = false

    /**
     * Main-thread step toward stopping. It first refreshes a notification that still shows a
     * finished take. It then does nothing while a take runs or an upload claim is active;
     * otherwise it schedules finishLeavingForeground after LEAVE_FOREGROUND_LINGER_MS (6 s).
     * Calling again while lingering keeps the first schedule rather than restarting it.
     */
    private fun leaveForeground() {
        // A notification that still shows a take is refreshed once the take ended.
        if (captureThread == null && lastNotificationWasRecording) updateNotification()
        if (captureThread != null || UploadForegroundClaim.active) return
        // Linger, so an upload claimed right after the take finds the service foreground.
        if (!lingering) {
            lingering = true
            mainHandler.postDelayed(lingerRunnable, LEAVE_FOREGROUND_LINGER_MS)
        }
    }

    /**
     * Checks again because a take or an upload claim may have begun during the linger. Only then
     * does it remove the notification and stop the service.
     */
    private fun finishLeavingForeground() {
        lingering = false
        if (captureThread != null || UploadForegroundClaim.active) return
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foregrounded = false
        stopSelf()
    }

    // Main-thread state behind leaveForeground's linger.
    private var lingering = false
    /**
     * True from a successful startForeground until finishLeavingForeground removes it.
     */
    private var foregrounded = false
    /**
     * One shared instance, so removeCallbacks in cancelForegroundLinger and onDestroy finds the
     * one that was posted.
     */
    private val lingerRunnable = Runnable { finishLeavingForeground() }

    /**
     * Does nothing when no linger is pending.
     */
    private fun cancelForegroundLinger() {
        if (!lingering) return
        lingering = false
        mainHandler.removeCallbacks(lingerRunnable)
    }

    /**
     * Derives its flags from live state. Recording comes from captureThread, paused counts only
     * while recording, upload only when no take runs, and the gap flag from the last published
     * snapshot. notificationTextFor maps the flags to one of the texts below.
     */
    private fun buildNotification(): Notification {
        val t = localizedContext()
        val recording = captureThread != null
        val paused = this.paused && recording
        val upload = !recording && UploadForegroundClaim.active
        val gapOpen = RecorderBus.snapshot.captureGapOpen
        // Recorded here so leaveForeground later knows whether the visible notification shows a
        // take.
        lastNotificationWasRecording = recording

        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val text = when (notificationTextFor(recording, paused, upload, gapOpen)) {
            RecorderNotificationText.PAUSED -> R.string.recorder_paused
            RecorderNotificationText.RECORDING -> R.string.recorder_recording
            RecorderNotificationText.UPLOADING -> R.string.recorder_uploading
            RecorderNotificationText.INTERRUPTED -> R.string.recorder_interrupted
            RecorderNotificationText.STARTING -> R.string.recorder_starting
        }
        val description = t.getString(text)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_recording)
            .setContentTitle(t.getString(R.string.app_name))
            .setContentText(description)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // The interrupted text may be long; let it expand.
        if (text == R.string.recorder_interrupted) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(description))
        }

        if (recording) {
            // Request code 1 keeps this PendingIntent apart from the content intent's 0. The stop
            // goes through onStartCommand, which reaches the foreground before endTake runs.
            val stop = PendingIntent.getForegroundService(
                this,
                1,
                Intent(this, RecorderService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(0, t.getString(R.string.recorder_stop), stop)
                .setUsesChronometer(!paused)
                .setWhen(System.currentTimeMillis() - RecorderBus.snapshot.elapsedMs)
                .setShowWhen(!paused)
        }
        return builder.build()
    }

    // Resources load under the service's own configuration; rebuild one under the
    // UI locale so notification text matches the app's language.
    private fun localizedContext(): Context {
        // Any failure while building the configuration context falls back to the service itself.
        val tag = uiLocale ?: return this
        return runCatching {
            val configuration = Configuration(this.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(tag))
            createConfigurationContext(configuration)
        }.getOrDefault(this)
    }

    /** Source silencing reported by the framework (API 29+). */
    private interface SilenceWatch {
        val silenced: Boolean
        fun release()

        companion object {
            /** Pre-29 or unavailable: never reports silencing. */
            val INERT: SilenceWatch = object : SilenceWatch {
                override val silenced: Boolean = false
                override fun release() {}
            }
        }
    }

    /**
     * Tracks isClientSilenced for a single session id. The callback runs on the given handler,
     * while the capture thread reads the volatile flag.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private class PlatformSilenceWatch(
        private val audioManager: AudioManager,
        private val sessionId: Int,
        handler: Handler,
    ) : SilenceWatch {

        @Volatile
        override var silenced = false
            private set

        private val callback = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                // A change list that does not include this session sets silenced back to false.
                silenced = configs
                    .firstOrNull { it.clientAudioSessionId == sessionId }
                    ?.isClientSilenced == true
            }
        }

        init {
            audioManager.registerAudioRecordingCallback(callback, handler)
            // The state before registration produced no callback: read it once.
            silenced = audioManager.activeRecordingConfigurations
                .firstOrNull { it.clientAudioSessionId == sessionId }
                ?.isClientSilenced == true
        }

        override fun release() {
            runCatching { audioManager.unregisterAudioRecordingCallback(callback) }
        }
    }

    companion object {
        private const val TAG = "LordatecRecorder"
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT

        /**
         * 2,048 bytes is 1,024 samples of 16-bit mono per read.
         */
        private const val READ_BYTES = 2048
        private const val MAX_CONSECUTIVE_READ_FAILURES = 50
        private const val PAUSE_POLL_MS = 200L
        private const val READ_RETRY_MS = 20L
        private const val EVENT_INTERVAL_MS = 100L
        private const val BANDS_INTERVAL_MS = 50L
        // How long the foreground outlives a finished take, so an upload claimed
        // right after it finds the service still foreground.
        const val LEAVE_FOREGROUND_LINGER_MS = 6_000L
        private const val FINALIZE_JOIN_MS = 2_000L

        private const val NOTIFICATION_ID = 4201

        private const val CHANNEL_ID = "lordatec.recorder"

        const val ACTION_START = "ai.lordatec.app.recorder.START"
        const val ACTION_PAUSE = "ai.lordatec.app.recorder.PAUSE"
        const val ACTION_RESUME = "ai.lordatec.app.recorder.RESUME"
        const val ACTION_STOP = "ai.lordatec.app.recorder.STOP"
        const val ACTION_DISCARD = "ai.lordatec.app.recorder.DISCARD"
        const val ACTION_DISMISS_WARNING = "ai.lordatec.app.recorder.DISMISS_WARNING"
        const val ACTION_CLAIM_UPLOAD = "ai.lordatec.app.recorder.CLAIM_UPLOAD"
        const val ACTION_RELEASE_UPLOAD = "ai.lordatec.app.recorder.RELEASE_UPLOAD"

        const val EXTRA_TAKE_ID = "ai.lordatec.app.recorder.TAKE_ID"

        /** UI locale BCP-47 tag, carried by start commands for the notification. */
        const val EXTRA_LOCALE = "ai.lordatec.app.recorder.LOCALE"

        const val REASON_MIC_LOST = "mic_lost"

        const val ERROR_DENIED = "mic_denied"
        /**
         * Same string as REASON_MIC_LOST, so a lost mic's error code and interruption reason
         * match.
         */
        const val ERROR_MIC_LOST = REASON_MIC_LOST
        const val ERROR_MIC_UNAVAILABLE = "mic_unavailable"
        const val ERROR_ENCODER = "encoder_unavailable"
        const val ERROR_STORAGE = "storage_unavailable"
        const val ERROR_EMPTY = "no_audio_captured"

        /** The capture loop failed; what was captured is still finalized. */
        const val ERROR_CAPTURE_FAILED = "capture_failed"

        /** The foreground could not be established. */
        const val ERROR_SERVICE_REFUSED = "service_refused"

        const val ERROR_RECOVERED_FROM_STUB = "recovered_from_stub"

        private const val MAX_ROUTE_CLAIM_LOGS = 6

        /**
         * App-private directory shared by resolveTakeFile, finishTake and the TakeTrim lookups.
         */
        fun recordingsDir(context: Context): File = File(context.filesDir, "recordings")

        /**
         * The file for a take id, or null when the id is invalid, the directory
         * cannot be made, or the path escapes the recordings directory.
         */
        fun resolveTakeFile(context: Context, takeId: String): File? {
            val id = sanitizeTakeId(takeId) ?: return null
            val dir = recordingsDir(context)
            // A failed mkdirs returns null, which handleStart reports as ERROR_STORAGE.
            if (!dir.exists() && !dir.mkdirs()) return null
            val destination = File(dir, "$id.$OUTPUT_EXTENSION")
            return runCatching {
                // Comparing canonical parents rejects a destination that resolves outside the
                // directory, even after sanitizeTakeId. canonicalFile can throw, and that also
                // yields null.
                if (destination.canonicalFile.parentFile != dir.canonicalFile) null
                else destination
            }.getOrNull()
        }

        /**
         * Starts the service with an action. Returns whether the start was accepted.
         */
        fun send(context: Context, action: String, takeId: String? = null, locale: String? = null): Boolean {
            // Each call builds a fresh intent. Only the extras that are given are attached, so a
            // command without a locale leaves the service's uiLocale as it was.
            val intent = Intent(context, RecorderService::class.java).setAction(action)
            takeId?.let { intent.putExtra(EXTRA_TAKE_ID, it) }
            locale?.let { intent.putExtra(EXTRA_LOCALE, it) }
            return try {
                // startForegroundService obliges the service to call startForeground soon, which
                // onStartCommand does first for every command. An exception, such as a refused
                // background start, returns false, and the command is never delivered.
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "foreground service refused for $action", e)
                false
            }
        }
    }
}
