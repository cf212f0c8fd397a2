/*
 * Runs the audio dialog as a state machine over AudioState, moving on view clicks and interactor
 * callbacks. The interactor does the media work and reports back through the IInteractorListener
 * methods. Meanwhile a main-thread ticker refreshes the shown recording time or playback position
 * every TICK milliseconds. State starts at EMPTY. Recorder mode leaves it through the mic; player
 * mode prepares the given file as soon as the view is set up. view and interactor must be set
 * before the view calls in, and each view update is skipped once the weak view is gone.
 */
package com.zenvozo.audio

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.audio.AudioContract.AudioMode
import com.zenvozo.audio.AudioContract.AudioResult
import com.zenvozo.audio.AudioContract.ErrorType
import com.zenvozo.audio.entity.AudioState
import com.zenvozo.audio.entity.AudioTime
import com.zenvozo.audio.entity.InitialData
import com.zenvozo.audio.view.AudioView
import java.lang.ref.WeakReference

/**
 * Drives the audio view: recording, playing, seeking and deleting, and reports the outcome. The
 * dialog's action gives the file as Success (the record to attach, or the played file to share).
 */
class AudioPresenter(
    private val data: InitialData,
    private val onComplete: (AudioResult, AudioContract.IAudioView?) -> Unit
) : AudioContract.IAudioViewHandler, AudioContract.IInteractorListener {

    /**
     * Held weakly so a dismissed view can be collected; every use goes through get() and skips on
     * null.
     */
    var view: WeakReference<AudioView>? = null
    /**
     * Set by the builder right after construction; using it before then throws.
     */
    lateinit var interactor: AudioInteractor

    private var state = AudioState.EMPTY
    private var duration = 0L
    private var isSeeking = false
    /**
     * Set at teardown, so errors that the teardown's own stop and release report never reach
     * onComplete.
     */
    private var isDestroyed = false
    /**
     * True once a recording was handed over, so audioViewDestroyed keeps its file.
     */
    private var isResultSent = false
    /**
     * Marks a recording paused because the view stopped, to be resumed when the view starts again.
     */
    private var isRecordingPaused = false

    // Time recorded before the current run, and when the current run started.
    private var recordedTime = 0L
    private var runStart = 0L

    private val isRecorder get() = data.dialogDataMode is AudioMode.RecorderAndPlayerMode

    /**
     * Uses the main looper, so tick updates the view on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            // Reposts itself every TICK ms until stopTicker removes it.
            handler.postDelayed(this, TICK)
        }
    }

    private companion object {
        const val TICK = 200L
    }

    override fun audioViewOnViewSetUp() {
        // Player mode plays a given file, so it is prepared as soon as the view exists; recorder
        // mode waits for a recording.
        if (!isRecorder) interactor.audioInteractorPreparePlayer()
    }

    override fun audioViewOnViewStarted() {
        val dialog = view?.get()?.audioDialog
        dialog?.setupViews(data)
        // After a restart, a recorder that holds a finished recording (READY, PLAYING or PAUSED)
        // gets its action enabled again.
        if (isRecorder && state != AudioState.EMPTY && state != AudioState.RECORDING) dialog?.enableActionButton()
        // Only a recording paused by audioViewOnViewStopped resumes here. A new run starts and its
        // time is added on top of recordedTime.
        if (state == AudioState.RECORDING && isRecordingPaused) {
            isRecordingPaused = false
            interactor.audioInteractorResumeRecording()
            runStart = SystemClock.elapsedRealtime()
            startTicker()
        }
    }

    override fun audioViewOnViewStopped() {
        when (state) {
            AudioState.PLAYING -> pause()
            AudioState.RECORDING -> {
                // Below API 24 a recording cannot pause, so leaving the screen ends it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopTicker()
                    interactor.audioInteractorPauseRecording()
                    // The run's length is banked now, because the elapsed clock keeps going while
                    // the recording is paused.
                    recordedTime += SystemClock.elapsedRealtime() - runStart
                    isRecordingPaused = true
                } else {
                    finishRecording()
                }
            }
            else -> {
            }
        }
    }

    override fun audioViewMicDidClick() {
        when (state) {
            AudioState.EMPTY -> {
                interactor.audioInteractorStartRecording()
                // The interactor reports its own failures. isRecording false means nothing
                // started, so the state stays EMPTY.
                if (!interactor.isRecording) return
                state = AudioState.RECORDING
                recordedTime = 0L
                runStart = SystemClock.elapsedRealtime()
                view?.get()?.audioAttachmentViewStartRecording()
                startTicker()
            }
            AudioState.RECORDING -> finishRecording()
            else -> {
            }
        }
    }

    override fun audioViewActionDidClick() {
        val file = interactor.file ?: return
        // There is nothing to hand over while nothing has been recorded or a recording is still
        // running.
        if (state == AudioState.EMPTY || state == AudioState.RECORDING) return
        // In recorder mode the handed-over record is kept: the player is released, the state drops
        // to READY, and isResultSent stops audioViewDestroyed from deleting the file. In player
        // mode playback is left as it is.
        if (isRecorder) {
            stopTicker()
            interactor.audioInteractorReleasePlayer()
            state = AudioState.READY
            isResultSent = true
        }
        onComplete(AudioResult.Success(FileInput.FromFilePath(file)), view?.get())
    }

    override fun audioViewDeleteAudioDidClick() {
        if (!isRecorder || state == AudioState.EMPTY || state == AudioState.RECORDING) return
        stopTicker()
        interactor.audioInteractorReleasePlayer()
        // A failed delete is reported through fail and the state stays unchanged.
        if (!interactor.deleteRecord()) {
            fail(ErrorType.FILE_DELETION_ERROR)
            return
        }
        state = AudioState.EMPTY
        val view = view?.get()
        view?.audioAttachmentViewDeleteRecord()
        // Back to a dialog with its action disabled.
        view?.audioDialog?.setupViews(data)
    }

    override fun audioViewOnPermissionDenied() {
        fail(ErrorType.RECORD_PERMISSION_NOT_GRANTED)
    }

    override fun audioViewStartStopAudioDidClick() {
        when (state) {
            // From READY, playback starts through the interactor; the state turns PLAYING only in
            // the started callback.
            AudioState.READY -> interactor.audioInteractorPlayAudio()
            AudioState.PLAYING -> pause()
            AudioState.PAUSED -> {
                // Resuming gives no callback, so the state and the view are updated here.
                interactor.audioInteractorResumeAudio()
                state = AudioState.PLAYING
                view?.get()?.audioAttachmentViewStartPlaying()
                startTicker()
            }
            else -> {
            }
        }
    }

    override fun audioViewSeekerDidMove(progress: Float) {
        // While the thumb moves, only the time labels follow it, and tick leaves the seeker alone.
        // Example: a duration of 60000 and progress 0.25 show 15000 played and 45000 left.
        isSeeking = true
        val position = (duration * progress).toLong()
        view?.get()?.apply {
            audioAttachmentViewSetPlayedTime(AudioTime(position))
            audioAttachmentViewSetUnplayedTime(AudioTime(duration - position))
        }
    }

    override fun audioViewSeekerMoveEnded(progress: Float) {
        isSeeking = false
        // The player seeks only once, when the drag ends.
        interactor.audioInteractorSeekOnAudio((duration * progress).toLong())
    }

    override fun getAudioState(): AudioState = state

    /**
     * A recording not handed over is deleted; a played file is kept.
     */
    override fun audioViewDestroyed() {
        isDestroyed = true
        stopTicker()
        // Stops a running recording before the possible delete below; without a recorder it does
        // nothing.
        interactor.audioInteractorStopRecording()
        interactor.audioInteractorReleasePlayer()
        // Player mode never deletes the file it was given.
        if (isRecorder && !isResultSent) interactor.deleteRecord()
    }

    override fun interactorListenerNotifyError(error: ErrorType) {
        if (!isDestroyed) fail(error)
    }

    override fun interactorListenerNotifyAudioStarted() {
        state = AudioState.PLAYING
        view?.get()?.audioAttachmentViewStartPlaying()
        startTicker()
    }

    override fun interactorListenerNotifyAudioCompleted() {
        stopTicker()
        // Back to READY, so the next start/stop click plays from the beginning again.
        state = AudioState.READY
        view?.get()?.audioAttachmentViewStopPlaying(AudioTime(duration))
    }

    override fun interactorListenerNotifyPlayerPrepared(duration: Long) {
        this.duration = duration
        state = AudioState.READY
        val view = view?.get()
        view?.audioAttachmentViewShowPlayer(AudioTime(duration))
        if (isRecorder) {
            view?.audioDialog?.enableActionButton()
        } else if ((data.dialogDataMode as AudioMode.PlayerMode).autorun) {
            interactor.audioInteractorPlayAudio()
        }
    }

    private fun finishRecording() {
        stopTicker()
        interactor.audioInteractorStopRecording()
        // A null file after stopping means the interactor dropped an invalid recording and
        // reported FILE_CORRUPTED, so the dialog goes back to empty.
        if (interactor.file == null) {
            state = AudioState.EMPTY
            view?.get()?.audioAttachmentViewDeleteRecord()
            return
        }
        // The prepared callback then sets READY and enables the action.
        interactor.audioInteractorPreparePlayer()
    }

    private fun pause() {
        stopTicker()
        interactor.audioInteractorPauseAudio()
        state = AudioState.PAUSED
        view?.get()?.audioAttachmentViewPausePlaying()
    }

    private fun fail(error: ErrorType) {
        stopTicker()
        // The failure goes to onComplete with the view, and the state is left unchanged.
        onComplete(AudioResult.Failed(error), view?.get())
    }

    private fun tick() {
        val view = view?.get() ?: return
        when (state) {
            // Example: 3000 ms banked before a stop, and a run that began 1200 ms ago, show 4200.
            AudioState.RECORDING -> view.audioAttachmentViewSetTime(AudioTime(recordedTime + SystemClock.elapsedRealtime() - runStart))
            AudioState.PLAYING -> {
                // Skipped while the user drags, and when there is no duration to divide by.
                if (isSeeking || duration <= 0) return
                val played = interactor.playedTime
                // Example: 15000 of 60000 ms played puts the seeker at 0.25.
                view.audioAttachmentViewSetSeekerPosition(played.toFloat() / duration)
                view.audioAttachmentViewSetPlayedTime(AudioTime(played))
                view.audioAttachmentViewSetUnplayedTime(AudioTime(duration - played))
            }
            else -> {
            }
        }
    }

    private fun startTicker() {
        // Removing first keeps a single ticker even when it is started twice. Posting right away
        // updates the view without waiting one TICK.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun stopTicker() {
        handler.removeCallbacks(ticker)
    }
}
