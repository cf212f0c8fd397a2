/*
 * Hosts a feature's info panel and switches it between a read-only layout and an editable one,
 * handing its child views to a shared FeatureInfoViewController. Inflation runs in this order:
 * onFinishInflate builds a handler from this view and the shared accessory, installs the read-only
 * short content, passes the list, web and menu views to the controller, wires the coordinates bar,
 * then adds the header. featureInfoLayoutApply stores the hosting panel weakly in the accessory,
 * rebuilds the activity's bottom menu and notifies the handler. featureInfoViewReload then reads
 * the model's read-only flag through that panel and swaps layouts only when the flag changes since
 * the previous call.
 */
package com.zenvozo.cmstandard_feature_info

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
import android.widget.TextView

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.view.identify.IdentifyView
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.FeatureInfoEditText
import com.zenvozo.cm_feature_info.FeatureInfoGroup
import com.zenvozo.cm_feature_info.FeatureInfoViewController
import com.zenvozo.cm_feature_info.UIState
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.MapIconName

import java.lang.ref.WeakReference

class CMFeatureInfoView : RelativeLayout, ICMFeatureInfoView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
                                                                                  defStyleAttr)

    /**
     * Each of these view properties calls findViewById on every read and caches nothing, so after
     * setupShortContent replaces the short content frame's children, the next read finds the newly
     * inflated view.
     */
    private val contentFeatureViewList: ExpandableListView
        get() = findViewById(R.id.contentFeatureViewList)

    private val contentFeatureViewWeb: IdentifyView?
        get() = findViewById(R.id.contentFeatureViewWeb)

    private val contentFeatureViewMenu: LinearLayout?
        get() = findViewById(R.id.contentFeatureViewMenu)

    private val contentFeatureViewCoords: RelativeLayout
        get() {
            // Every read of this property also sets both icon drawables again, so each caller
            // reapplies them.
            return findViewById<RelativeLayout>(R.id.contentFeatureViewCoords).also {
                it.findViewById<ImageView>(R.id.contentFeatureViewCoordinatesIcon).setImageDrawable(
                    MapIconName.img_search_location.coordinates_bar())
                it.findViewById<ImageView>(R.id.contentFeatureViewArrows).setImageDrawable(
                    DefaultIcons.switcher())
            }
        }

    private val contentFeatureViewCoordinates: TextView
        get() = findViewById(R.id.contentFeatureViewCoordinates)

    private val _shortContentViewResId = R.layout.short_content_view

    private val _shortContentEditResId = R.layout.short_content_edit

    private val contentFeatureViewGeoParams: FrameLayout?
        get() = findViewById(R.id.contentFeatureViewGeoParams)

    private val callout_object_name: FeatureInfoEditText
        get() = findViewById(R.id.callout_object_name)

    private val contentFeatureViewShortContentFrame: FrameLayout
        get() = findViewById(R.id.contentFeatureViewShortContentFrame)

    private val callout_object_subtitle: TextView
        get() = findViewById(R.id.callout_object_subtitle)

    private val featureCreationViewCoordinatesInputFrame: FrameLayout?
        get() = findViewById<FrameLayout>(R.id.featureCreationViewCoordinatesInputFrame)

    override val cmFeatureInfoViewCoordsInputFrameLayout: View?
        get() = featureCreationViewCoordinatesInputFrame

    /**
     * One accessory is shared by the controller and the handler built in onFinishInflate;
     * featureInfoLayoutApply fills its infoPanel, which the reload and bottom-menu code read to
     * decide read-only mode.
     */
    val accessory = CMFeatureInfo.Accessory()
    val viewController =
        FeatureInfoViewController<ICMFeatureInfoViewHandler>(accessory)

    override val featureInfoLayoutController: FeatureInfoViewController<*>
        get() = viewController

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The handler is built from this view and the same accessory, so handler callbacks and
        // this view see the same panel reference.
        val handler = CMFeatureInfo.Builder().createViewHandler(this, accessory)

        // The refresh is skipped with false because the next statement already hands the list, web
        // and menu views to the controller along with the new handler.
        setupShortContent(_shortContentViewResId, false)
        viewController.onFinishInflate(handler,
                                       contentFeatureViewList,
                                       contentFeatureViewWeb,
                                       contentFeatureViewMenu)
        viewController.setupCoordinatesView(contentFeatureViewCoords,
                                            contentFeatureViewCoordinates,
                                            R.id.contentFeatureViewCoordsShare)
        setupHeader()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the Save and Cancel listeners set in featureInfoViewSetupBottom on the
        // activity-owned bottom view, so those buttons no longer call into this view's controller
        // once it is detached.
        accessory.featureInfoAccessoryActivity?.featureInfoBottomView?.run {
            findViewById<View?>(R.id.featureCreationViewButtonCancel)?.setOnClickListener(null)
            findViewById<View?>(R.id.featureCreationViewButtonSave)?.setOnClickListener(null)
        }
    }

    private fun setupHeader() {
        // The attachments header is inflated without a parent, given to the controller, then added
        // as the list header; geometry parameter input is set up against the current geo params
        // frame.
        val v = RelativeLayout.inflate(context, R.layout.feature_info_attachments, null)
        viewController.setupHeader(context, this@CMFeatureInfoView, v)
        viewController.geometryParamsUI.setup(contentFeatureViewGeoParams)
        callout_object_name.apply {
            maxLines = 1
            setLines(1)
            setSingleLine()
        }
        contentFeatureViewList?.addHeaderView(v)
    }

    private fun setupShortContent(layoutResId: Int, isNeedRefreshController: Boolean = true) {
        // Replaces whatever short content is shown with the given layout; with refresh on, the
        // controller receives the menu found inside the new layout and sets up the header against
        // it again.
        val v = RelativeLayout.inflate(context, layoutResId, null)
        contentFeatureViewShortContentFrame.removeAllViews()
        contentFeatureViewShortContentFrame.addView(v)
        if (isNeedRefreshController) {
            val mv = v.findViewById<LinearLayout>(R.id.contentFeatureViewMenu)
            viewController.run {
                // Each bare return leaves the whole function, so with no handler or no
                // attachmentsParent the controller keeps its previous views even though the frame
                // already shows the new layout.
                val controllerHandler = handler ?: return
                onFinishInflate(controllerHandler,
                                contentFeatureViewList,
                                contentFeatureViewWeb,
                                mv)
                setupHeader(context, v, attachmentsParent ?: return)
            }
        }
    }

    override val featureInfoViewContent: List<FeatureInfoGroup>
        get() = viewController.content
    override var featureInfoViewAttachmentsData: List<ImageItem>
        get() = viewController.attachmentsData
        set(value) {
            viewController.attachmentsData = value
        }

    override fun featureInfoViewSetupBottom(view: View) {
        // With no panel, source or model the view counts as read-only, so the Save and Cancel
        // buttons are hidden.
        val isReadOnly = accessory.infoPanel?.get()?.infoSource?.model?.isReadOnly ?: true
        val bottomMenuContent = view
        if (isReadOnly) {
            // INVISIBLE rather than GONE keeps the bottom menu's space in the layout.
            bottomMenuContent.visibility = View.INVISIBLE
        } else {
            bottomMenuContent.visibility = View.VISIBLE
            bottomMenuContent.findViewById<Button>(R.id.featureCreationViewButtonSave)?.setText(
                R.string.dlg_btn_save)
            bottomMenuContent.findViewById<View>(R.id.featureCreationViewButtonCancel)?.setOnClickListener {
                viewController.handler?.cmFeatureInfoViewCancelDidTap()
            }
            bottomMenuContent.findViewById<View>(R.id.featureCreationViewButtonSave)?.setOnClickListener {
                viewController.handler?.cmFeatureInfoViewSaveDidTap()
            }
        }
    }

    /**
     * Starts true to match the read-only layout installed in onFinishInflate, so a first reload in
     * read-only mode does not inflate it again; a first reload in edit mode sees a change and
     * swaps to the edit layout.
     */
    private var _isLastIsReadOnly = true

    override fun featureInfoViewReload() {
        val isReadOnly = accessory.infoPanel?.get()?.infoSource?.model?.isReadOnly ?: true
        if (isReadOnly) {
            // Switch the short content to the view layout when leaving edit mode
            if (_isLastIsReadOnly != isReadOnly) {
                setupShortContent(_shortContentViewResId)
                // Geometry parameter input is detached in read-only mode and attached again to the
                // geo params frame when entering edit mode.
                viewController.geometryParamsUI.setup(null)
            }
            callout_object_name.isEnabled = false
            val params = contentFeatureViewList.layoutParams as? LayoutParams
            params?.run {
                bottomMargin = 0
            }
            contentFeatureViewList.layoutParams = params
            callout_object_subtitle.visibility = View.VISIBLE
        } else {
            // Switch the short content to the edit layout when entering edit mode
            if (_isLastIsReadOnly != isReadOnly) {
                setupShortContent(_shortContentEditResId)
                viewController.geometryParamsUI.setup(contentFeatureViewGeoParams)
            }
            val params = contentFeatureViewList.layoutParams as? LayoutParams
            params?.run {
                // In edit mode the list's bottom margin is set to frg_map_bottom_menu_size,
                // presumably so its last rows are not covered by the bottom menu; read-only mode
                // resets it to zero.
                bottomMargin = ADE.getDimensionPixelSize(R.dimen.frg_map_bottom_menu_size)
            }
            contentFeatureViewList.layoutParams = params
            callout_object_name.isEnabled = true
            callout_object_subtitle.visibility = View.GONE
        }
        // Menu items and content reload after any layout swap, so the controller works with the
        // views just installed; the flag is stored last so the next call compares against this
        // state.
        viewController.reloadMenuItems(context)
        viewController.reload(context)
        _isLastIsReadOnly = isReadOnly
    }

    override fun featureInfoViewSetCoordinates(coordinates: String?) {
        // A null coordinate string is passed on as an empty string.
        viewController.setCoordinates(coordinates ?: "")
    }

    override fun featureInfoViewHideCoordinatesView() {
        viewController.hideCoordinatesView()
    }

    override fun featureInfoLayoutApply(fragment: BasicFragment<*>,
                                        uiState: UIState) {
        // Held weakly; a fragment that is not an InfoPanel sets the reference to null, which later
        // reads treat as read-only.
        accessory.infoPanel = (fragment as? InfoPanel)?.let { WeakReference(it) }
        // Border is black at alpha 60 of 255 over an opaque white background; a missing context
        // gives zero elevation.
        val borderColor = Color.argb(60, 0, 0, 0)
        val shadowElevation = context?.resources?.getDimension(R.dimen.shadow_elevation) ?: 0f
        val backgroundColor = Color.argb(255, 255, 255, 255)
        accessory.featureInfoAccessoryActivity?.featureInfoBottomView?.let { bottomView ->
            val container = bottomView as? ViewGroup
            container?.let {
                // Each apply discards the bottom view's children and inflates a fresh
                // bottom_menu_content, so buttons from any previous apply are gone.
                container.removeAllViews()
                container.addView(LayoutInflater.from(container.context).inflate(R.layout.bottom_menu_content, null))
            }
            bottomView.findViewById<View>(R.id.frg_map_bottom_menu_back)?.background =
                FeatureInfo.generateBackgroundWithShadow(
                    bottomView,
                    backgroundColor,
                    borderColor,
                    shadowElevation.toInt())
        }
        // The handler is notified only after the panel reference and the bottom menu are in place.
        viewController.handler?.cmFeatureInfoViewDidLoad()
    }
}
