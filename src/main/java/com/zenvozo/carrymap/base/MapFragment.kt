/*
 * Map fragment that adds bookmark creation, PDF export and project sharing to the line-menu
 * actions of BasicMapFragment. The two presenters are built in onCreate, bound to this view on
 * every onResume and unbound in onDetach; the share view lives from onAttach to onDetach. For PDF
 * export, the location marker's state is saved and cleared before the map view is printed, and
 * restoreMap puts it back. A bookmark is named in a dialog: OK or Enter reads the name and the
 * current map extent, projected to WGS84, and hands them to the presenter's callback.
 */
package com.zenvozo.carrymap.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.base.ui.screen.main.map.line_menu.ActionItem
import com.zenvozo.carrymap.base.ui.screen.main.panel.gpkg.share.domain.ProjectShareSource
import com.zenvozo.carrymap.bookmarks.create.interactor.BookmarkNameInteractor
import com.zenvozo.carrymap.bookmarks.create.model.BookmarkExtent
import com.zenvozo.carrymap.bookmarks.create.model.ExtentBookmarkParams
import com.zenvozo.carrymap.bookmarks.create.presenter.BookmarkPresenter
import com.zenvozo.carrymap.bookmarks.create.repository.BookmarkRepository
import com.zenvozo.carrymap.bookmarks.create.repository.ExtentBookmarkRepository
import com.zenvozo.carrymap.bookmarks.create.view.IBookmarksView
import com.zenvozo.carrymap.bookmarks.show.view.BookmarkType
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.print.interactor.SavePdfInteractor
import com.zenvozo.carrymap.print.presenter.PrintMapPresenter
import com.zenvozo.carrymap.print.repo.FileRepository
import com.zenvozo.carrymap.print.view.IPrintMapView
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_map.BasicMapFragment
import com.zenvozo.cm_map.LineMenuItem
import com.zenvozo.cm_map.mapStateOrNull
import com.zenvozo.cm_share.IShareView
import com.zenvozo.cm_share.SharePresenter
import com.zenvozo.cm_share.ShareView
import com.zenvozo.repo.resources.ResourceRepository
import java.io.File

@Layout(
    layoutName = "frg_map",
    optionsMenuName = "frg_map"
)
class MapFragment : BasicMapFragment(),
    IBookmarksView,
    IPrintMapView {

    private var printMapPresenter: PrintMapPresenter? = null
    private var bookmarkPresenter: BookmarkPresenter? = null
    /**
     * This is the open bookmark-name dialog, or null when none is open. showMessage uses it to
     * refocus the name field, and hideInputDialog uses it to close the dialog.
     */
    private var bookmarkMaterialDialog: MaterialDialog? = null
    private var shareView: IShareView? = null
    /**
     * The marker location and visibility are saved before printing and put back by restoreMap.
     */
    private var location: LocationResult? = null
    private var isLocationVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One resource repository is shared by both presenters and their interactors.
        val resourceRepository = ResourceRepository(context)
        bookmarkPresenter = BookmarkPresenter(
            BookmarkNameInteractor(
                resourceRepository,
                ExtentBookmarkRepository(
                    BookmarkRepository.getDirectory(requireContext())
                )
            ),
            resourceRepository
        )

        printMapPresenter = PrintMapPresenter(
            SavePdfInteractor(FileRepository(context), resourceRepository),
            resourceRepository
        )
    }

    override fun onResume() {
        super.onResume()
        bookmarkPresenter?.bindView(this)
        printMapPresenter?.bindView(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        shareView = ShareView(getCastActivity() as BasicActivity)
    }

    override fun onDetach() {
        // The presenters are unbound first. The share view is then detached and dropped, and the
        // next onAttach creates a new one.
        printMapPresenter?.unbindView()
        bookmarkPresenter?.unbindView()

        super.onDetach()
        shareView?.detach()
        shareView = null
    }

    override fun mapViewHandleActionItem(item: LineMenuItem) {
        // Items that are not ActionItem are ignored, and the else branch covers the remaining
        // ActionItem values.
        if (item !is ActionItem) return
        when (item) {
            ActionItem.ADD_BOOKMARK -> {
                CMBasic.logEvent("create_bookmark")
                bookmarkPresenter?.onAddBookmarkClicked(BookmarkType.EXTENT(null))
            }

            ActionItem.EXPORT_PDF -> {
                CMBasic.logEvent("print_pdf")
                // Remember the current location state, then hide the marker while printing
                location = mapView?.locationManager?.locationRenderer?.location
                // The `== true` check turns a missing map view or renderer into false.
                isLocationVisible = mapView?.locationManager?.locationRenderer?.isVisible == true
                mapView?.locationManager?.locationRenderer?.isVisible = false
                // Both the location and the visibility are cleared, so the printed map has no
                // position marker.
                mapView?.locationManager?.locationRenderer?.location = null
                // The cast passes null to the presenter when there is no map view.
                printMapPresenter?.onPrintButtonClick(mapView as RelativeLayout?)
            }

            ActionItem.PROJECT_SHARE -> {
                // Sharing does nothing if the scene has no presenter or project manager.
                val mapScenePresenter = mapViewScene?.mapScenePresenter ?: return
                val projectManager = mapScenePresenter.projectManager ?: return
                val source = ProjectShareSource(projectManager, mapScenePresenter.mapViewRepository)
                shareView?.onFinishInflate(
                    SharePresenter(source)
                )
            }

            else -> {}
        }
    }

    override fun sendPrintFile(file: File) {
        val activity = getCastActivity() as BasicActivity? ?: return

        // getUriForFile throws IllegalArgumentException if this authority does not match a
        // FileProvider declared for the app.
        val authority = activity.applicationContext.packageName + ".provider"
        val uri = FileProvider.getUriForFile(activity, authority, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            // NO_HISTORY keeps the receiving activity out of the history stack once the user
            // leaves it.
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            putExtra(Intent.EXTRA_STREAM, uri)
        }

        activity.startActivity(
            Intent.createChooser(
                intent,
                activity.getString(R.string.msg_choose_application)
            )
        )

        // The share is reported to AppReview after the chooser has been started.
        AppReview.onShareDataEvent(activity)
    }

    override fun showMessage(title: String?, description: String?) {
        val activity = getCastActivity() as BasicActivity? ?: return
        MaterialDialog.Builder(activity)
            .positiveText(getString(R.string.dlg_btn_ok))
            .dismissListener {
                // When a bookmark-name dialog is still open, closing this message puts focus back
                // in its field and reopens the keyboard.
                bookmarkMaterialDialog?.inputEditText?.let { editText ->
                    editText.requestFocus()
                    keyboardUtils.show()
                }
            }
            .apply {
                // Title and content are set only when they are non-null. With both null, the
                // dialog shows just the OK button.
                title?.let { this.title(it) }
                description?.let { content(it) }
            }.show()
    }

    override fun restoreMap() {
        // The marker is restored only if a location was captured before printing, and the saved
        // visibility is applied together with it.
        if (location != null) {
            mapView?.locationManager?.locationRenderer?.isVisible = isLocationVisible
            mapView?.locationManager?.locationRenderer?.location = location
        }
    }

    override fun showDialog(
        message: String,
        defaultName: String,
        callback: IBookmarksView.Callback
    ) {
        val activity = getCastActivity() as BasicActivity? ?: return
        // The dialog is neither cancelable nor auto-dismissed, so OK leaves it open until
        // hideInputDialog closes it. The input callback is empty because the text is read when OK
        // is pressed.
        bookmarkMaterialDialog = MaterialDialog.Builder(activity)
            .positiveText(getString(R.string.dlg_btn_ok))
            .negativeText(getString(R.string.dlg_btn_cancel))
            .inputType(InputType.TYPE_CLASS_TEXT)
            .cancelable(false)
            .autoDismiss(false)
            .title(message)
            .input(null, defaultName, false) { _, _ ->
            }
            .onPositive { dialog, _ ->
                val editText = dialog.inputEditText ?: return@onPositive
                // A missing text gives an empty name, not null.
                val name = editText.text?.toString().orEmpty()
                // The extent is read when the button is clicked, so it reflects the map as it is
                // at that moment.
                val params = getBookmarkParams()
                callback.onPositiveButtonClicked(
                    name, params.scale, params.geoPoint, params.extent
                )
            }
            .onNegative { _, _ ->
                callback.onCancelButtonClicked()
            }
            .show()
            .also { dialog ->
                dialog.inputEditText?.setOnEditorActionListener { _, actionId, event ->
                    val isKeyboardEnterDown = (event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    // Either a hardware Enter key event or the IME Done action submits the same
                    // name and params as OK.
                    val isImeEnterDown = (actionId == EditorInfo.IME_ACTION_DONE)
                    if (isKeyboardEnterDown || isImeEnterDown) {
                        bookmarkMaterialDialog?.inputEditText?.let { editText ->
                            val bookmarkName = editText.text?.toString().orEmpty()
                            val params = getBookmarkParams()
                            callback.onPositiveButtonClicked(
                                bookmarkName, params.scale, params.geoPoint, params.extent
                            )
                        }
                    }
                    // Returning false leaves the default editor action handling in place.
                    false
                }
            }
    }

    override fun showToast(message: String) {
        // Presenter toasts are shown through the map's own message display.
        mapViewShowMessage(message)
    }

    override fun hideInputDialog() {
        bookmarkMaterialDialog?.dismiss()
        // Clearing the reference stops showMessage from refocusing a dialog that has been closed.
        bookmarkMaterialDialog = null
    }

    override fun handleSuccessfulBookmarkSaving() {
        // A saved bookmark counts as a review event.
        AppReview.onSaveBookmarkEvent(getCastActivity())
    }

    private fun getBookmarkParams(): ExtentBookmarkParams {
        // Without a map view or map state the fallback is used: center null, scale 0.0 and NaN on
        // every bound.
        val mapView = mapView ?: return nullParams()
        val mapState = mapView.mapStateOrNull ?: return nullParams()

        val scale = mapState.planarScale
        // The fitted bounds are projected to WGS84 in place, so the min and max values read next
        // are in WGS84.
        val extent = mapState.fittedBounds.apply { project(SpatialReference.wgs84()) }
        val bookmarkExtent = BookmarkExtent(
            minX = extent.xMin,
            minY = extent.yMin,
            maxX = extent.xMax,
            maxY = extent.yMax
        )
        // The center is taken from the already projected extent and projected to WGS84 again in
        // place.
        val center = extent.center.apply { project(SpatialReference.wgs84()) }
        return ExtentBookmarkParams(center, scale, bookmarkExtent)
    }

    /**
     * These placeholder params let the callback still be called when there is no map state.
     */
    private fun nullParams() =
        ExtentBookmarkParams(
            null,
            0.0,
            BookmarkExtent(
                minX = Double.NaN,
                minY = Double.NaN,
                maxX = Double.NaN,
                maxY = Double.NaN
            )
        )

    /**
     * This fragment has no menu to hide, so the override does nothing.
     */
    override fun hideMenu() {}
}
