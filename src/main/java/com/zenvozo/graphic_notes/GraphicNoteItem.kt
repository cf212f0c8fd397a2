/*
 * Explorer item that puts the graphic notes file on the map as a single legend layer. Builder
 * accepts sources whose type equals GraphicNoteLayer.TYPE_ID and builds an item only from a
 * GraphicNoteSource. createLayers wraps one GraphicNoteLayer for the source file in a
 * LegendLayerImpl with a localized title and an empty description.
 */
package com.zenvozo.graphic_notes

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.cm_basic.LegendLayerImpl

class GraphicNoteItem: ItemImpl, LayerItem {

    class Builder : ItemBuilder {
        override fun isSuitable(source: Source?): Boolean {
            return GraphicNoteLayer.TYPE_ID == source?.type
        }

        override fun build(source: Source?): Item? {
            if (!isSuitable(source)) return null
            // A matching type id is not enough: a source of another class with that type still
            // yields null.
            val gnSource = if (source is GraphicNoteSource) source else null
            return if (gnSource != null) GraphicNoteItem(gnSource) else null
        }
    }

    override val name: CharSequence get() = ADE.getString(R.string.graphic_notes_layer_name)

    /**
     * Both constructors take a GraphicNoteSource, so this cast holds for items built here.
     */
    override val source: GraphicNoteSource get() = super.source as GraphicNoteSource

    constructor(source: GraphicNoteSource) : super(source)

    constructor(projectDir: String) : this(GraphicNoteSource(projectDir))

    override fun loadPreview(width: Int, height: Int): Preview? {
        // Graphic notes have no preview image.
        return null
    }

    override fun createLayers(): List<LegendLayerImpl> {
        val layer = GraphicNoteLayer(source.file)
        val title = ADE.getString(R.string.graphic_notes_layer_name)
        layer.titleObservable.accept(title, true)
        layer.descriptionObservable.accept("", true)
        return listOf(LegendLayerImpl(source, layer, title, null))
    }
}
