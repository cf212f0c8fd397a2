package com.zenvozo.audio

import android.os.Parcelable

import androidx.fragment.app.FragmentManager

import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.audio.entity.AudioResourceProvider
import com.zenvozo.audio.entity.AudioState
import com.zenvozo.audio.entity.AudioTime

import java.io.Serializable
import java.lang.ref.WeakReference

import kotlinx.parcelize.Parcelize

/**
 * Contract between the audio dialog, its view handler, the interactor driving recording and
 * playback, and the view it updates.
 */
interface AudioContract {
    /* region States */
    enum class ErrorType {
        PREPARING_RECORD_ERROR,         // Audio recording error when it gets triggered.
        RECORDING_ERROR,                // A generic error under audio recording.
        PREPARING_PLAYER_ERROR,         // Audio playing error when it gets triggered.
        PLAYING_ERROR,                  // A generic error under audio playing.
        FILE_CORRUPTED,                 // Audio recording error due to corrupted file.
        FILE_DELETION_ERROR,            // Audio deletion error.
        /**
         * The user refused the permission needed for recording.
         */
        RECORD_PERMISSION_NOT_GRANTED
    }

    /**
     * Outcome of an audio operation: the file on success, or the reason on failure.
     */
    sealed class AudioResult {
        class Success(val audioFile: FileInput) : AudioResult()
        class Failed(val errorType: ErrorType) : AudioResult()
    }

    /**
     * Parcelable so the chosen mode can travel in a Bundle; RecorderAndPlayerMode is a singleton
     * since it carries no data.
     */
    sealed class AudioMode : Parcelable {
        @Parcelize
        class PlayerMode(val autorun: Boolean, val title: String? = null) : AudioMode()

        @Parcelize
        object RecorderAndPlayerMode : AudioMode()
    }
    /* endregion */

    interface IAudioMainView {
        val handler: IAudioViewHandler?
    }

    interface IAudioDialog {
        /**
         * Held weakly so the dialog never keeps the view alive; get() returns null once the view
         * is collected.
         */
        var audioView: WeakReference<IAudioMainView>?
        fun setupViews(dialogData: IDialogData)

        fun showDialog(fragmentManager: FragmentManager)
        fun dismissDialog()
        fun enableActionButton()
    }

    interface IAudioInteractor {
        fun audioInteractorStartRecording()
        fun audioInteractorResumeRecording()
        fun audioInteractorPauseRecording()
        fun audioInteractorStopRecording()

        fun audioInteractorPreparePlayer()
        fun audioInteractorPlayAudio()
        fun audioInteractorPauseAudio()
        fun audioInteractorResumeAudio()
        fun audioInteractorReleasePlayer()

        fun audioInteractorSeekOnAudio(audioPosition: Long)
    }

    /**
     * Callbacks the interactor uses to report player events and failures.
     */
    interface IInteractorListener {
        /* Player Listener Methods  */
        fun interactorListenerNotifyError(error: ErrorType)
        fun interactorListenerNotifyAudioStarted()
        fun interactorListenerNotifyAudioCompleted()
        fun interactorListenerNotifyPlayerPrepared(duration: Long)
    }

    interface IAudioViewHandler {
        /**
         * View Lifecycle
         */
        fun audioViewOnViewSetUp()
        fun audioViewOnViewStarted()
        fun audioViewOnViewStopped()

        /**
         * Mic action.
         */
        fun audioViewMicDidClick()

        /**
         * Main action button on click listener.
         */
        fun audioViewActionDidClick()

        /**
         * Deleting an audio file.
         */
        fun audioViewDeleteAudioDidClick()
        /**
         * Called when a permission request is denied.
         */
        fun audioViewOnPermissionDenied()

        /**
         * Starting or Stopping playing of an audio.
         */
        fun audioViewStartStopAudioDidClick()

        /**
         * Tracking Seeker progress.
         */
        fun audioViewSeekerDidMove(progress: Float)

        /**
         * Seeker tracking has been stopped.
         */
        fun audioViewSeekerMoveEnded(progress: Float)

        /**
         * Get current audioState
         */
        fun getAudioState(): AudioState

        /**
         * Called in case of view being destroyed.
         */
        fun audioViewDestroyed()
    }

    /**
     * Commands the handler issues to update the on-screen audio controls.
     */
    interface IAudioView {
        fun audioAttachmentViewStartRecording()
        fun audioAttachmentViewPausePlaying()
        fun audioAttachmentViewStartPlaying()
        fun audioAttachmentViewStopPlaying(audioTime: AudioTime)
        fun audioAttachmentViewSetSeekerPosition(progress: Float)
        fun audioAttachmentViewDeleteRecord()
        fun audioAttachmentViewShowPlayer(audioTime: AudioTime)
        fun audioAttachmentViewSetTime(audioTime: AudioTime)
        fun audioAttachmentViewSetPlayedTime(audioTimePlayed: AudioTime)
        fun audioAttachmentViewSetUnplayedTime(audioTimeUnplayed: AudioTime)
        fun audioViewDismiss()
    }

    /**
     * Serializable so dialog data can be stored as a Bundle argument; implementations must keep
     * their fields serializable.
     */
    interface IDialogData : Serializable {
        val dialogDataResourceProvider: AudioResourceProvider
        val dialogDataMode: AudioMode
    }
}
