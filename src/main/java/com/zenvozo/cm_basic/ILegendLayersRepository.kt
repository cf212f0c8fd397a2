/*
 * Supplies the legend's layer list as LegendLayerImpl entries.
 */
package com.zenvozo.cm_basic

interface ILegendLayersRepository {
    val legendLayers: List<LegendLayerImpl>
}
