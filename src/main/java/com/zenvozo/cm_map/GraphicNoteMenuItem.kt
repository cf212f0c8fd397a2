/*
 * Menu entries for the three graphic note kinds: freehand, arrow and text. Each kind maps to its
 * line-menu icon, a MARKED button drawable and its GraphicNote type. CMControlSet lists them in
 * the graphic note menu and the chosen item is broadcast, so the type and button image can be read
 * from the item received.
 */
package com.zenvozo.cm_map

import android.graphics.drawable.Drawable

import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.graphic_notes.GraphicNote

sealed class GraphicNoteMenuItem : LineMenuItem {

    class Freehand : GraphicNoteMenuItem()

    class Arrow : GraphicNoteMenuItem()

    class Text : GraphicNoteMenuItem()

    override val menuImage: MapIconName
        get() = when (this) {
            is Freehand -> MapIconName.img_map_graphic_notes_menu_freehand
            is Arrow -> MapIconName.img_map_graphic_notes_menu_arrow
            is Text -> MapIconName.img_map_graphic_notes_menu_text
        }

    val buttonImage: Drawable
        get() = when (this) {
            is Freehand -> MapIconName.img_map_graphic_notes_menu_freehand.map_button(IconStyle.MARKED)
            is Arrow -> MapIconName.img_map_graphic_notes_menu_arrow.map_button(IconStyle.MARKED)
            is Text -> MapIconName.img_map_graphic_notes_menu_text.map_button(IconStyle.MARKED)
        }

    val type: GraphicNote
        get() = when (this) {
            is Freehand -> GraphicNote.FREEHAND
            is Arrow -> GraphicNote.ARROW
            is Text -> GraphicNote.TEXT
        }
}
