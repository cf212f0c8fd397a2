package com.zenvozo.de_assembly

import android.view.View
import com.zenvozo.carrymap.map_measure.MapMeasureBuilder
import com.zenvozo.carrymap.map_measure.MapMeasureContract
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.elitemapsdk.ConstrainedControl
import com.zenvozo.elitemapsdk.UISize
import com.zenvozo.elitemapsdk.XConstraint
import com.zenvozo.elitemapsdk.YConstraint

/**
 * The measuring tool as a map control: its view is the tool button, which the subclass builds
 * (with its event listener) from the builder given the source views and data set before setup.
 */
abstract class MeasureControl : ConstrainedControl(XConstraint.XPosition.right, YConstraint.YPosition.top) {

    /** currentMode: the mode the tool opens in (null: the first of metaVisibleModes). */
    class UIData(
        val currentMode: MapMeasureContract.Mode?,
        val metaVisibleModes: List<MapMeasureContract.Mode>,
        val data: MapMeasureContract.UIData
    )

    private var uiSource: MapMeasureContract.UISource? = null
    private var measureView: MapMeasureContract.IView? = null

    /** The tool button's image gives the control its size. */
    var uiData: UIData? = null
        set(value) {
            field = value
            value?.data?.icons?.startMeasure?.let { size = UISize(it.minimumWidth, it.minimumHeight) }
        }

    fun setUiSource(uiSource: MapMeasureContract.UISource) {
        this.uiSource = uiSource
    }

    /** Null until the control is set up. */
    fun getMeasureView(): MapMeasureContract.IView? = measureView

    abstract fun build(builder: MapMeasureBuilder): MapMeasureBuilder.Result

    override fun prepare(parent: MapView): View {
        // Both are set before the control set is set up.
        val uiData = uiData!!
        val result = build(MapMeasureBuilder(parent, uiSource!!, uiData.data, uiData.metaVisibleModes, uiData.currentMode))
        measureView = result.view
        return result.button
    }
}
