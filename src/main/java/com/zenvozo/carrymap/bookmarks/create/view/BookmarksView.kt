/*
 * Connects the map screen and the bookmark list. showBookmarks starts BookmarksActivity through
 * the router with the bookmark type. onActivityResult takes back the chosen bookmark and moves the
 * activity's map view to its extent. The activity is held weakly, and router, listener, presenter
 * and logger are set from outside; any step whose object is null is skipped.
 */
package com.zenvozo.carrymap.bookmarks.create.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zenvozo.carrymap.bookmarks.Router
import com.zenvozo.carrymap.bookmarks.create.model.IBookmark
import com.zenvozo.carrymap.bookmarks.create.presenter.BookmarkPresenter
import com.zenvozo.carrymap.bookmarks.show.BookmarksActivity
import com.zenvozo.carrymap.bookmarks.show.RIDContainer
import com.zenvozo.carrymap.bookmarks.show.view.BookmarkType
import com.zenvozo.carrymap.mvp.view.ILifecycleView
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.iservices.ILog
import java.lang.ref.WeakReference

/**
 * Opens the bookmark list through the router; the bookmark chosen there is shown on the map view
 * of the activity, and the listener's menu is closed.
 */
class BookmarksView(private val activity: WeakReference<Activity?>) : ILifecycleView {

    var router: Router? = null
    var listener: BookmarkListener? = null
    var presenter: BookmarkPresenter? = null
    var logEvent: ILog? = null

    fun showBookmarks(type: BookmarkType) {
        logEvent?.logEvent("show_bookmarks")
        val args = Bundle()
        args.putSerializable(BookmarksActivity.KEY_INTENT_TYPE, type)
        router?.startActivityForResult(BookmarksActivity::class.java, args, requestCodeShowBookmarks)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and a cancelled list are ignored. Each later step also returns
        // quietly when something is missing: the shared resources, the map view, its spatial
        // reference or the bookmark's extent.
        if (requestCode != requestCodeShowBookmarks || resultCode != Activity.RESULT_OK) return
        val bookmark = data?.getSerializableExtra(BookmarksActivity.KEY_INTENT_BOOKMARK) as? IBookmark ?: return
        val mapViewId = RIDContainer.shared?.app_bar_coordinator_map_view ?: return
        val mapView = activity.get()?.findViewById<MapView>(mapViewId) ?: return
        val spatialReference = mapView.mapState?.spatialReference ?: return
        val extent = bookmark.extent ?: return
        // The extent is stored in WGS84 degrees, so the envelope is projected into the map's
        // spatial reference before the camera is set.
        val envelope = Envelope(extent.minX, extent.minY, extent.maxX, extent.maxY, SpatialReference.wgs84())
        mapView.setMapCamera(MapCamera(envelope.castToProjection(spatialReference)), true)
        listener?.hideMenu()
    }

    override fun onFindViews(view: View?) {}

    override fun onSetListeners() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroyView() {
        presenter?.unbindView()
    }

    companion object {
        const val requestCodeShowBookmarks = 4107
    }
}
