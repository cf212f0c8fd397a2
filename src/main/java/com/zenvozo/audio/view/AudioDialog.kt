/*
 * Shows an audio view fragment inside a dialog with cancel and action buttons, adding it as a
 * child fragment of the dialog. The caller sets audioView and calls showDialog. onViewCreated then
 * attaches that fragment and wires the buttons, and setupViews sets button text and state from the
 * dialog data. The hosted fragment is stored in the saved-state bundle and fetched back when the
 * dialog is recreated. Clicks on the action button go to the hosted view's handler.
 */
package com.zenvozo.audio.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zenvozo.audio.AudioContract
import com.zenvozo.audio.AudioContract.AudioMode
import com.zenvozo.audio.AudioContract.IAudioMainView
import com.zenvozo.audio.AudioContract.IDialogData
import com.zenvozo.audio.R
import java.lang.ref.WeakReference

class AudioDialog: DialogFragment(), AudioContract.IAudioDialog {

    companion object {
        /**
         * Bundle key for the hosted fragment, used by both onSaveInstanceState and onCreateView.
         */
        private const val saveStateTag = "STATE"
        val tag: String
            get() { return "ATTACHMENT_DLG" }
    }

    /**
     * Held weakly, so the dialog does not keep the hosted view alive; after recreation it is set
     * again from the child fragment manager.
     */
    override var audioView: WeakReference<IAudioMainView>? = null
    private var dialogFragmentView: View? = null

    private var cancelTextView: TextView? = null
    private var actionTextView: TextView? = null

    // MARK: Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Tapping outside does not close the dialog; the cancel button or dismissDialog does.
        dialog?.setCanceledOnTouchOutside(false)
        if (savedInstanceState != null) {
            // The child fragment manager restores the fragment saved under saveStateTag, so the
            // dialog gets back the same hosted view.
            val audioViewFragment = this.childFragmentManager.getFragment(savedInstanceState, saveStateTag) as AudioContract.IAudioMainView
            audioView = WeakReference(audioViewFragment)
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogFragmentView = inflater.inflate(R.layout.dlg_attachment, container, false)
        return dialogFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var audioViewFragment = audioView?.get() as? Fragment
        // A restored fragment is already added, so this check stops it being added a second time.
        if (audioViewFragment != null && !audioViewFragment!!.isAdded) {
            // commitNow attaches the child right away, before the buttons are looked up and wired.
            childFragmentManager.beginTransaction().add(R.id.frg_attachment_container, audioViewFragment!!).commitNow()
        }
        // The buttons stay null until this runs, and the listeners below need them.
        findViews()
        setViewListeners()
    }

    private fun findViews() {
        cancelTextView = dialogFragmentView?.findViewById(R.id.cancel_tv)
        actionTextView = dialogFragmentView?.findViewById(R.id.action_tv)
    }

    /**
     * Called before onViewCreated, the safe calls skip every update. In RecorderAndPlayerMode the
     * action button turns grey and disabled until enableActionButton; in PlayerMode it turns blue
     * and its enabled state is left alone.
     */
    override fun setupViews(dialogData: IDialogData) {
        val audioResourceProvider = dialogData.dialogDataResourceProvider

        // Set cancelTextView.text
        cancelTextView?.text = resources.getText((audioResourceProvider.dialogCancelText))

        // Set actionTextView.text
        actionTextView?.text = resources.getText(audioResourceProvider.dialogActionText)

        // Set cancelTextView.color
        cancelTextView?.setTextColor(resources.getColor(R.color.audio_button_blue))

        // Handle recorderModeView specific logic
        if (dialogData.dialogDataMode is AudioMode.RecorderAndPlayerMode) {
            actionTextView?.setTextColor(resources.getColor(R.color.audio_button_grey))

            // Disable actionTextView only if recorderAndPlayerMode
            actionTextView?.isEnabled = false
        }

        // Handle playerModeView specific logic
        if (dialogData.dialogDataMode is AudioMode.PlayerMode) {
            actionTextView?.setTextColor(resources.getColor(R.color.audio_button_blue))
        }
    }

    private fun setViewListeners() {
        cancelTextView?.setOnClickListener {
            dialog?.dismiss()
        }
        actionTextView?.setOnClickListener {
            // Does nothing if the hosted view has been collected or has no handler.
            audioView?.get()?.handler?.audioViewActionDidClick()
        }
    }

    override fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, Companion.tag)
    }

    override fun dismissDialog() {
        dismiss()
    }

    /**
     * Undoes the grey, disabled state that setupViews sets in RecorderAndPlayerMode.
     */
    override fun enableActionButton() {
        // Enable actionTextView
        actionTextView?.setTextColor(resources.getColor(R.color.audio_button_blue))
        actionTextView?.isEnabled = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        childFragmentManager.putFragment(outState, saveStateTag, audioView?.get() as Fragment)
    }
}
