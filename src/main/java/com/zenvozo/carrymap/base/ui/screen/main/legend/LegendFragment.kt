/*
 * Legend menu screen that adds a bookmarks footer entry and acts as the bookmarks Router. On
 * attach it builds a BookmarksView with its presenter, repository and listener and registers it
 * among the sub views. The footer entry later looks that view up in the sub views and asks it to
 * show bookmarks for the map's full extent. As Router, the fragment starts activities with slide
 * animations and resets pan mode when the bookmark list returns a result.
 */
package com.zenvozo.carrymap.base.ui.screen.main.legend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.base.core.manager.legend.action.LegendActions
import com.zenvozo.carrymap.bookmarks.Router
import com.zenvozo.carrymap.bookmarks.create.interactor.BookmarkNameInteractor
import com.zenvozo.carrymap.bookmarks.create.presenter.BookmarkPresenter
import com.zenvozo.carrymap.bookmarks.create.repository.BookmarkRepository
import com.zenvozo.carrymap.bookmarks.create.repository.ExtentBookmarkRepository
import com.zenvozo.carrymap.bookmarks.create.view.BookmarkListener
import com.zenvozo.carrymap.bookmarks.create.view.BookmarksView
import com.zenvozo.carrymap.bookmarks.show.view.BookmarkType
import com.zenvozo.carrymap.controls.core.action.ActionsFactory
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_map.MapViewStorage
import com.zenvozo.cm_menu.BasicMenuFragment
import com.zenvozo.cm_menu.CMMenu
import com.zenvozo.cm_menu.R
import com.zenvozo.repo.resources.ResourceRepository

import java.lang.ref.WeakReference

@Layout(layoutName = "frg_legend")
class LegendFragment : BasicMenuFragment(), Router {

    override val actions: ActionsFactory<LegendLayerImpl>
        get() = LegendActions()

    override val menu: CMMenu
        get() = CMMenu(SimpleIconName.img_menu_error_layer.legend())

    override fun createMapViewRepo(mapView: MapView): IMapViewRepository = MapViewStorage(mapView)

    override fun getFooterItems(mapState: MapState?): List<CMMenu.FooterItem> {
        val items = super.getFooterItems(mapState).toMutableList()
        // With no map state or an unknown spatial reference, the base footer is returned
        // unchanged, because the extent cannot be projected.
        val spatialReference = mapState?.spatialReference ?: return items
        if (spatialReference.isUnknown) {
            return items
        } else {
            // The bookmarks entry goes just before the settings entry, which is matched by its
            // localized caption; that caption must be present, since an index of -1 would make add
            // throw.
            val config = items.indexOfFirst {
                it.caption == ADE.getString(R.string.act_settings_txt_caption)
            }

            items.add(config, CMMenu.FooterItem(
                    SimpleIconName.img_bookmarks_on.legend(),
                    R.string.act_bookmarks_txt_caption,
            ) {
                // Runs when the entry is tapped: the full extent is reprojected to WGS84, and a
                // failed projection still opens the bookmarks, with a null envelope.
                var envelope: Envelope? = null
                try {
                    envelope = getMapView()?.mapState?.fullExtent?.castToProjection(SpatialReference.wgs84())
                } catch (e: Exception) {
                    // the envelope stays null when the extent can't be projected
                }

                // This is the view registered by buildBookmark; if none is found, the tap does
                // nothing.
                val bookmarksView = getSubViews().firstNotNullOfOrNull { (it as? BookmarksView) }
                bookmarksView?.showBookmarks(BookmarkType.EXTENT(envelope))
            })
            return items
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        buildBookmark(context)
    }

    private fun buildBookmark(context: Context) {
        // The activity is held through a weak reference, so this view alone does not keep it
        // reachable.
        BookmarksView(WeakReference(activity)).also {
            it.router = this
            if (context is BookmarkListener) {
                it.listener = context
            }

            val bookmarkLocalSource = ExtentBookmarkRepository(BookmarkRepository.getDirectory(ADE.context))
            val iresourceRepository = ResourceRepository(context)
            it.presenter = BookmarkPresenter(
                iBookmarkInteractor = BookmarkNameInteractor(iresourceRepository, bookmarkLocalSource),
                iresourceRepository = iresourceRepository,
            )
            it.logEvent = castActivity?.castApplication?.log
            getSubViews().add(it)
        }
    }

    override fun startActivityForResult(cls: Class<*>?, args: Bundle, requestCode: Int) {
        val intent = Intent(activity, cls)
        intent.putExtras(args)
        startActivityForResult(intent, requestCode, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the bookmark list counts, and pan mode is reset only when
        // that result carries an Intent.
        if (requestCode == BookmarksView.requestCodeShowBookmarks && resultCode == Activity.RESULT_OK) {
            data?.let {
                (castActivity as? MainActivity)?.mapListener?.resetPanMode()
            }
        }
    }
}
