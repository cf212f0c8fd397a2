/*
 * Shows the audio dialog's recorder and player and passes every user action to an
 * IAudioViewHandler, which updates the view through the audioAttachmentView methods. The dialog's
 * builder must set dialogData and handler before the view is created. onViewCreated then reads the
 * mode and images from dialogData, binds the widgets, resets them to the empty state, and only
 * after that calls audioViewOnViewSetUp. Start, stop and destroy are passed on to the handler, and
 * the mic button asks for RECORD_AUDIO first when it is not granted yet.
 */
package com.zenvozo.audio.view

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.zenvozo.audio.AudioContract
import com.zenvozo.audio.AudioContract.AudioMode
import com.zenvozo.audio.R
import com.zenvozo.audio.entity.AudioResourceProvider
import com.zenvozo.audio.entity.AudioState
import com.zenvozo.audio.entity.AudioTime

/**
 * The recorder and player shown inside AudioDialog: a mic button with the recorded time (recorder
 * mode only), and play/pause, a seeker, the played and remaining times and delete (recorder mode
 * only).
 */
class AudioView : Fragment(), AudioContract.IAudioMainView, AudioContract.IAudioView {

    /**
     * Set from outside, not from a Bundle, so it is null after the system recreates the fragment;
     * every call on it is null-safe for that reason.
     */
    override var handler: AudioContract.IAudioViewHandler? = null
    var dialogData: AudioContract.IDialogData? = null

    /**
     * Null when the parent fragment is missing or does not implement IAudioDialog.
     */
    val audioDialog: AudioContract.IAudioDialog? get() = parentFragment as? AudioContract.IAudioDialog

    /**
     * These lateinit fields are set only in onViewCreated. Calling any audioAttachmentView method
     * before that throws UninitializedPropertyAccessException, so the handler must wait for
     * audioViewOnViewSetUp.
     */
    private lateinit var resourceProvider: AudioResourceProvider
    private lateinit var micView: ImageView
    private lateinit var timeView: TextView
    private lateinit var playView: ImageView
    private lateinit var seeker: SeekBar
    private lateinit var deleteView: ImageView
    private lateinit var playedView: TextView
    private lateinit var unplayedView: TextView

    /**
     * Registered in a property initializer because registerForActivityResult must run before the
     * fragment is created. If permission is granted, the mic click is replayed; if it is denied,
     * the handler is told.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) handler?.audioViewMicDidClick() else handler?.audioViewOnPermissionDenied()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_audio, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val data = dialogData
        // On this early return the lateinit fields stay unset, but the lifecycle callbacks below
        // only touch the null handler, so nothing reads them.
        if (data == null || handler == null) {
            // Recreated by the system without its builder's data and callbacks.
            (parentFragment as? DialogFragment)?.dismissAllowingStateLoss()
            return
        }
        resourceProvider = data.dialogDataResourceProvider
        val mode = data.dialogDataMode
        val isRecorder = mode is AudioMode.RecorderAndPlayerMode

        // A PlayerMode's own title wins over the title string from the resource provider; the
        // RecorderAndPlayerMode always uses the string.
        view.findViewById<TextView>(R.id.audio_title).text =
            (mode as? AudioMode.PlayerMode)?.title ?: getString(resourceProvider.titleText)
        micView = view.findViewById(R.id.audio_mic)
        timeView = view.findViewById(R.id.audio_time)
        playView = view.findViewById(R.id.audio_play)
        seeker = view.findViewById(R.id.audio_seeker)
        deleteView = view.findViewById(R.id.audio_delete)
        playedView = view.findViewById(R.id.audio_played_time)
        unplayedView = view.findViewById(R.id.audio_unplayed_time)

        val recorderVisibility = if (isRecorder) View.VISIBLE else View.GONE
        micView.visibility = recorderVisibility
        timeView.visibility = recorderVisibility
        deleteView.visibility = recorderVisibility
        // Runs only after resourceProvider and every widget are assigned, because it sets images
        // and texts on all of them.
        audioAttachmentViewDeleteRecord()

        micView.setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                handler?.audioViewMicDidClick()
            } else {
                permissionRequest.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        playView.setOnClickListener { handler?.audioViewStartStopAudioDidClick() }
        deleteView.setOnClickListener { presentDeleteQuestion() }
        // Positions are passed as a fraction of seeker.max. For example, with max 100 and progress
        // 25 the handler gets 0.25.
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes, such as those from
                // audioAttachmentViewSetSeekerPosition, are not echoed back to the handler.
                if (fromUser) handler?.audioViewSeekerDidMove(progress.toFloat() / seekBar.max)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Sends the final position of every drag, including one where onProgressChanged
                // has already reported the same value.
                handler?.audioViewSeekerMoveEnded(seekBar.progress.toFloat() / seekBar.max)
            }
        })
        // Called last, so the handler can drive the view and listeners are already in place.
        handler?.audioViewOnViewSetUp()
    }

    override fun onStart() {
        super.onStart()
        handler?.audioViewOnViewStarted()
    }

    override fun onStop() {
        // The handler is told before super.onStop, while the view is still in place.
        handler?.audioViewOnViewStopped()
        super.onStop()
    }

    override fun onDestroy() {
        handler?.audioViewDestroyed()
        super.onDestroy()
    }

    private fun presentDeleteQuestion() {
        val handler = handler ?: return
        // With nothing recorded there is nothing to delete, so no question is shown.
        if (handler.getAudioState() == AudioState.EMPTY) return
        AlertDialog.Builder(requireContext())
            .setTitle(resourceProvider.deleteDialogTitle)
            .setMessage(resourceProvider.deleteDialogMessage)
            .setPositiveButton(resourceProvider.deleteDialogActionText) { _, _ -> handler.audioViewDeleteAudioDidClick() }
            .setNegativeButton(resourceProvider.deleteDialogCancelText, null)
            .show()
    }

    /**
     * Switches play, the seeker and delete together; the mic is handled separately by its callers.
     */
    private fun setPlayerEnabled(enabled: Boolean) {
        playView.isEnabled = enabled
        playView.setImageDrawable(if (enabled) resourceProvider.playImage else resourceProvider.playDisabledImage)
        seeker.isEnabled = enabled
        deleteView.isEnabled = enabled
        deleteView.setImageDrawable(if (enabled) resourceProvider.deleteImage else resourceProvider.deleteDisabledImage)
    }

    override fun audioAttachmentViewStartRecording() {
        micView.setImageDrawable(resourceProvider.micRecordingImage)
    }

    override fun audioAttachmentViewPausePlaying() {
        playView.setImageDrawable(resourceProvider.playImage)
    }

    override fun audioAttachmentViewStartPlaying() {
        playView.setImageDrawable(resourceProvider.pauseImage)
    }

    /**
     * Resets the player to its start: the seeker at 0, played time "00:00", and the whole duration
     * shown as unplayed.
     */
    override fun audioAttachmentViewStopPlaying(audioTime: AudioTime) {
        playView.setImageDrawable(resourceProvider.playImage)
        seeker.progress = 0
        playedView.text = AudioTime(0).toString()
        unplayedView.text = audioTime.toString()
    }

    override fun audioAttachmentViewSetSeekerPosition(progress: Float) {
        // Maps a 0..1 fraction to seeker steps. For example, 0.5 with max 100 gives 50, and the
        // fraction is truncated by toInt.
        seeker.progress = (progress * seeker.max).toInt()
    }

    /**
     * Back to the start: the mic ready and the player off.
     */
    override fun audioAttachmentViewDeleteRecord() {
        // The mic is enabled again, so a new record can be made after deletion.
        micView.isEnabled = true
        micView.setImageDrawable(resourceProvider.micImage)
        setPlayerEnabled(false)
        audioAttachmentViewStopPlaying(AudioTime(0))
        timeView.text = AudioTime(0).toString()
    }

    override fun audioAttachmentViewShowPlayer(audioTime: AudioTime) {
        // While a record exists the mic is disabled, so only the player and delete are usable.
        micView.isEnabled = false
        micView.setImageDrawable(resourceProvider.micDisabledImage)
        setPlayerEnabled(true)
        audioAttachmentViewStopPlaying(audioTime)
    }

    override fun audioAttachmentViewSetTime(audioTime: AudioTime) {
        timeView.text = audioTime.toString()
    }

    override fun audioAttachmentViewSetPlayedTime(audioTimePlayed: AudioTime) {
        playedView.text = audioTimePlayed.toString()
    }

    override fun audioAttachmentViewSetUnplayedTime(audioTimeUnplayed: AudioTime) {
        unplayedView.text = audioTimeUnplayed.toString()
    }

    override fun audioViewDismiss() {
        (parentFragment as? DialogFragment)?.dismiss()
    }
}
