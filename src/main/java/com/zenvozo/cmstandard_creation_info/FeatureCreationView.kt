/*
 * A RelativeLayout that shows the feature-creation form: an expandable list with a layer-choosing
 * header, geometry parameters, a menu, a coordinates input frame and a frame for child fragments.
 * Most of the work goes to a FeatureInfoViewController built around a shared Accessory.
 * onFinishInflate creates the handler and wires the controller before the header is built, and
 * taps are forwarded to the handler as IFeatureCreationViewHandler callbacks.
 * featureInfoLayoutApply rebuilds the bottom menu and starts the handler, and
 * featureInfoViewReload redraws the list and the header from accessory.uiData.
 */
package com.zenvozo.cmstandard_creation_info

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.FeatureInfoGroup
import com.zenvozo.cm_feature_info.FeatureInfoViewController
import com.zenvozo.cm_feature_info.UIState
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cmstandard_feature_info.InfoPanel
import java.lang.ref.WeakReference

@Suppress("UNCHECKED_CAST")
internal class FeatureCreationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr), IFeatureCreationView {

    /**
     * Shared state: the controller and the handler both get this accessory, and its uiData carries
     * the info panel and the store row that the header reads.
     */
    val accessory = FeatureCreation.Accessory()

    /**
     * The accessory is cast to FeatureInfo.IAccessory for the controller; the class-level
     * suppression covers this unchecked cast.
     */
    val viewController = FeatureInfoViewController<IFeatureCreationViewHandler>(accessory as FeatureInfo.IAccessory)

    /**
     * These views are looked up on every access, not cached; the non-null ones rely on the layout
     * having these ids.
     */
    private val featureCreationViewList: ExpandableListView get() = findViewById(R.id.featureCreationViewList)

    private val featureCreationViewMenu: LinearLayout? get() = findViewById(R.id.featureCreationViewMenu)

    private val featureCreationViewGeoParams: FrameLayout? get() = findViewById(R.id.featureCreationViewGeoParams)

    private val featureCreationViewCoordinatesInputFrame: FrameLayout? get() = findViewById(R.id.featureCreationViewCoordinatesInputFrame)

    private val featureCreationViewFragmentFrame: FrameLayout get() = findViewById(R.id.featureCreationViewFragmentFrame)

    private val _headerUI = HeaderUI()

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The handler is made here because the list and the menu exist only once inflation has
        // finished.
        val builder = FeatureCreation.Builder()
        val viewHandler = builder.createViewHandler(this, accessory)
        viewController.onFinishInflate(viewHandler, featureCreationViewList, null, featureCreationViewMenu)

        // The header is built after the controller is wired, since it uses the controller's
        // geometryParamsUI and handler.
        setupHeader()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // This clears the listeners set in featureInfoViewSetupBottom, so the bottom view no
        // longer calls into this view's controller after detach.
        val bottomView = accessory.featureInfoAccessoryActivity?.featureInfoBottomView
        bottomView?.findViewById<View>(R.id.featureCreationViewButtonCancel)?.setOnClickListener(null)
        bottomView?.findViewById<View>(R.id.featureCreationViewButtonSave)?.setOnClickListener(null)
    }

    private fun setupHeader() {
        // The header is inflated without a parent; its widgets are kept in _headerUI so that
        // featureInfoViewReload can update them later.
        val headerView = inflate(context, R.layout.feature_creation_list_header, null)

        headerView.findViewById<ImageView>(R.id.feature_creation_layer_arrow).setImageDrawable(DefaultIcons.marked_arrow(false))

        _headerUI.layerUI.checkbox = headerView.findViewById<ImageView>(R.id.feature_creation_layer_checkbox).apply {
            // The checkbox starts in the disabled style; HeaderUI.apply switches it to MARKED once
            // a layer is set.
            setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.DISABLED))
        }

        _headerUI.layerUI.textView = headerView.findViewById(R.id.feature_creation_layer_name)

        _headerUI.objectLayout = headerView.findViewById(R.id.feature_creation_object_layout)
        _headerUI.attachmentsTopBorder = headerView.findViewById(R.id.feature_creation_attachments_top_border)

        viewController.geometryParamsUI.setup(featureCreationViewGeoParams)

        headerView.findViewById<View>(R.id.callout_object_subtitle).visibility = View.GONE

        // A tap on the layer row goes to the handler as featureCreationViewLayerDidTap.
        headerView.findViewById<View>(R.id.feature_creation_layer_layout).setOnClickListener {
            viewController.handler?.featureCreationViewLayerDidTap()
        }

        viewController.setupHeader(context, headerView, headerView)

        featureCreationViewList?.addHeaderView(headerView)
    }

    override val featureInfoViewContent: List<FeatureInfoGroup> get() = viewController.content

    override var featureInfoViewAttachmentsData: List<ImageItem>
        get() = viewController.attachmentsData
        set(data) {
            viewController.attachmentsData = data
        }

    /**
     * The bar is made visible, the save button is relabelled as create, and both taps go to the
     * handler; a button that is missing is skipped.
     */
    override fun featureInfoViewSetupBottom(view: View) {
        view.visibility = View.VISIBLE

        view.findViewById<Button?>(R.id.featureCreationViewButtonSave)?.setText(R.string.feature_creation_create)

        view.findViewById<View?>(R.id.featureCreationViewButtonCancel)?.setOnClickListener {
            viewController.handler?.featureCreationViewCancelDidTap()
        }

        view.findViewById<View?>(R.id.featureCreationViewButtonSave)?.setOnClickListener {
            viewController.handler?.featureCreationViewSaveDidTap()
        }
    }

    override fun featureInfoViewReload() {
        // The controller is reloaded first, then the header is refreshed from the same
        // accessory.uiData.
        viewController.reload(context)
        _headerUI.apply(accessory.uiData)
    }

    override fun featureInfoViewSetCoordinates(coordinates: String?) {
        // Null coordinates are passed on as an empty string.
        viewController.setCoordinates(coordinates ?: "")
    }

    override fun featureInfoViewHideCoordinatesView() {
        viewController.hideCoordinatesView()
    }

    override val featureInfoLayoutController: FeatureInfoViewController<*> get() {
        return viewController
    }

    override fun featureInfoLayoutApply(fragment: BasicFragment<*>, uiState: UIState) {
        // A weak reference is kept only when the fragment is an InfoPanel; any other fragment
        // clears it.
        accessory.uiData.infoPanel = if(fragment is InfoPanel) WeakReference(fragment) else null

        // The shadow is black at alpha 60 of 255 and the menu is opaque white; the offset is the
        // dimen in pixels, or 0 without resources.
        val shadowColor = Color.argb(60, 0, 0, 0)
        val shadowOffset = context?.resources?.getDimension(R.dimen.shadow_elevation)?.toInt() ?: 0
        val menuColor = Color.argb(255, 255, 255, 255)

        val bottom = accessory.featureInfoAccessoryActivity?.featureInfoBottomView
        (bottom as? ViewGroup)?.run {
            // Each call throws away what the bottom view held and inflates bottom_menu_content
            // afresh.
            removeAllViews()
            addView(LayoutInflater.from(context).inflate(R.layout.bottom_menu_content, null))
        }


        bottom?.findViewById<View>(R.id.frg_map_bottom_menu_back).let {
            it?.background = FeatureInfo.generateBackgroundWithShadow(bottom, menuColor, shadowColor, shadowOffset)
        }

        // Any other UIState stops here, after only the bottom menu has been rebuilt.
        if(uiState !is UIFeatureCreationState) return

        // Freehand hides the coordinates input and straight line shows it; other drawing types
        // leave its visibility unchanged.
        when(uiState.drawType) {
            FeatureCreation.DrawingType.FREEHAND -> {
                featureCreationViewCoordinatesInputFrame?.visibility = View.GONE
            }
            FeatureCreation.DrawingType.STRAIGHT_LINE -> {
                featureCreationViewCoordinatesInputFrame?.visibility = View.VISIBLE
            }
            else -> {}
        }

        viewController.reloadMenuItems(context)

        // The handler hears the type and drawing type only after the menu items have been
        // reloaded.
        viewController.handler?.featureCreationViewDidLoad(uiState.type, uiState.drawType)
    }

    override val featureCreationViewFrameLayout: View? get() {
        return featureCreationViewCoordinatesInputFrame
    }

    /**
     * Both flags are set to the inverse of enabled: when enabled is false the fragment frame
     * becomes clickable and focusable, so it takes the touches that land on it.
     */
    override fun featureCreationViewSetUserInteractionEnabled(enabled: Boolean) {
        featureCreationViewFragmentFrame.run {
            isFocusable = !enabled
            isClickable = !enabled
        }
    }

}
