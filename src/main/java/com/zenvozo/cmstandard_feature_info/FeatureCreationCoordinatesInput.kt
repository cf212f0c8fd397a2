/*
 * Builds a coordinate-entry screen for feature creation from the shared search components: a
 * Fragment view, a Presenter and a SearchInteractor, wired together by Builder. The Fragment
 * creates its handler through Builder.createViewHandler and passes its own Accessory, and the
 * Presenter keeps the view only through a weak reference. When the Fragment sets its listeners,
 * the Presenter switches to the suggestions view type in DMS mode and reports the load to IOutput.
 * Parsed points and taps on the GPS button are also forwarded to Accessory.output, and the mode
 * button toggles the displayed text between DMS and XY.
 */
package com.zenvozo.cmstandard_feature_info

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_coordinates.CoordinateTypeManager
import com.zenvozo.cm_coordinates.Coordinates
import com.zenvozo.cm_coordinates.getCoordinates
import com.zenvozo.cm_search.ISearchView
import com.zenvozo.cm_search.ISearchViewHandler
import com.zenvozo.cm_search.R
import com.zenvozo.cm_search.Search
import com.zenvozo.cm_search.SearchFragment
import com.zenvozo.cm_search.SearchInteractor
import com.zenvozo.cm_search.SearchPresenter
import com.zenvozo.cm_settings_basic.ISettings
import java.lang.ref.WeakReference

class FeatureCreationCoordinatesInput {

    class Builder: Search.Builder() {

        /**
         * Only sets frameLayout and output on a new Fragment. The handler is created separately,
         * through the Fragment's createHandler.
         */
        fun createView(output: IOutput, frameLayout: View?): ISearchView {

            val view = Fragment()
            view.frameLayout = frameLayout
            view.accessory.output = output
            return view
        }

        fun createViewHandler(view: ISearchView, accessory: Accessory): ISearchViewHandler {

            val viewHandler = Presenter(accessory)
            // The interactor gets the Builder's own accessory, inherited from Search.Builder,
            // while the Accessory argument goes to the Presenter.
            viewHandler.interactor = SearchInteractor(this.accessory)
            // A weak reference, so the Presenter does not keep the Fragment alive. Presenter
            // methods return early once it is cleared.
            viewHandler.view = WeakReference(view)
            return viewHandler
        }
    }

    /**
     * Callbacks to the feature-creation screen. Each is called through Accessory.output and
     * skipped when output is null.
     */
    interface IOutput {
        fun coordinatedInputDidLoad()
        fun coordinatedInputDidSetPointByGps()
        fun coordinatesInputDidParsePoint(point: GeoPoint)
    }

    /**
     * Shared by the Fragment and its Presenter, so an output set on the Fragment by createView
     * reaches the Presenter.
     */
    class Accessory {

        var output: IOutput? = null
    }

    @Layout(layoutName = "frg_feature_creation_coord_input")
    class Fragment: SearchFragment() {

        override fun onPostFindViews(savedInstanceState: Bundle?) {
            super.onPostFindViews(savedInstanceState)

            // Hides the progress indicator, then stretches the main layout to its parent's height
            // on a white background.
            progressLinearLayout?.visibility = View.GONE

            val mainLayout: View = findViewById(R.id.frg_search_main_layout)
            mainLayout.layoutParams?.let {
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
                mainLayout.layoutParams = it
            }
            mainLayout.background = ADE.getDrawable(R.color.color_white)
        }

        override fun onSetListeners() {
            super.onSetListeners()

            // Clears any click listener on the host frame, then starts the Presenter's load
            // sequence.
            frameLayout?.setOnClickListener(null)
            handler?.searchViewDidLoad()
        }

        override fun onDetach() {
            super.onDetach()

            // Leaves the host frame neither clickable nor focusable after the Fragment detaches.
            frameLayout?.isClickable = false
            frameLayout?.isFocusable = false
        }

        override fun searchViewApplyViewType(viewType: Search.UIData.ViewType, instantly: Boolean, animationFinish: ((Search.UIData.ViewType) -> Unit)?) {
            super.searchViewApplyViewType(viewType, instantly, animationFinish)

            // Runs on every view-type change: the toolbar is repainted white and the host frame is
            // set to full width and content height, and setLayoutParams re-applies the changed
            // params.
            tool_bar?.setBackgroundResource(R.color.color_white)
            frameLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            frameLayout?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            frameLayout?.setLayoutParams(frameLayout?.layoutParams)
        }

        /**
         * Always uses the coordinate system from CMBasic.settings.
         */
        override fun searchViewApplyGeoPoint(geoPoint: GeoPoint) {
            handler?.searchViewApplyGeoPoint(
                CMBasic.settings.coordinatesSystem,
                geoPoint,
            )
        }

        override fun createHandler(): ISearchViewHandler = Builder().createViewHandler(this, accessory)

        /**
         * Created with the Fragment, before createView assigns its output.
         */
        val accessory = Accessory()
    }

    /**
     * Drives the search view and also receives search results, because the search state's output
     * points back at this object.
     */
    internal class Presenter: SearchPresenter, Search.IOutput {

        constructor(accessory: Accessory) : super() {
            this.accessory = accessory
            // Registers itself weakly as the state's output, so the searchOutput callbacks come
            // back to this Presenter.
            state.output = WeakReference(this)

            // Every adapter keeps the keyboard visible and gets an empty set of keyboard types.
            adapters.all.forEach {
                it.hideKeyboard = false
                it.keyboardTypes = setOf()
            }

            // Show the keyboard for suggestions only when the state changes
            adapters.suggestions.showKeyboard = { currentState, newState ->
                currentState != newState
            }
        }

        /**
         * The result stays in the suggestions view type whether or not parsing succeeded.
         */
        override fun getViewTypeForPointResult(successful: Boolean): SearchPresenter.ViewTypeAdapter {

            return adapters.suggestions
        }

        /**
         * View type and mode are set before super.searchViewDidLoad so the base load sees
         * suggestions and DMS. Output is notified last.
         */
        override fun searchViewDidLoad() {
            uiData.viewType = Search.UIData.ViewType.suggestions
            uiData.mode = Search.UIData.SearchMode.dms

            super.searchViewDidLoad()

            accessory.output?.coordinatedInputDidLoad()
        }

        override fun searchViewApplyGeoPoint(
            setting: ISettings.CoordinatesSystem,
            geoPoint: GeoPoint,
        ) {
            // Returns without any change if either the DMS or the decimal-degree conversion yields
            // null.
            val dmsCoordinates: Coordinates = geoPoint.getCoordinates(
                CoordinateTypeManager.CoordinateType.DMS,
                setting,
            ) ?: return

            val ddCoordinates: Coordinates = geoPoint.getCoordinates(
                CoordinateTypeManager.CoordinateType.DD,
                setting,
            ) ?: return

            // For example, x 12.5 and y 41.9 give "12.5 41.9".
            val xyText = "${ddCoordinates.x} ${ddCoordinates.y}"
            val dmsText = dmsCoordinates.text

            val view = view?.get() ?: return

            // Both texts are stored, so a later mode toggle can show the other one without
            // converting again.
            uiData.xyText = xyText
            uiData.dmsText = dmsText

            // In default mode the texts are stored but nothing is shown.
            when (uiData.mode) {
                Search.UIData.SearchMode.dms -> view.searchViewApplyText(dmsText ?: "")
                Search.UIData.SearchMode.xy -> view.searchViewApplyText(xyText)
                else -> Unit
            }
        }

        override fun searchOutputPresentGeoPoint(geoPoint: GeoPoint) {

            accessory.output?.coordinatesInputDidParsePoint(geoPoint)
        }

        override fun searchBarViewModeButtonDidClick() {
            // Toggles between DMS and XY; default leads to DMS and is never returned to.
            val newMode = when (uiData.mode) {
                Search.UIData.SearchMode.default -> Search.UIData.SearchMode.dms
                Search.UIData.SearchMode.dms -> Search.UIData.SearchMode.xy
                Search.UIData.SearchMode.xy -> Search.UIData.SearchMode.dms
            }

            // The mode changes even when the view is gone. Only the display update is skipped.
            uiData.mode = newMode

            val view = view?.get() ?: return

            // Re-applies the current view type's adapter so the bar reflects the new mode, then
            // shows uiData.text.
            applyViewType(adapters.getAdapter(uiData.viewType))

            view.searchViewApplyText(uiData.text)
        }

        override fun searchBarViewCloseDidTap() {
            val view = view?.get() ?: return
            // Clears the text and goes back to the suggestions view type.
            view.searchViewClearText()
            applyViewType(adapters.suggestions)
        }

        override fun searchBarViewLeftButtonDidTap() {

            // The left button runs no search. It only asks the output to set the point by GPS.
            accessory.output?.coordinatedInputDidSetPointByGps()
        }

        /**
         * Feature results and button-mode changes are ignored on this screen.
         */
        override fun searchOutputPresentFeature(feature: DetectRow) {

        }

        override fun searchOutputHandleButtonMode(
            buttonModeEnabled: Boolean,
            animationStarting: Boolean,
        ) {
        }

        /**
         * Set once in the constructor. When built through the Fragment's createHandler, it is the
         * same instance as the Fragment's accessory.
         */
        val accessory: Accessory
    }
}
