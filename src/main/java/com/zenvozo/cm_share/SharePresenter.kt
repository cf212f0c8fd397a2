/*
 * Drives a share flow. The interactor supplies sources, and the presenter sends them to a weakly
 * held view. With one source, loading starts at once. With several, the view gets one action per
 * caption, and onShareTypeSelected maps the chosen caption back to its source. state.sources holds
 * the pending choice between those two steps and is cleared once a source is presented.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.message.Message
import com.zenvozo.cm_basic.ShareException
import com.zenvozo.cm_dialog.Type
import java.io.File
import java.lang.ref.WeakReference
import kotlin.io.NoSuchFileException

class SharePresenter(val interactor : IShareInteractor) : ISharePresenter {
    /**
     * A weak reference lets the view be collected without detachView. Every view call is skipped
     * if it is gone.
     */
    private var view : WeakReference<IShareView>? = null
    private var state = State()    //  sources

    // convenience
    constructor(shareSource : IShareSource) : this(object : IShareInteractor {
        override fun loadSources(completion: (sources: List<IShareSource>) -> Unit) {
            completion(listOf(shareSource))
        }
    })

    override fun viewDidLoad(view: IShareView)
    {
        this.view = WeakReference(view)
        interactor.loadSources{ sources ->
            if (sources.isEmpty())
                return@loadSources

            state.sources = sources
            when(sources.size){
                1 -> presentSource(sources.first())
                else -> {
                    // Each action is named by its source's caption. onShareTypeSelected relies on
                    // that caption to find the source again, so when two captions are equal the
                    // first source wins.
                    this.view?.get()?.showActions(sources.map{ Type {it.getShareSourceCaption()} }.toList())
                }
            }
        }
    }

    override fun detachView() {
        view = null
    }

    override fun onShareTypeSelected(type: Type)
    {
        // if sources is null then we start export
        val sources = state.sources?: return

        // If no caption matches, nothing happens.
        val selectedSource = sources.firstOrNull { it.getShareSourceCaption() == type.name }
            ?: return

        presentSource(selectedSource)
    }

    private fun presentSource(source : IShareSource)
    {
        // Cleared before loading, so a later onShareTypeSelected returns early instead of starting
        // a second load.
        state.sources = null

        view?.get()?.setShareProgressVisible(
            IShareView.ProgressVisibility.VISIBLE(
                source.getShareSourceTrackCancel(),
                source.getShareSourceProgressTitleRID()
            )
        )
        // The progress shown above is hidden in the result callback only while the view is still
        // alive.
        source.shareSourceLoad { result ->
            view?.get()?.let {
                it.setShareProgressVisible(IShareView.ProgressVisibility.INVISIBLE)

                try{
                    // A success goes to showShare, and a failure is rethrown here to pick a
                    // message.
                    it.showShare(result.getOrThrow())
                }catch (ex: Exception){
                    // A user cancel ends quietly, with no message.
                    if (ex is ShareException.CANCEL)
                        return@shareSourceLoad

                    // A missing file or a GeoPackage that cannot be opened gets the file-specific
                    // error text.
                    if (ex is NoSuchFileException || ex is ShareException.GPKG_FILE_NOT_OPEN) {
                        it.showInfo(
                            Message(
                                R.string.header_sorry,
                                R.string.mappackage_export_error_file
                            )
                        )
                        return@shareSourceLoad
                    }

                    if (ex is ShareException.GPKG_LAYER_NOT_FOUND) {
                        it.showInfo(
                            Message(
                                R.string.header_sorry,
                                R.string.mappackage_export_error_file
                            )
                        )
                        return@shareSourceLoad
                    }

                    // Any other failure gets the general export error.
                    it.showInfo(
                        Message(
                            R.string.header_sorry,
                            R.string.mappackage_export_error
                        )
                    )
                }
            }
        }
    }

    class State
    {
        var sources : List<IShareSource>? = null
    }
}
