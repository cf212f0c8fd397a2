/*
 * Wraps one MediaRecorder and one MediaPlayer for the audio presenter. Starting a recording points
 * file at the new output, and preparing the player reads whichever file is current. A failed step
 * releases the media object it created and reports an ErrorType to the listener instead of
 * throwing. recorder and player are non-null only while in use, so isRecording and playedTime read
 * them directly. Prepare must come before play, pause, resume and seek, which do nothing while
 * there is no player.
 */
package com.zenvozo.audio

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import com.zenvozo.audio.AudioContract.ErrorType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records into a new file of the app's cache with MediaRecorder and plays the file with
 * MediaPlayer. Errors are reported to the listener.
 */
class AudioInteractor(
    private val context: Context,
    private val listener: AudioContract.IInteractorListener,
    file: File?
) : AudioContract.IAudioInteractor {

    /**
     * The file to play: the given one, or the last recording.
     */
    var file: File? = file
        private set

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null

    val isRecording: Boolean get() = recorder != null

    /**
     * Milliseconds played so far.
     */
    val playedTime: Long get() = player?.currentPosition?.toLong() ?: 0L

    override fun audioInteractorStartRecording() {
        val directory = File(context.cacheDir, "audio").apply { mkdirs() }
        // The name has a resolution of one second, so two recordings started in the same second
        // would share one path.
        val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(directory, "Audio_$name.m4a")
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            // MediaRecorder requires the setters in this order (source, format, encoder, file)
            // before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
        } catch (e: Exception) {
            // Neither field has changed yet, so the caller sees isRecording as false.
            recorder.release()
            listener.interactorListenerNotifyError(ErrorType.PREPARING_RECORD_ERROR)
            return
        }
        try {
            recorder.start()
        } catch (e: Exception) {
            recorder.release()
            // The output path is deleted as well, since the recording never ran.
            file.delete()
            listener.interactorListenerNotifyError(ErrorType.RECORDING_ERROR)
            return
        }
        // The fields are set only after start succeeds. file now names the new recording and
        // replaces any earlier one without deleting it.
        this.recorder = recorder
        this.file = file
    }

    override fun audioInteractorResumeRecording() {
        // MediaRecorder can pause and resume only from API 24 (N). On older releases both calls do
        // nothing, and the presenter ends the recording instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) recorder?.resume()
    }

    override fun audioInteractorPauseRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) recorder?.pause()
    }

    override fun audioInteractorStopRecording() {
        val recorder = recorder ?: return
        // Cleared before stop, so isRecording is false even if stop throws.
        this.recorder = null
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // Stopped before anything valid was recorded.
            file?.delete()
            file = null
            listener.interactorListenerNotifyError(ErrorType.FILE_CORRUPTED)
        } finally {
            // Released in every case, so a stopped recorder is never reused.
            recorder.release()
        }
    }

    override fun audioInteractorPreparePlayer() {
        // Any earlier player is released first, so at most one player exists.
        audioInteractorReleasePlayer()
        val file = file
        // A missing or zero-length file is reported as corrupted without creating a player.
        if (file == null || file.length() == 0L) {
            listener.interactorListenerNotifyError(ErrorType.FILE_CORRUPTED)
            return
        }
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.prepare()
        } catch (e: Exception) {
            player.release()
            listener.interactorListenerNotifyError(ErrorType.PREPARING_PLAYER_ERROR)
            return
        }
        // The listeners are attached only after prepare succeeds. Returning true marks an error as
        // handled, so MediaPlayer does not also call the completion listener for it.
        player.setOnCompletionListener { listener.interactorListenerNotifyAudioCompleted() }
        player.setOnErrorListener { _, _, _ ->
            listener.interactorListenerNotifyError(ErrorType.PLAYING_ERROR)
            true
        }
        this.player = player
        // The duration is in milliseconds. It is reported after the player is stored, so the
        // listener can start playback at once.
        listener.interactorListenerNotifyPlayerPrepared(player.duration.toLong())
    }

    override fun audioInteractorPlayAudio() {
        val player = player ?: return
        try {
            // start throws IllegalStateException when the player is in a state that cannot start.
            player.start()
        } catch (e: IllegalStateException) {
            listener.interactorListenerNotifyError(ErrorType.PLAYING_ERROR)
            return
        }
        // The listener hears of the start only after it succeeds, so its state follows the real
        // player.
        listener.interactorListenerNotifyAudioStarted()
    }

    override fun audioInteractorPauseAudio() {
        player?.pause()
    }

    override fun audioInteractorResumeAudio() {
        // Resuming is a plain start from the paused position. Unlike audioInteractorPlayAudio, it
        // sends no started callback.
        player?.start()
    }

    override fun audioInteractorReleasePlayer() {
        player?.release()
        player = null
    }

    override fun audioInteractorSeekOnAudio(audioPosition: Long) {
        // The position is converted to Int because seekTo takes an int.
        player?.seekTo(audioPosition.toInt())
    }

    /**
     * Deletes the recording; false when the file stays.
     */
    fun deleteRecord(): Boolean {
        // Having no file counts as a successful delete.
        val file = file ?: return true
        // The field is cleared even if deleting fails, so a later prepare reports the file as
        // corrupted.
        this.file = null
        // A file that is already gone counts as deleted; otherwise the result of delete decides.
        return !file.exists() || file.delete()
    }
}
