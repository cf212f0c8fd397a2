/*
 * Wires one track feature together: an interactor over the injected starter and storage input, a
 * router, a presenter that holds both, and a TrackControl view that reaches the presenter through
 * a weak reference. Callers get the presenter back as ITrackInput once the view is attached.
 */
package com.zenvozo.carrymap.track

import androidx.appcompat.app.AppCompatActivity

import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.track.TrackContract.ITrackInput
import com.zenvozo.carrymap.track.TrackContract.ITrackInteractor
import com.zenvozo.carrymap.track.TrackContract.ITrackOutput
import com.zenvozo.carrymap.track.TrackContract.ITrackRouter
import com.zenvozo.carrymap.track.entity.TrackInitialData
import com.zenvozo.carrymap.track.interactor.TrackInteractor
import com.zenvozo.carrymap.track.presenter.TrackPresenter
import com.zenvozo.carrymap.track.router.TrackRouter
import com.zenvozo.carrymap.track.view.TrackControl

import java.lang.ref.WeakReference

class TrackBuilder(
    private val initialData: TrackInitialData,
    private val trackOutput: ITrackOutput,
    private val storageInput: StorageInput,
    private val serviceStarter: ITrackStarter,
    context: AppCompatActivity,

    ) {

    /**
     * Held weakly so the builder does not keep the activity alive; buildTrack throws
     * IllegalStateException if the activity has already been collected.
     */
    val wContext: WeakReference<AppCompatActivity> = WeakReference(context)

    fun buildTrack(): ITrackInput {

        val context = wContext.get() ?: throw IllegalStateException()

        val interactor: ITrackInteractor = TrackInteractor(serviceStarter, storageInput)
        val router: ITrackRouter = TrackRouter(WeakReference(wContext.get()))

        val presenter = TrackPresenter(interactor, router, trackOutput, storageInput, initialData, context)

        val view = TrackControl(
            wContext,
            initialData.initialTrackImage,
            initialData.mapViewID,
            WeakReference(presenter)
        )

        // Set after construction because the view is created with a reference to the presenter, so
        // the presenter cannot take the view in its constructor.
        presenter.setTrackView(view)

        return presenter
    }
}
