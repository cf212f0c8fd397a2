/*
 * Shows a map marker's description text inside a framed callout with a close control, styled from
 * an InfoCallout attribute set. onViewCreated binds the child views, and onLoadStyle then sets the
 * frame, padding, close-control margins and text width from those attributes. onCalloutCreated
 * wires the clicks and fills the text from the arguments bundle. The frame shape follows the
 * callout manager's pin type, and the stroke width chosen in onLoadStyle also sets the horizontal
 * offset reported to the manager. The close icon drawable is held in the companion, so one
 * assignment reaches every instance that binds or styles its views afterwards.
 */
package com.zenvozo.cm_location_info.view

import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.zenvozo.carrymap.sdk.map.manager.callout.Callout
import com.zenvozo.carrymap.sdk.map.manager.callout.CalloutManager
import com.zenvozo.carrymap.sdk.util.SDKAttrs
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.cm_location_info.R
import com.zenvozo.carrymap.sdk.R as SdkR

/**
 * 마커 상세정보의 콜 아웃 정보를 제공해주는 뷰
 */
open class GeometryInfoCallout : Callout() {

    // 마커 콜아웃 속성 종류
    enum class StyleType {
        BALLOON,
        SIDE
    }

    companion object {
        /**
         * Full class name that prefixes the description key below; a bundle without that key hides
         * the description in loadData.
         */
        private val TAG = GeometryInfoCallout::class.java.name      // 전체 클래스 명

        // 번들 데이터로 전달받은 세부사항을 처리할 때 사용할 키
        @JvmField
        val KEY_BUNDLE_DESCRIPTION = "$TAG.key_bundle_description"

        // 사용자 지정 닫기 버튼 아이콘
        internal var closeIconDrawable : Drawable? = null
    }

    /**
     * View references stay null until findViews runs; later code reaches them through safe calls
     * or null checks, so work done before binding skips its view updates.
     */
    private var mainLayout: RelativeLayout? = null
    private var contentRelativeLayout: RelativeLayout? = null
    private var descriptionTextView: TextView? = null
    private var closeImageButton : ImageView? = null
    /**
     * closeView is what receives the close click in setListeners; closeImageButton only shows the
     * icon.
     */
    private var closeView : ImageView? = null
    private var outsideListener: GeometryInfoCalloutListener? = null
    /**
     * Half the stroke width in pixels, returned by getOffsetX; integer division turns a 3 px
     * stroke into 1.
     */
    private var offsetX = 0

    /**
     * Read at click time, so a listener set after setListeners still gets the close notification.
     */
    fun setOutsideListener(listener: GeometryInfoCalloutListener){
        outsideListener = listener
    }
    val styleType : StyleType
        get() {
            // Evaluated on every read, so each check in onLoadStyle sees the manager's current pin
            // type; a null pin type is treated like GEO.
            val pinType = calloutManager.pinType
            return when(pinType){
                // 마커 다이얼로그 팝업 처리에 대한 부분
                CalloutManager.PinType.GEO,null ->  StyleType.BALLOON
                CalloutManager.PinType.SCREEN -> StyleType.SIDE
            }
        }

    // 세부 설명 정보를 리턴
    val description : CharSequence?
        get() = descriptionTextView?.text

    // 세부사항을 나타내는 뷰 초기화
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        // Inflated with a null root, so the container is not used and the layout root gets no
        // parent layout params here.
        val view : View = inflater.inflate(R.layout.callout_geometry_info,null)
        return view
    }

    // 뷰의 id 찾아오기
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds the child views that onLoadStyle, setListeners and loadData work on; until then
        // those methods leave the views untouched.
        findViews()
    }

    // 스타일 속성 불러오기
    override fun onLoadStyle(resId: Int) {
        super.onLoadStyle(resId)
        val array = context.obtainStyledAttributes(resId, SdkR.styleable.InfoCallout)

        try {
            // Width of the whole device display rather than the container; it is used only to cap
            // the text width in calculateMaxWidth.
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val maxWidth = array.getDimensionPixelSize(
                SdkR.styleable.InfoCallout_android_maxWidth,
                resources.getDimensionPixelSize(R.dimen.callout_info_maximum_width)
            )
            val minWidth = array.getDimensionPixelSize(
                SdkR.styleable.InfoCallout_android_minWidth,
                resources.getDimensionPixelSize(SdkR.dimen.callout_info_min_w)
            )
            val arrowHeight = array.getDimensionPixelSize(
                SdkR.styleable.InfoCallout_arrowHeight,
                resources.getDimensionPixelSize(R.dimen.callout_info_bg_arrow_height)
            )

            // 결과가 0 또는 2이면 배경 드로어블을 직접 만들어 설정한다.
            val backgroundSetType = SDKAttrs.setBackground(array, SdkR.styleable.InfoCallout_android_background, contentRelativeLayout)
            // Stays 0 when the background came straight from the attribute, so the padding and
            // margins then ignore any stroke and offsetX keeps its earlier value. With a drawn
            // balloon background, arrowHeight 20 and strokeWidth 2, the padding is 2 on the sides
            // and bottom and 22 on top.
            var strokeWidth = 0

            when (backgroundSetType) {
                0, 2 -> {
                    val arrowWidth = array.getDimensionPixelSize(
                        SdkR.styleable.InfoCallout_arrowWidth,
                        resources.getDimensionPixelSize(R.dimen.callout_info_bg_arrow_width)
                    )
                    val backgroundColor = array.getColor(
                        SdkR.styleable.InfoCallout_android_background,
                        resources.getColor(R.color.color_white, null)
                    )
                    val strokeColor = array.getColor(
                        SdkR.styleable.InfoCallout_strokeColor,
                        resources.getColor(R.color.color_shadow_grey, null)
                    )
                    strokeWidth = array.getDimensionPixelSize(
                        SdkR.styleable.InfoCallout_strokeWidth,
                        resources.getDimensionPixelSize(SdkR.dimen.callout_info_bg_stroke_w)
                    )
                    offsetX = strokeWidth / 2
                    val cornerDiameter =
                        resources.getDimensionPixelSize(SdkR.dimen.callout_info_bg_corner_d)

                    when (styleType) {
                        // The fixed 30f fills the closeButtonWidth slot and does not come from the
                        // close icon's size.
                        StyleType.BALLOON -> setBackgroundBalloon(
                            arrowWidth.toFloat(),
                            arrowHeight.toFloat(),
                            30f,
                            backgroundColor,
                            strokeColor,
                            strokeWidth.toFloat(),
                            cornerDiameter.toFloat()
                        )

                        StyleType.SIDE -> setBackgroundSideRectangle(
                            backgroundColor,
                            strokeColor,
                            strokeWidth.toFloat(),
                            cornerDiameter.toFloat()
                        )
                    }
                }
            }

            // 겉에 나오는 틀
            contentRelativeLayout?.setPadding(
                strokeWidth,
                (if (styleType == StyleType.BALLOON) arrowHeight else 0) + strokeWidth,
                strokeWidth,
                strokeWidth
            )
            val descriptionTextAppearanceResId =
                array.getResourceId(SdkR.styleable.InfoCallout_descriptionTextAppearance, -1)
            // When SDKAttrs.setTextAppearance reports false, the text gets the fallback pixel
            // size, the normal style and black colour instead.
            if (!SDKAttrs.setTextAppearance(descriptionTextAppearanceResId, descriptionTextView)) {
                descriptionTextView?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(SdkR.dimen.font_size_normal).toFloat()
                )
                descriptionTextView?.setTypeface(descriptionTextView?.getTypeface(), Typeface.NORMAL)
                descriptionTextView?.setTextColor(resources.getColor(R.color.text_black, null))
            }
            descriptionTextView?.minWidth = minWidth
            // The shared icon is applied again here, so an icon assigned after findViews still
            // appears.
            closeIconDrawable?.let {
                closeImageButton?.setImageDrawable(it)
            }

            // 닫기 아이콘과 닫기 뷰의 크기
            val closeIconIntrinsicWidth = closeIconDrawable?.minimumWidth ?: 0
            // This value is read from a dimension resource rather than from the drawable; the
            // width above is 0 when no shared icon is set.
            val closeIconIntrinsicHeight = resources.getDimensionPixelSize(R.dimen.callout_info_close_view_width)

            // 닫기 버튼 뷰 위치 지정
            var layoutParamsClose = closeImageButton?.getLayoutParams()
            // These params objects are edited in place below and then passed back through
            // setLayoutParams, so the new margins take effect.
            var layoutParamsCloseView = closeView?.getLayoutParams()
            var layoutParamsContent = contentRelativeLayout?.getLayoutParams()

            when (styleType) {
                // Example: arrowHeight 20, strokeWidth 2, icon width 24 and close view size 30
                // give a button topMargin of 20 - 2 - 12 = 6 and a close view topMargin of 20 - 4
                // - 15 = 1.
                StyleType.BALLOON -> {
                    (layoutParamsClose as? ViewGroup.MarginLayoutParams)?.topMargin = arrowHeight - strokeWidth - closeIconIntrinsicWidth / 2
                    (layoutParamsCloseView as? ViewGroup.MarginLayoutParams)?.topMargin = arrowHeight - strokeWidth * 2 - closeIconIntrinsicHeight / 2
                    (layoutParamsContent as? ViewGroup.MarginLayoutParams)?.topMargin = 0
                }

                // With the same numbers, the button gets -14 and the close view -17, and the
                // content is pushed down by 15.
                StyleType.SIDE -> {
                    (layoutParamsClose as? ViewGroup.MarginLayoutParams)?.topMargin = -closeIconIntrinsicWidth / 2 - strokeWidth
                    (layoutParamsCloseView as? ViewGroup.MarginLayoutParams)?.topMargin = -closeIconIntrinsicHeight / 2 - strokeWidth
                    (layoutParamsContent as? ViewGroup.MarginLayoutParams)?.topMargin = closeIconIntrinsicHeight / 2
                }
            }

            (layoutParamsClose as? ViewGroup.MarginLayoutParams)?.marginEnd = -closeIconIntrinsicWidth/ 2
            // Reassigning the edited params also applies the negative marginEnd of half the icon
            // width that was set just above.
            closeImageButton?.setLayoutParams(layoutParamsClose)
            closeView?.setLayoutParams(layoutParamsCloseView)
            contentRelativeLayout?.setLayoutParams(layoutParamsContent)


            // 최대 너비 계산
            val intrinsicWidth = closeImageButton?.getDrawable()?.getIntrinsicWidth() ?: 0
            // This uses the button's current drawable width, which may differ from the
            // minimumWidth used for the margins. It must follow setPadding, because
            // calculateMaxWidth subtracts that padding.
            val calculatedMaxWidth = calculateMaxWidth(maxWidth, screenWidth, intrinsicWidth)
            // setListeners attaches the close handler only while this button is VISIBLE.
            this!!.closeImageButton?.setVisibility(View.VISIBLE)
            descriptionTextView?.setMaxWidth(calculatedMaxWidth)
        } finally {
            // Recycled in finally, so the TypedArray is released even when reading an attribute
            // throws; it must not be read after this.
            array.recycle()
        }
    }

    private fun setBackgroundBalloon(
        arrowWidth: Float, arrowHeight: Float, closeButtonWidth: Float,
        backgroundColor: Int, strokeColor: Int, strokeWidth: Float,
        cornerDiameter: Float
    ) {
        SDKUtils.setBackground(
            contentRelativeLayout, BalloonDrawable(
                arrowWidth, arrowHeight,
                closeButtonWidth, backgroundColor,
                strokeColor,
                230, strokeWidth, cornerDiameter
            )
        )
    }

    private fun setBackgroundSideRectangle(
        backgroundColor: Int, strokeColor: Int, strokeWidth: Float,
        cornerDiameter: Float
    ) {
        // 230 is the alpha, out of 255, for both the fill and the stroke paint.
        SDKUtils.setBackground(
            contentRelativeLayout, RectangleSideDrawable(
                backgroundColor,
                strokeColor,
                230, strokeWidth, cornerDiameter
            )
        )
    }

    /**
     * After the super call, clicks are wired first and then the description is filled from the
     * arguments.
     */
    override fun onCalloutCreated(calloutManager: CalloutManager, savedInstanceState: Bundle?) {
        super.onCalloutCreated(calloutManager, savedInstanceState)
        setListeners()
        loadData()
    }

    private fun findViews() {
        mainLayout = findViewById<View>(R.id.callout_info_main) as RelativeLayout
        contentRelativeLayout = findViewById<View>(R.id.callout_info_rel_content) as RelativeLayout
        descriptionTextView = findViewById<View>(R.id.callout_info_txt_description) as TextView
        closeImageButton = findViewById<View>(R.id.callout_info_btn_close) as ImageView
        closeIconDrawable?.let {
            if (null != closeImageButton) {
                closeImageButton!!.setImageDrawable(it)
            }
        }
        closeView = findViewById<View>(R.id.callout_info_view_close) as ImageView
    }

    private fun setListeners() {
        // The content is made non-clickable and non-focusable, so it does not take taps or focus
        // for itself.
        if (null != contentRelativeLayout) {
            contentRelativeLayout!!.isClickable = false
        }
        if (null != contentRelativeLayout) {
            contentRelativeLayout!!.isFocusable = false
        }
        if (null != contentRelativeLayout) {
            contentRelativeLayout!!.isFocusableInTouchMode = false
        }
        if (null != mainLayout) {
            // An empty click handler makes the main layout clickable, so taps on the callout body
            // are consumed there and do nothing.
            mainLayout!!.setOnClickListener { }
        }
        // The handler is attached only when the button exists and is VISIBLE at this moment, and
        // it goes on closeView. It hides the callout before notifying the listener.
        if (null != closeImageButton && closeImageButton!!.visibility == View.VISIBLE && closeView != null) {
            closeView!!.setOnClickListener {
                calloutManager.hideCallout()
                outsideListener?.onCloseCallout()
            }
        }
    }

    // 데이터를 전달받아서 화면에 표시할 부분에 대해서는 해당 작업 수행
    fun loadData() {
        // Missing arguments are treated as an empty bundle, so the text becomes an empty string
        // and the view is hidden.
        var bundle = arguments
        if (bundle == null) bundle = Bundle()

        if (null != descriptionTextView) {

            // 전달 받은 아규먼트 데이터에서 값 불러와서 텍스트뷰에 띄우기
            this!!.descriptionTextView!!.text = bundle.getString(KEY_BUNDLE_DESCRIPTION, "")
        }

        // Visibility follows whether the key is present, not its content: a key mapped to null or
        // to an empty string still shows the view with empty text.
        if (bundle.containsKey(KEY_BUNDLE_DESCRIPTION)) {
            if (null != descriptionTextView) {
                descriptionTextView!!.visibility = View.VISIBLE
            }
        } else {
            if (null != descriptionTextView) {
                descriptionTextView!!.visibility = View.GONE
            }
        }
    }

    fun loadStyle() {
        // Runs the style pass again with a resource id of 0; each value read there has a resource
        // fallback for attributes the array lacks.
        onLoadStyle(0)
    }

    /**
     * Caps the width only when the styled maximum reaches the display width. Example: screen 1080,
     * maxWidth 1200, button 48 and padding of 2 and 2 give 1080 - 24 - 4 = 1052, while a maxWidth
     * of 600 is returned unchanged.
     */
    private fun calculateMaxWidth(maxWidth: Int, screenWidth: Int, closeButtonWidth: Int): Int {
        var maxWidth = maxWidth
        if (maxWidth >= screenWidth) {
            maxWidth =
                screenWidth - closeButtonWidth / 2 - (contentRelativeLayout?.getPaddingLeft()
                    ?: 0) - (contentRelativeLayout?.getPaddingRight() ?: 0)
        }
        return maxWidth
    }

    override fun getOffsetX(): Int {
        // This stays 0 until onLoadStyle draws its own background and sets it to half the stroke
        // width.
        return offsetX
    }

    /**
     * Told after a click on the close view has already hidden the callout.
     */
    interface GeometryInfoCalloutListener {
        fun onCloseCallout()
    }
}
