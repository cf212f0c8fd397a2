/*
 * Builds the height field for a point and formats Z in the user's minor length unit for editing.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_geometry_info.GeometryParams
import com.zenvozo.cm_settings.ISettingsManager

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * The value is z converted for editing. The shown text is param1 plus units when param1 is
 * non-empty and the point has Z; otherwise it is a grey "000.000" placeholder. The field is
 * editable only when Z exists, and no feature layer is passed.
 */
val GeometryParams.PointGeometryParams.fieldContent
    get() = FieldContent(GeometryParams.FIELD_Z, z?.toEditingZ(), param1.takeIf {
        it.isNotEmpty() && this.hasZ
    }?.let { "$it ${units}" } ?: AndroidUtils.getColoredString("000.000 ${units}", ADE.getColor(R.color.callout_text_grey_color)),
            null,
            mode = if (hasZ) IFieldContentsSource.Mode.EDIT else IFieldContentsSource.Mode.VIEW
    )

fun Double.toEditingZ(): String? =
        (CMBasic.settings as? ISettingsManager)?.getUnitsData(false)?.let {
            val units = it.length.minor.units as UnitConverter.LinearUnits
            // Z is taken as meters and converted to the minor length unit from settings.
            val value = UnitConverter.convertUnits(this, UnitConverter.LinearUnits.METERS, units)
            // The separator is always '.', whatever the locale. With 0 to 3 fraction digits, 1.5
            // gives "1.5", 2.0 gives "2" and 1.23456 gives "1.235".
            DecimalFormat("0.00", DecimalFormatSymbols.getInstance().apply {
                decimalSeparator = '.' //forcing
            }).apply {
                minimumFractionDigits = 0
                maximumFractionDigits = 3
            }.format(value)
        }
