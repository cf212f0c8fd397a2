/*
 * Builds and governs the map's on-screen controls. setupControls creates each control, registers
 * it under its ControlType name, sets the stacking insets, priorities and dependency links, then
 * applies the current modes. The activeModes set is the shared state: every write re-runs
 * visibility for all registered controls, the search frame animation, insets, a refresh and zoom
 * placement. updateUI, the edit and view handlers and the measure callbacks all change state by
 * assigning it. Line menus for features, graphic notes, dots and tracks share one presenter that
 * broadcasts the chosen item. Activity, panel and menu parent are all reached through a weakly
 * held presenter.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.cm_map.Mode.*
import com.zenvozo.cmstandard_settings.ControlType
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.drawerlayout.widget.DrawerLayout
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.DEImageSource
import com.zenvozo.carrymap.controls.DELineMenu
import com.zenvozo.carrymap.controls.DELineMenuBuilder
import com.zenvozo.carrymap.map_measure.MapMeasureBuilder
import com.zenvozo.carrymap.map_measure.MapMeasureContract
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.carrymap.sdk.view.control.LocationButton
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.track.entity.TrackType
import com.zenvozo.carrymap.track.view.TrackControl
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.IconSize
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_menu.IMenuParent
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_search.SearchFragment
import com.zenvozo.cm_target.circular_ruler.CircularRuler
import com.zenvozo.cm_target.compass_view.CompassView
import com.zenvozo.cmstandard_settings.MeasureUnits
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.de_assembly.AssembledControlSet
import com.zenvozo.de_assembly.IdentifyControl
import com.zenvozo.de_assembly.MeasureControl
import com.zenvozo.de_assembly.respectingIdentify
import com.zenvozo.elitemapsdk.ButtonControl
import com.zenvozo.elitemapsdk.CompassControl
import com.zenvozo.elitemapsdk.ConstrainedControl
import com.zenvozo.elitemapsdk.ControlSet
import com.zenvozo.elitemapsdk.GroupControl
import com.zenvozo.elitemapsdk.LayoutInput
import com.zenvozo.elitemapsdk.LocationControl
import com.zenvozo.elitemapsdk.ScaleBarControl
import com.zenvozo.elitemapsdk.UIPoint
import com.zenvozo.elitemapsdk.UISize
import com.zenvozo.elitemapsdk.XConstraint
import com.zenvozo.elitemapsdk.YConstraint
import com.zenvozo.elitemapsdk.ZoomControl
import com.zenvozo.graphic_notes.GraphicNoteFragment
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

/**
 * Layout priority per control type. Types without a branch, such as ADD_CENTER_FEATURE, get null,
 * and NONE's 0 makes setupControls skip it. Several types share a value, for example ADD_FEATURE
 * and MEASURE both get 900.
 */
internal val ControlType.priority: Int?
    get() = when (this) {
        ControlType.DOTS -> 500
        ControlType.COMPASS -> 700
        ControlType.ZOOM -> 400
        ControlType.TRACK -> 600
        ControlType.FAST_FEATURE -> 700
        ControlType.ADD_FEATURE, ControlType.MEASURE -> 900 // структура, линейки
        ControlType.ADD_GRAPHIC_NOTE, ControlType.LOCATION -> 800 // графические заметки, след
        ControlType.SEARCH, ControlType.MENU  -> 1000
        ControlType.NONE -> 0
        else -> null
    }

// фиксируем, в каких режимах показываем каждый из контролов
internal val ControlType.visibleModes: Set<Mode>
    get() = when (this) {
        // The when has no else, so every ControlType entry must appear here. An empty set, as for
        // NONE, means the control is hidden whenever any mode is active.
        ControlType.NONE -> emptySet()
        ControlType.ADD_GRAPHIC_NOTE -> setOf(VIEW, GRAPHIC_NOTE)
        ControlType.ADD_FEATURE -> setOf(VIEW, EDIT)
        ControlType.ADD_CENTER_FEATURE -> setOf(TARGET)
        ControlType.DOTS -> setOf(VIEW_UNKNOWN_SR, VIEW)
        ControlType.MEASURE -> setOf(VIEW)
        ControlType.COMPASS -> setOf(VIEW_UNKNOWN_SR, VIEW, EDIT, FINISH_TRACK, MEASURE)
        ControlType.ZOOM -> setOf(VIEW_UNKNOWN_SR, VIEW, MEASURE, EDIT)
        ControlType.TRACK -> setOf(VIEW, TARGET)
        ControlType.SEARCH -> setOf(VIEW_UNKNOWN_SR, VIEW)
        ControlType.MENU -> setOf(EMPTY, VIEW_UNKNOWN_SR, VIEW)
        ControlType.LOCATION -> setOf(VIEW, EDIT, FINISH_TRACK, MEASURE, TARGET)
        ControlType.FAST_FEATURE -> setOf(VIEW, TARGET)
    }

/**
 * Maps the panel state to a 0..1 slide fraction: EXPANDED gives 1, ANCHORED gives the layout's
 * anchorPoint and every other state gives 0. A null state counts as HIDDEN, and any exception also
 * yields 0.
 */
internal val PanelHelper.slideOffset: Float
    get() = try {
        when (panelState ?: SlidingUpPanelLayout.PanelState.HIDDEN) {
            SlidingUpPanelLayout.PanelState.EXPANDED -> 1.0F
            SlidingUpPanelLayout.PanelState.ANCHORED -> panelLayout.anchorPoint
            SlidingUpPanelLayout.PanelState.COLLAPSED,
            SlidingUpPanelLayout.PanelState.HIDDEN,
            SlidingUpPanelLayout.PanelState.BEFOREHIDDEN,
            SlidingUpPanelLayout.PanelState.DRAGGING -> 0.0F
        }
    } catch (ex: java.lang.Exception) {
        0.0F
    }

class CMControlSet : AssembledControlSet<CMControlSet.Parameters>() {

    override val stickControlsToBottomEnabled: Boolean = true
    override val bottomControlsHaveUpperLimit: Boolean = false

    /**
     * Last visibility the search frame was animated to. It is null until the first evaluation, so
     * the first updateSearchVisibility that reaches the comparison always animates.
     */
    private var searchIsVisible: Boolean? = null
    /**
     * Weak reference behind mapPresenter. Once the presenter is collected, activity and every
     * property built on it return null.
     */
    private var mapPresenterRef: WeakReference<MapPresenter>? = null

    /**
     * Must be assigned before setupControls for the TRACK control to be registered, placed and
     * linked to the fast-feature button.
     */
    var trackControl: TrackControl? = null

    var activeModes: Set<Mode> = setOf(Mode.EMPTY)
        set(value) {
            // The value is stored first so the helpers called below read the new set. Example:
            // with {TARGET, EDIT}, ZOOM is hidden because TARGET lies outside its visible modes,
            // while LOCATION stays shown because both modes are in its set.
            field = value
            // A control is hidden while one of its non-visible modes is active, or when it is turned off
            // in the settings (an active track recording keeps the TRACK control shown)
            for (entry in constrainedControls) {
                // Only controls whose key equals a ControlType name are managed; any other key is
                // skipped untouched.
                val type = ControlType.entries.firstOrNull({ it.name == entry.key }) ?: continue
                val all = Mode.entries

                val visibleModes = type.visibleModes
                val isHiddenInCurrentMode = all.filterNot { visibleModes.contains(it) }.intersect(value).isNotEmpty()
                // True when the location task service currently runs any TrackLocationTask.
                val isTrackTracking = (LocationTasksService.controller.currentValue.firstOrNull { it.task is TrackLocationTask }?.task as? TrackLocationTask) != null
                val settingsManager = settingsManager
                entry.value.isHidden = isHiddenInCurrentMode || (settingsManager != null && !settingsManager.isControlTurnedOn(type) && (type != ControlType.TRACK || !isTrackTracking))
            }
            // These run after visibility is set: search frame, source insets, a redraw, then the
            // zoom offset, which depends on the location control's envelope.
            updateSearchVisibility(preferred = null)
            updateSourceInsets()
            refresh()
            adjustZoom(value)
        }

    /**
     * True only when the set equals exactly one of these singletons, so {TARGET, EDIT} gives
     * false.
     */
    val isIdentifiable: Boolean get() = listOf(Mode.VIEW, Mode.VIEW_UNKNOWN_SR, Mode.TARGET).any { activeModes == setOf(it) }

    fun getLocationButton(): LocationButton? {
        // Looks up the key that setupControls registers. Returns null before setup or when the
        // stored control has another type.
        val locationControl = constrainedControls["LOCATION"] as? LocationControl ?: return null
        return locationControl.button
    }

    fun getMeasureView(): MapMeasureContract.IView? {
        val measureControl = constrainedControls["MEASURE"] as? MeasureControl ?: return null
        return measureControl.getMeasureView()
    }

    fun getMeasureMode(): MapMeasureContract.Mode? {
        val measureView = getMeasureView() ?: return null
        return measureView.activeMode
    }

    var mapPresenter: MapPresenter?
        get() = mapPresenterRef?.get()
        set(value) {
            mapPresenterRef = if (value != null) {
                WeakReference(value)
            } else {
                null
            }
        }

    val searchFrameLayout: View? get() = activity?.findViewById(R.id.act_main_search_frame)

    val panelHelper: PanelHelper?
        get() {
            return (activity as? FeatureInfo.IActivity)?.featureInfoPanelHelper
        }

    val activity: BasicActivity<*>?
        get() {
            return mapPresenter?.activity
        }

    val graphicNoteFragment: GraphicNoteFragment?
        get() {
            return (activity?.supportFragmentManager?.findFragmentByTag(GraphicNoteFragment::class.java.toString())
                    as? GraphicNoteFragment)
        }

    val menuParent: IMenuParent?
        get() {
            return activity as? IMenuParent
        }

    val settingsManager: SettingsManager?
        get() {
            return CMBasic.settings as? SettingsManager
        }

    val slideOffset: Float
        get() {
            // Returns 0 when there is no panel helper, for example when the activity is not a
            // FeatureInfo.IActivity.
            return panelHelper?.let { it.slideOffset } ?: 0f
        }

    override fun updateUI(state: ControlSet.State) {
        super.updateUI(state)
        when (state) {
            is ControlSet.State.DRAWING -> {
                // An unknown coordinate system forces VIEW_UNKNOWN_SR alone, even over EDIT or
                // TARGET. Otherwise VIEW replaces the set only when none of EDIT, FINISH_TRACK or
                // TARGET is active, so those sessions survive redraws.
                val coordinateSystem = state.data.coordinateSystem
                if (coordinateSystem.isUnknown) {
                    activeModes = setOf(Mode.VIEW_UNKNOWN_SR)
                }
                else if ((activeModes intersect setOf(Mode.EDIT, Mode.FINISH_TRACK, Mode.TARGET)).isEmpty()) {
                    activeModes = setOf(Mode.VIEW)
                }
            }
            is ControlSet.State.NOT_DRAWING -> activeModes = setOf(Mode.EMPTY)
        }
    }

    override fun setupControls(parent: MapView, parameters: Parameters) {
        identify.customInfo["id"] = "identify"

        val settingsManager = settingsManager
        // Without settings, meters and non-hectare area units are used. The calculator must still
        // be non-null when the scale bar is configured below.
        val measureUnits = settingsManager?.measureUnits ?: MeasureUnits.METERS
        val useHectaresAreaUnits = settingsManager?.useHectaresAreaUnits() ?: false
        val calculator = measureUnits.lengthCalculator

        // LOCATION
        val locationControl = LocationControl()
        // Keys are ControlType names so the activeModes setter and the priority loop can map each
        // control back to its type.
        constrainedControls["LOCATION"] = locationControl
        locationControl.setUiData(
            LocationControl.UIData(
                drawables = LocationControl.UIData.Drawables(
                    normal = MapIconName.img_map_location.map_button(IconStyle.CONTROL),
                    centered = DefaultIcons.location_navigation(),
                    tracking = MapIconName.img_map_location.map_button(IconStyle.MARKED)
                ),
                tracking = null,
                unknownState = ADE.getString(R.string.msg_gps_settings),
                outsideBounds = ADE.getString(R.string.msg_outside_position)
            )
        )

        // FAST FEATURE
        val fastFeatureButton = ButtonControl(XConstraint.XPosition.right, YConstraint.YPosition.bottom)
        // Stacks the button above the location control: two shared vertical insets plus the
        // location height. For example, 16 px insets and a 120 px control give 152.
        fastFeatureButton.yConstraint.inset = ConstrainedControl.Insets.shared.y * 2 + locationControl.size.height
        fastFeatureButton.uiData = ButtonControl.UIData(MapIconName.img_map_add_feature_menu_point.map_button(IconStyle.ATTENTION), null)
        fastFeatureButton.setClick {
            // Clicks are ignored while a drawing session is running.
            if (parent.drawManager.isStarted) return@setClick
            mapPresenter?.onAddFastFeatureControlClick()
        }
        constrainedControls["FAST_FEATURE"] = fastFeatureButton

        // TRACK
        trackControl?.let {
            it.xConstraint.position = XConstraint.XPosition.right
            // Adds one more inset and the fast-feature height on top, for example 3×16 + 120 + 120
            // = 288, so the track button sits above both.
            it.yConstraint.inset = ConstrainedControl.Insets.shared.y * 3 + locationControl.size.height + fastFeatureButton.size.height
            constrainedControls["TRACK"] = it
        }

        // COMPASS
        val compassControl = CompassControl()
        constrainedControls["COMPASS"] = compassControl
        compassControl.uiData = CompassControl.UIData(
            image = MapIconName.img_map_compass.map_button(IconStyle.NATIVE), isEnabled = true
        )
        compassControl.yConstraint.position = YConstraint.YPosition.bottom

        // ZOOM
        val zoomInChild = ZoomControl()
        zoomInChild.uiData = ZoomControl.UIData(MapIconName.img_map_zoom_in.map_button(IconStyle.CONTROL), null, 0.6f)
        zoomInChild.xConstraint.position = XConstraint.XPosition.left
        zoomInChild.yConstraint.position = YConstraint.YPosition.top
        zoomInChild.xConstraint.inset = 0
        zoomInChild.yConstraint.inset = 0
        zoomInChild.customInfo["id"] = "zoom_in"

        val zoomOutChild = ZoomControl()
        zoomOutChild.uiData = ZoomControl.UIData(MapIconName.img_map_zoom_out.map_button(IconStyle.CONTROL), null, 1.63f)
        zoomOutChild.xConstraint.position = XConstraint.XPosition.left
        zoomOutChild.yConstraint.position = YConstraint.YPosition.bottom
        zoomOutChild.xConstraint.inset = 0
        zoomOutChild.yConstraint.inset = 0
        zoomOutChild.customInfo["id"] = "zoom_out"

        // The group is as wide as the wider child and tall enough for both children plus one
        // shared inset. Zoom in is pinned to its top, zoom out to its bottom.
        val groupControl = GroupControl(XConstraint.XPosition.right, YConstraint.YPosition.middle)
        groupControl.size = UISize(
            max(zoomInChild.size.width, zoomOutChild.size.width),
            zoomInChild.size.height + ConstrainedControl.Insets.shared.y + zoomOutChild.size.height
        )
        groupControl.children["zoom_in"] = zoomInChild
        groupControl.children["zoom_out"] = zoomOutChild
        groupControl.customInfo["id"] = "zoom"
        constrainedControls["ZOOM"] = groupControl

        // MENU
        val menuButton =
                ButtonControl(XConstraint.XPosition.right, YConstraint.YPosition.top)
        menuButton.uiData = ButtonControl.UIData(
                image = MapIconName.img_map_hamburger_menu.map_button(IconStyle.MARKED),
                imageFeedback = null)
        menuButton.setClick {
            menuParent?.also {
                // Opening the drawer needs a BasicActivity for its drawer helper and settings; any
                // other menu parent gets no reaction.
                if (it is BasicActivity<*>) {
                    val menuContainer = it.findViewById<View>(
                            it.onCreateDrawerSettings().getFirstMenuContainerId())
                    val drawerLayout = it.drawerHelper.drawerLayout
                    drawerLayout?.openDrawer(menuContainer)
                }

            }
        }
        constrainedControls["MENU"] = menuButton

        // FIND INPUT
        val searchInputButton =
                ButtonControl(XConstraint.XPosition.left, YConstraint.YPosition.top)
        // The button shows an almost transparent placeholder (alpha 1 of 255). The search frame
        // itself is shown and hidden by updateSearchVisibility.
        searchInputButton.uiData = ButtonControl.UIData(ADE.getDrawable(R.drawable.img_map_empty_drawable).apply{
            alpha = 1
        }, null)
        constrainedControls["SEARCH"] = searchInputButton

        // ADD FEATURE
        val addFeatureButton =
            ButtonControl(XConstraint.XPosition.left, YConstraint.YPosition.top)
        addFeatureButton.uiData = ButtonControl.UIData(
            MapIconName.img_map_add_feature.map_button(IconStyle.CONTROL), null
        )
        // Placed under the menu button: its inset and height plus one shared gap. MEASURE uses the
        // same value on the right side.
        addFeatureButton.yConstraint.inset = menuButton.yConstraint.inset + menuButton.size.height + ConstrainedControl.Insets.shared.y
        addFeatureButton.setClick {
            val mapPresenter = mapPresenter
            // The feature menu opens only with a live presenter and no drawer session started. The
            // four items carry no point yet.
            if (mapPresenter != null && !mapPresenter.isDrawerStarted()) {
                presentAddFeatureMenu(
                    listOf(AddFeatureItem.Point(null),
                    AddFeatureItem.Line(null),
                    AddFeatureItem.Polygon(null),
                    AddFeatureItem.Camera())
                )
            }
        }
        constrainedControls["ADD_FEATURE"] = addFeatureButton


        // CREATE MEASURE
        val measureButton = object : MeasureControl() {
            // Builds the measure tool with this set's event listener, so opening and closing it
            // switch the modes.
            override fun build(builder: MapMeasureBuilder): MapMeasureBuilder.Result {
                return builder.build(measureEventListener, null)
            }
        }

        val toolbar = parent.findViewById<View>(R.id.measure_tool_bar)
        // The parent map view must contain the measure toolbar, or the non-null assertion throws
        // here.
        SearchFragment.setupToolbar(toolbar!!)

        val measureViewSource = MapMeasureContract.UISource(
            toolbar = toolbar,
            toolbarInfoTextView = R.id.toolbar_info_text_view,
            toolbarValueTextView = R.id.toolbar_value_text_view,
            bufferTextView = R.id.buffer_main,
            switcherButton = R.id.button_units_switch,
            toolbarCloseButton = R.id.toolbar_close_button
        )
        // The UI source ties the measure view to the toolbar and to the text views and buttons
        // found by these ids.
        measureButton.setUiSource(measureViewSource)
        measureButton.uiData = MeasureControl.UIData(
            currentMode = null,
            metaVisibleModes = listOf(MapMeasureContract.Mode.LENGTH, MapMeasureContract.Mode.AREA, MapMeasureContract.Mode.AZIMUTH, MapMeasureContract.Mode.BUFFER),
            data = MapMeasureContract.UIData(
                symbols = MapMeasureContract.Symbols(
                    line = CMMap.createLineSymbol(),
                    fill = CMMap.createFillSymbol()
                ),
                icons = MapMeasureContract.Icons(
                    startMeasure = MapIconName.img_map_measure.map_button(IconStyle.CONTROL),
                    endMeasure = MapIconName.img_map_measure.map_button(IconStyle.MARKED),
                    switcher = DefaultIcons.switcher(),
                    closeButton = ADE.getDrawable(R.drawable.img_common_bar_close)
                ),
                switcher = MapMeasureContract.Switcher.OUTSIDE_BAR(
                    icons = mapOf(
                        MapMeasureContract.Mode.LENGTH to MapIconName.img_map_measure_active_length.map_image(IconStyle.MARKED),
                        MapMeasureContract.Mode.AREA to MapIconName.img_map_measure_active_area.map_image(IconStyle.MARKED),
                        MapMeasureContract.Mode.AZIMUTH to MapIconName.img_map_measure_active_azimuth.map_image(IconStyle.MARKED),
                        MapMeasureContract.Mode.BUFFER to MapIconName.img_map_measure_active_radius.map_image(IconStyle.MARKED)
                    ),
                    position = MapMeasureContract.Switcher.OUTSIDE_BAR.Position.TO_BUTTON_LEFT,
                    elevation = 5,
                    shadowColor = ADE.getColor(R.color.text_gray_light)
                ),
                measureUnits = measureUnits.unitsData(useHectaresAreaUnits)!!,
                measureBufferDialog = MapMeasureContract.Buffer(
                    backgroundColor = R.color.color_measure_base,
                    inactiveButtonTextColor = R.color.color_white
                ),
                measureAzimuth = MapMeasureContract.Azimuth(
                    toNorthString = ADE.getString(R.string.cardinal_north),
                    toNorthColor = R.color.color_compass_north,
                    textSize = 18f,
                    textColor = R.color.color_compass_arrow
                ),
                toastsTexts = hashMapOf(
                    MapMeasureContract.ToastType.SPECIFY_POINT to R.string.specify_point
                )
            )
        )
        measureButton.xConstraint.position = XConstraint.XPosition.right
        measureButton.yConstraint.position = YConstraint.YPosition.top
        // Same vertical slot as the add-feature button, one gap below the menu button, but on the
        // right side.
        measureButton.yConstraint.inset = menuButton.yConstraint.inset + menuButton.size.height + ConstrainedControl.Insets.shared.y
        constrainedControls["MEASURE"] = measureButton

        // CREATE GRAPHIC NOTES
        val addGraphicNoteButton =
            ButtonControl(XConstraint.XPosition.left, YConstraint.YPosition.top)
        constrainedControls["ADD_GRAPHIC_NOTE"] = addGraphicNoteButton
        addGraphicNoteButton.uiData = ButtonControl.UIData(
            MapIconName.img_map_graphic_notes.map_button(IconStyle.CONTROL), null
        )
        // Sits one gap below the add-feature button, continuing the left-hand column.
        addGraphicNoteButton.yConstraint.inset = addFeatureButton.yConstraint.inset + addFeatureButton.size.height + ConstrainedControl.Insets.shared.y
        addGraphicNoteButton.setClick {
            // The menu is not shown while the graphic note fragment is already presented.
            if (graphicNoteFragment?.state?.isPresented != true) {
                val items = listOf<GraphicNoteMenuItem>(
                    GraphicNoteMenuItem.Freehand(),
                    GraphicNoteMenuItem.Text(),
                    GraphicNoteMenuItem.Arrow()
                )
                presentLineMenu(
                    addGraphicNoteButton,
                    items,
                    DELineMenu.Direction.RIGHT,
                    MapIconName.img_map_graphic_notes
                )
            }
        }

        // DOTS
        CMMap.shared.dots?.also {
            // CMMap.shared is lateinit and must be set before setupControls. The DOTS button
            // exists only when a dots provider was given, and its actions are fetched on each
            // click for the current map view.
            val dotsMenuButton =
                ButtonControl(XConstraint.XPosition.right, YConstraint.YPosition.top)
            constrainedControls["DOTS"] = dotsMenuButton
            dotsMenuButton.uiData = ButtonControl.UIData(
                MapIconName.img_map_dots_menu.map_button(IconStyle.CONTROL), null
            )
            // Continues the right-hand column one gap below the measure button.
            dotsMenuButton.yConstraint.inset = measureButton.yConstraint.inset + measureButton.size.height + ConstrainedControl.Insets.shared.y
            dotsMenuButton.setClick {
                presentLineMenu(
                    dotsMenuButton,
                    it.getActions(this@CMControlSet.parent),
                    DELineMenu.Direction.LEFT,
                    MapIconName.img_map_dots_menu
                )
            }
            // Linked to the track control, which is null when none was supplied.
            dotsMenuButton.dependency = trackControl
        }

        scaleBar?.also {
            // The fade flag defaults to false without settings, and calculator is asserted
            // non-null.
            val isFadeScaleBar = settingsManager?.isFadeScaleBar ?: false
            it.uiData = ScaleBarControl.UIData(
                calculator = calculator!!,
                isFadeScaleBar = isFadeScaleBar,
                inputType = ScaleBarControl.InputType.KEYBOARD(
                    title = R.string.header_enter_scale_value,
                    errorMessage = R.string.msg_incorrect_scale_value,
                    positiveButtonTitle = R.string.dlg_btn_ok,
                    negativeButtonTitle = R.string.dlg_btn_cancel
                )
            )
        }

        scaleBar?.also {
            // The size comes from dimension resources, independent of the UI data set above.
            val width = ADE.getDimensionPixelSize(R.dimen.scale_bar_width)
            val height = ADE.getDimensionPixelSize(R.dimen.scale_bar_height)
            it.size = UISize(width = width, height = height)
        }

        for (controlType in ControlType.values()) {
            val priority = controlType.priority
            // NONE has priority 0 and is skipped. Types without a registered control are skipped
            // too, and a type with a null priority assigns null.
            if (priority != null && priority == 0) continue
            val control = constrainedControls[controlType.name] ?: continue
            control.priority = controlType.priority
        }

        // The dependency links below tie each control to another one, and these links run
        // alongside the shared insets computed above.
        locationControl.dependency = measureButton
        trackControl?.dependency = fastFeatureButton
        fastFeatureButton.dependency = locationControl
        compassControl.dependency = addFeatureButton
        addGraphicNoteButton.dependency = addFeatureButton

        // Runs after all controls are registered, so the base class receives the full set.
        initPrepare(parent, parameters.panelHelper)

        // Using the larger side gives the same anchor in portrait and landscape.
        val maxSide = Math.max(parent.measuredWidth, parent.measuredHeight)
        identify.panelHelper?.apply {
            anchorPoint = getAnchor(maxSide)
        }
        // Self-assignment reruns the setter, applying mode visibility to the controls just
        // created.
        activeModes = activeModes
    }

    fun refreshControls() {
        // Reapplies visibility first, which also picks up control switches changed in the
        // settings.
        activeModes = activeModes
        // Units and fade are refreshed only when settings exist, and measureUnits is asserted
        // non-null.
        val settingsManager = settingsManager ?: return
        scaleBar?.also {
            val uiData = it.uiData
            // A new UIData is built from the current units and fade flag while the old input type
            // is kept.
            it.uiData = ScaleBarControl.UIData(
                settingsManager.measureUnits!!.lengthCalculator,
                settingsManager.isFadeScaleBar,
                uiData.inputType
            )
        }
        getMeasureView()?.also {
            val uiData = it.uiData
            uiData.units = settingsManager.measureUnits!!.unitsData(settingsManager.useHectaresAreaUnits())
            it.uiData = uiData
        }
    }

    fun updateSearchVisibility(preferred: Boolean?) {
        val panelState = panelHelper?.panelState
        // Nothing changes while the panel is fully expanded. The cache is not updated either, so
        // the next call re-evaluates.
        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) return
        val modes = activeModes
        // The frame is shown only when no active mode lies outside SEARCH's visible modes and the
        // caller did not pass false; null means no preference. For example, {VIEW} with null shows
        // it and {EDIT} hides it.
        val shouldShow = Mode.values().toMutableList().filterNot { ControlType.SEARCH.visibleModes.contains(it) }.intersect(modes).isEmpty() && preferred != false
        // Skips a repeat animation when the target state is unchanged.
        if (shouldShow == searchIsVisible) return
        searchIsVisible = shouldShow
        val animation = AnimationUtils.loadAnimation(SDK.getContext(), if (shouldShow) R.anim.left_in_trans_anim else R.anim.left_out_trans_anim).apply {
            duration = 150L
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) { }
                // Hiding sets GONE only at the end so the slide-out can be seen. Showing sets
                // VISIBLE at the start so the slide-in can be seen.
                override fun onAnimationEnd(animation: Animation) {
                    if (!shouldShow) searchFrameLayout?.visibility = View.GONE
                }
                override fun onAnimationStart(animation: Animation) {
                    if (shouldShow) searchFrameLayout?.visibility = View.VISIBLE
                }
            })
        }
        searchFrameLayout?.startAnimation(animation)
    }

    fun changeEditMode(storeRow: StoreRow?) {
        storeRow?.also {
            // A row being created as a track selects FINISH_TRACK, any other row selects EDIT.
            // TARGET is kept alongside when active, so {TARGET} becomes {TARGET, FINISH_TRACK}.
            val editMode = if (storeRow.isTrackCreating) Mode.FINISH_TRACK else Mode.EDIT
            activeModes = if (activeModes.contains(Mode.TARGET)) {
                setOf(Mode.TARGET, editMode)
            } else {
                setOf(editMode)
            }
        } ?: run {
            // Without a row, editing ends: TARGET alone if it was active, otherwise VIEW.
            val mode = if (activeModes.contains(Mode.TARGET)) Mode.TARGET else Mode.VIEW
            activeModes = setOf(mode)
        }
    }

    fun handleViewMode(standard: Boolean, graphicNote: Boolean) {
        @Suppress("LiftReturnOrAssignment")
        if (standard) {
            // EDIT wins over FINISH_TRACK when both are present. TARGET and all other modes are
            // dropped, and with neither mode present the result is VIEW.
            val mode = listOf(Mode.EDIT, Mode.FINISH_TRACK).firstOrNull { activeModes.contains(it) }
            val setMode = mode?.let { setOf(it) } ?: setOf(Mode.VIEW)
            activeModes = setMode
        }
        else {
            // A non-standard view switches to GRAPHIC_NOTE or TARGET alone.
            activeModes = setOf(if (graphicNote) Mode.GRAPHIC_NOTE else Mode.TARGET)
        }
    }

    fun adjustCamera(slideOffset: Float) {
        // When no parent is attached, the activity's decor view is searched for a MapView; without
        // either, nothing moves.
        var mapView = parent
        if (mapView == null) {
            val act = activity
            val window = act?.window
            val decorView = window?.decorView
            mapView = if (act != null && window != null && decorView != null) {
                decorView.findView(MapView::class.java, FindViewDirection.DOWN)
            } else {
                null
            }
            if (mapView == null) {
                return
            }
        }
        val panelLayout = panelHelper?.panelLayout ?: return
        // No camera shift while the target presenter's session runs.
        if (mapPresenter?.targetPresenter?.isTargetStarted() == true) return
        val yFull = 0f
        val fullTopPosition = panelLayout.computePanelTopPosition(yFull)
        val viewWidth = mapView.measuredHeight
        val yAnchor = panelLayout.anchorPoint
        val anchorTopPosition = panelLayout.computePanelTopPosition(yAnchor)
        // Half of the map's measured height minus the anchored panel top; this is the largest
        // shift allowed.
        val centerCameraDistance = viewWidth / 2 - anchorTopPosition / 2
        // Distance the panel top travels between offsets 0 and 1.
        val cameraDataRegion = fullTopPosition - panelLayout.computePanelTopPosition(1.0f)
        val cameraDataRegionMultiplier = slideOffset * cameraDataRegion
        val panelHeight = cameraDataRegionMultiplier / centerCameraDistance
        // The ratio is clamped to 0..1 and negated, so the shift runs from 0 down to minus
        // centerCameraDistance. Example: height 2000 and anchor top 1200 give 400. A travel of
        // 1800 and offset 0.1 give 180 / 400 = 0.45, a shift of -180. Offset 0.5 gives 2.25,
        // clamped to 1, so -400.
        val panelTopPosition = -min(max(panelHeight, 0f), 1f)
        val cameraBottomOffset = (centerCameraDistance * panelTopPosition)
        // Moves the map view's first child. The ruler and target compass follow by the same
        // amount, the compass plus any Float stored in its tag.
        mapView.getChildAt(0).y = cameraBottomOffset

        val circularRuler = mapView.findViewById<CircularRuler>(R.id.frg_map_circular_ruler)
        circularRuler?.let {
            it.y = cameraBottomOffset
        }

        mapView.findViewById<CompassView>(R.id.frg_map_target_compass_view)?.let {
            it.y = cameraBottomOffset + (it.tag as? Float ?: 0f)
        }
    }

    /**
     * Applies the block to every registered LocationControl, not only the one under LOCATION.
     */
    fun setLocationCustomPrepare(block: (LocationButton) -> Unit) {
        for(it in constrainedControls.values) {
            val locationControl = it as? LocationControl ?: continue
            locationControl.setCustomPrepare(block)
        }
    }

    fun setAddGraphicNoteButtonImage(image: Drawable) {
        // Does nothing until setup has registered the button.
        val button = constrainedControls["ADD_GRAPHIC_NOTE"] as? ButtonControl ?: return
        button.uiData = ButtonControl.UIData(image, null)
    }

    fun setAddFeatureButtonImage(image: Drawable) {
        val button = constrainedControls["ADD_FEATURE"] as? ButtonControl ?: return
        button.uiData = ButtonControl.UIData(image, null)
    }

    internal fun presentAddFeatureMenu(items: List<AddFeatureItem>) {
        // Anchored to the ADD_FEATURE control; nothing is shown if that control is not registered.
        val addFeatureButton = constrainedControls["ADD_FEATURE"] ?: return
        presentLineMenu(addFeatureButton, items, DELineMenu.Direction.RIGHT, MapIconName.img_map_add_feature)
    }

    fun presentTrackLineMenu(trackTypes: Collection<TrackType>) {
        val items = mutableListOf<TrackItem>()
        for(type in trackTypes) {
            when(type) {
                // Only POLYGON and LINE produce items. Other types are skipped, and a repeated
                // type adds its item again.
                TrackType.POLYGON -> items.add(TrackItem.Polygon)
                TrackType.LINE -> items.add(TrackItem.Line)
                else -> continue
            }
        }
        // Sorted by TrackItem declaration order regardless of input order.
        if (items.size > 1) items.sortBy { it.ordinal }
        // No menu is shown without a registered TRACK control.
        val trackButton = constrainedControls["TRACK"] ?: return
        presentLineMenu(trackButton, items, DELineMenu.Direction.LEFT, MapIconName.img_map_track_line)
    }

    /**
     * Identify state changes the location envelope that adjustZoom uses, so the zoom offset is
     * recomputed.
     */
    override fun onIdentify(state: IdentifyControl.UIState) {
        val modes = activeModes
        adjustZoom(modes)
    }

    private fun adjustZoom(modes: Set<Mode>) {
        val locationButton = constrainedControls["LOCATION"] ?: return
        val zoomButton = constrainedControls["ZOOM"] ?: return
        // The zoom group is moved only when EDIT is the single active mode; every other set resets
        // its inset to 0.
        if (modes.size == 1 && modes.contains(Mode.EDIT)) {
            val locationInput = LayoutInput.respectingIdentify
            val locationEnvelope = locationButton.envelope(locationInput, parent)

            // min.y is reduced by one shared gap so that spacing is kept between the two controls.
            locationEnvelope.min = UIPoint(
                    x = locationEnvelope.min.x,
                    y = locationEnvelope.min.y - ConstrainedControl.Insets.shared.y
            )
            val zoomEnvelope = zoomButton.envelope(LayoutInput.source, parent)
            // Taking min with 0 keeps the inset at most 0. For example, location min.y 800 − 16 =
            // 784 and zoom max.y 820 give −36, while any positive gap gives 0.
            zoomButton.yConstraint.inset = min(locationEnvelope.min.y - zoomEnvelope.max.y, 0)
        } else {
            zoomButton.yConstraint.inset = 0
        }
    }

    /**
     * Carries the panel helper handed to initPrepare during setup.
     */
    class Parameters(val panelHelper: PanelHelper)

    companion object {
        @JvmStatic
        fun getAnchor(parentH: Int): Float {
            val fullHeight = parentH - (ADE.getResources().getDimensionPixelSize(R.dimen.frg_map_bottom_menu_size) +
                    ADE.getResources().getDimension(R.dimen.callout_header_height_creation_geo_params))
            val anchorHeight = ADE.getResources().getDimensionPixelSize(R.dimen.feature_creation_layer_detail_height) +
                    ADE.getResources().getDimensionPixelSize(R.dimen.feature_creation_layer_height) +
                    ADE.getResources().getDimensionPixelSize(R.dimen.callout_object_height)
            return anchorHeight / fullHeight
        }
    }

    /**
     * Reacts to the measure tool opening and closing; setupControls passes it to the builder.
     */
    private val measureEventListener = object : MapMeasureContract.IEventListener {
        override fun onOpenMeasure() {
            // Measuring runs in MEASURE alone, which hides controls not listed for it. The panel
            // is closed, the info marker dropped and the drawer locked closed.
            activeModes = setOf(Mode.MEASURE)
            panelHelper?.hide()
            parent?.apply {
                graphicsManager?.removeGraphics(CMMap.MARKER_INFO_ID)
            }
            menuParent?.apply {
                drawerHelper?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            CMBasic.logEvent("measure_start")
            parent?.refresh()
        }

        override fun onCloseMeasure(geometry: Geometry?) {
            // Returns before any change when there is no activity.
            val act = activity ?: return
            // Goes back to VIEW with an unlocked drawer, then calls the review hook with the
            // activity.
            activeModes = setOf(Mode.VIEW)
            menuParent?.apply {
                drawerHelper?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
            CMBasic.logEvent("measure_end")
            AppReview.onEndMeasureEvent(act)
        }

        override fun onMeasureChanged(geometry: Geometry, result: Calculator.Result) {
        }

        override fun onStartMode(mode: MapMeasureContract.Mode) {
            // Each mode maps to its own logged event name; the when is exhaustive over the four
            // modes.
            val event = when (mode) {
                MapMeasureContract.Mode.LENGTH -> "measure_line"
                MapMeasureContract.Mode.AREA -> "measure_area"
                MapMeasureContract.Mode.AZIMUTH -> "measure_angle"
                MapMeasureContract.Mode.BUFFER -> "measure_radius"
            }
            CMBasic.logEvent(event)
        }

        override fun onCopyValue() {
            CMBasic.logEvent("measure_result_copy")
        }
    }

    private fun <TItem: LineMenuItem>presentLineMenu(control: ConstrainedControl, items: List<TItem>, direction: DELineMenu.Direction, activeImage: MapIconName) {
        // Skipped without notice when the control has no view yet or there is no activity.
        val view = control.view ?: return
        val activity = activity ?: return
        // Menu cells use the map button size converted from millimetres.
        val size = DEImageSource.mmToPx(IconSize.MAP_BUTTON.mm)
        val menuBuilder = DELineMenuBuilder<TItem, BasicActivity<*>>(size, size)
        menuBuilder.direction = direction
        items.forEach {
            val image = it.menuImage.line_menu()
            // Each item's image is sized by its minimum size, carries the item as data and closes
            // the menu when tapped. Titles are empty.
            menuBuilder.items.add(DELineMenu.Item(
                image = DEImageSource.DRAWABLE(image),
                title = "",
                data = it,
                shouldClose = true,
                imageSize = Size(image.minimumWidth, image.minimumHeight)
            ))
        }
        // The chosen item is broadcast through LINE_MENU_DID_CLICK, so listeners elsewhere handle
        // the selection rather than this class.
        menuBuilder.completion = {
            Notifications.LINE_MENU_DID_CLICK().send(it)
        }
        menuBuilder.sideInset = ADE.dipToPixel(2.5f).toInt()
        menuBuilder.lineInset = ADE.dipToPixel(5f).toInt()
        // The MARKED variant of activeImage is passed to show together with the anchor view.
        val drawable = activeImage.map_button(IconStyle.MARKED)
        menuBuilder.show(view, activity, drawable)
    }

}
