package com.zenvozo.audio

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zenvozo.ade.core.ADE
import com.zenvozo.audio.entity.InitialData
import com.zenvozo.audio.view.AudioDialog
import com.zenvozo.audio.view.AudioView
import java.lang.ref.WeakReference

/**
 * Builds the audio dialog for its initial data. The completion gets each outcome with the view,
 * which can dismiss the dialog.
 */
class AudioBuilder(private val initialData: InitialData) {

    private var onComplete: ((AudioContract.AudioResult, AudioContract.IAudioView?) -> Unit)? = null

    fun setOnCompleteActions(onComplete: (AudioContract.AudioResult, AudioContract.IAudioView?) -> Unit) {
        this.onComplete = onComplete
    }

    fun createView(): AudioContract.IAudioDialog {
        val view = AudioView()
        val presenter = AudioPresenter(initialData) { result, parent -> onComplete?.invoke(result, parent) }
        presenter.interactor = AudioInteractor(ADE.getContext(), presenter, initialData.file)
        presenter.view = WeakReference(view)
        view.handler = presenter
        view.dialogData = initialData
        val dialog = AudioDialog()
        dialog.audioView = WeakReference(view)
        // The dialog holds its view weakly: its lifecycle keeps the view until the dialog has
        // added it as a child.
        dialog.lifecycle.addObserver(object : LifecycleEventObserver {
            private var view: AudioView? = view

            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event != Lifecycle.Event.ON_START) return
                this.view = null
                source.lifecycle.removeObserver(this)
            }
        })
        return dialog
    }
}
