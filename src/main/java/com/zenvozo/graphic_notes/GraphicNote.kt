/*
 * Defines three kinds of graphic note (freehand, arrow and text) and maps each to a drawing size,
 * a dataset name, a geometry type and a legend icon. The companion holds the storage file name, a
 * reference scale and the palette from SymbolColors, whose first color starts every new State.
 * Builder joins a presenter to a weakly held view and a new interactor, then returns the presenter
 * as the handler. Feature removes one stored row by opening its GeoPackage file and dataset, and
 * disposes whatever it opened.
 */
package com.zenvozo.graphic_notes

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.action.Actions
import com.zenvozo.carrymap.sdk.IDisposable
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.Table
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.map.renderer.ArrowRendererStyle
import com.zenvozo.cm_icons.ColorAction
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_icons.SymbolColors
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference

enum class GraphicNote {
    FREEHAND,
    ARROW,
    TEXT;

    companion object {
        const val FileName = ".graphic_notes.gpkg"
        val referenceScale = 1_000_000.0
        /**
         * The palette is fetched again on every read. startColor takes index 0, so an empty
         * palette makes it throw.
         */
        val colors: IntArray
            get() = SymbolColors.getColors()
        val startColor: Int
            get() = colors[0]

        /**
         * Builds a fresh Actions list on each access, with one ColorAction per palette color in
         * palette order.
         */
        val colorActions: Actions
            get() {
                return Actions().apply {
                    for (color in colors)
                        add(ColorAction(color))
                }
            }
    }
    class Builder {
        fun createViewHandler(view: IGraphicNoteView): IGraphicNoteViewHandler {
            val presenter = GraphicNotePresenter()
            val interactor = GraphicNoteInteractor()
            presenter.apply {
                // The presenter holds the view only weakly, so it does not keep the view
                // reachable.
                setView(WeakReference(view))
                setInteractor(interactor)
            }
            return presenter
        }
    }

    /**
     * Serializable state of the note being drawn. arrowStyle is rebuilt on each read from the
     * current color and type. For ARROW it gets size 1.5 and a 0.5 mm white outline.
     */
    class State : Serializable {
        var type = FREEHAND
        var color = GraphicNote.startColor
        var isPresented = false
        val arrowStyle: ArrowRendererStyle
            get() {
                val style = ArrowRendererStyle(color, type.drawSize)
                style.outlineColor = Color.WHITE
                style.outlineWidthInMM = 0.5
                return style
            }

    }

    val drawSize: Double
        get() {
            return when (this) {
                FREEHAND -> 1.0
                ARROW -> 1.5
                // Only TEXT returns a pixel dimension from resources; the other kinds return fixed
                // numbers.
                TEXT -> ADE.getDimensionPixelSize(R.dimen.graphic_note_font_size).toDouble()
            }
        }

    val datasetName: String
        get() {
            return when (this) {
                FREEHAND -> "freehand"
                ARROW -> "arrow"
                TEXT -> "text"
            }
        }

    val geometryType: Geometry.Type
        get() {
            return when (this) {
                FREEHAND -> Geometry.Type.POLYLINE
                ARROW -> Geometry.Type.POLYGON
                TEXT -> Geometry.Type.POLYGON
            }
        }

    /**
     * Draws the kind's legend icon tinted with the given color on a transparent background, then
     * converts the drawable to a Bitmap.
     */
    fun symbolImage(color: Int): Bitmap {
        //icon with no background
        val iconStyle = IconStyle.CUSTOM(color, Color.TRANSPARENT)
        val drawable: Drawable = when (this) {
            FREEHAND -> {
                SimpleIconName.img_legend_graphic_note_symbol_freehand.cell(iconStyle)
            }
            ARROW -> {
                SimpleIconName.img_legend_graphic_note_symbol_arrow.cell(iconStyle)
            }
            TEXT -> {
                SimpleIconName.img_legend_graphic_note_symbol_text.cell(iconStyle)
            }
        }
        return drawable.toBitmap()
    }

    data class Feature(
        val oid: Long,
        val file: File,
        val datasetName: String,
        val extent: Envelope
    ) {
        fun delete() {
            val disposables = mutableListOf<IDisposable>()
            try {
                // Each opened object is added to disposables as soon as it exists, so finally
                // disposes it even if a later step throws. Exceptions are only printed, so the
                // caller cannot tell whether the row was removed. A dataset that is not a Table
                // deletes nothing.
                GPKGWorkspace(file, false, false, false).run {
                    disposables.add(this)
                    //loads the dataset names before the dataset is opened
                    getDataSetNames()
                    openDataSet(datasetName).run {
                        disposables.add(this)
                        (this as? Table)?.delete(oid)
                    }
                }
            }  catch (e: Exception) {
                e.printStackTrace()
            } finally {
                for (disposable in disposables)
                    disposable.dispose()
            }
        }
    }
    class Fields {
        companion object {
            /**
             * The column name comes from a string resource, so it follows whatever that resource
             * resolves to.
             */
            val creation_date: Field = Field(
                ADE.getString(R.string.creation_date),
                Field.Type.DATE
            )
            val symbol: Field = Field(
                "symbol",
                Field.Type.BLOB
            )
        }
    }
}
