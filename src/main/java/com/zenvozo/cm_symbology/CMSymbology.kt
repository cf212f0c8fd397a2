/*
 * Builds unique-value categories for one field of a GeoPackage layer and applies them to the
 * layer. setupCategories runs on a background thread. It makes sure the layer has a ShapeRenderer,
 * builds the assigner, saves the layer, and then posts the result to the main thread. Categories
 * come from the field's distinct non-null values, each with a random colour. When the field holds
 * no values, fixed sample values with preset colours are used instead. The extension at the bottom
 * adds one category together with its raw value.
 */
package com.zenvozo.cm_symbology

import android.graphics.Color

import androidx.annotation.ColorRes

import com.zenvozo.carrymap.controls.PossibleTuple
import com.zenvozo.carrymap.controls.TupleSource
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.QueryField
import com.zenvozo.carrymap.sdk.geodatabase.Table
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_icons.SymbolManager
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread

import kotlin.random.Random

class CMSymbology {

    /**
     * isTruncatedResult is true when the unique-value list had 100 or more entries and was cut to
     * its first 100.
     */
    data class BuildResult(val symbolAssigner: UniqueValueSymbolAssigner,
                           val isTruncatedResult: Boolean = false)

    companion object {
        const val REQUEST_CODE_GPKG_LAYER_PROPERTY = 3

        @ColorRes
        private val DEFAULT_CATEGORY_COLOR_RES_ID = R.color.gpkg_symbol_default_color

        /**
         * Used by position for the sample categories, so at most five of them get a colour.
         */
        @ColorRes
        private val CATEGORIES_COLOR_RES_ID = intArrayOf(
            R.color.gpkg_symbol_first_color,
            R.color.gpkg_symbol_second_color,
            R.color.gpkg_symbol_third_color,
            R.color.gpkg_symbol_fourth_color,
            R.color.gpkg_symbol_fifth_color
        )

        const val DEFAULT_CATEGORY_NAME = "Default category"
        /**
         * Returns silently, without calling completion, when the layer, its feature layer, or the
         * geometry type is missing. An existing ShapeRenderer is reused and has its assigner
         * replaced.
         */
        @JvmStatic
        fun setupCategories(
            gpkgLayer: GPKGMapLayer?, field: Field,
            completion: ((BuildResult) -> Unit)?
        ) {
            val featureLayer = gpkgLayer?.featureLayer ?: return
            val geometryType = featureLayer.featureClass?.geometryType ?: return

            BackgroundThread.getInstance().post {
                var shapeRender = featureLayer.getRenderer(ShapeRenderer::class.java)
                if (shapeRender == null) {
                    shapeRender = ShapeRenderer()
                    featureLayer.addRenderer(shapeRender)
                }
                val result = buildUniqueValueSymbolAssigner(field, gpkgLayer, geometryType)
                shapeRender.symbolAssigner = result.symbolAssigner
                // The layer is saved before completion is posted, so the callback sees the
                // persisted renderer.
                LayerSerializer.save(featureLayer)
                // Completion always runs on the main thread, even though the work is done in the
                // background.
                MainThread.getInstance().post {
                    completion?.invoke(result)
                }
            }
        }

        /**
         * The default entry is set first and always uses the default colour, whatever path
         * follows.
         */
        private fun buildUniqueValueSymbolAssigner(
            field: Field, gpkgMapLayer: GPKGMapLayer, geometryType: Geometry.Type
        ): BuildResult {
            val symbolManager = SymbolManager()
            val symbolAssigner = UniqueValueSymbolAssigner()
            symbolAssigner.fieldName = field.name

            symbolAssigner.defaultEntryName = DEFAULT_CATEGORY_NAME
            symbolAssigner.defaultEntrySymbol = symbolManager.getSymbol(
                geometryType, symbolManager.getColor(DEFAULT_CATEGORY_COLOR_RES_ID))

            val uniqueValues = getUniqueValuesByField(field, gpkgMapLayer).toList()
            // When the field has no values, sample categories are used, and the result is never
            // marked truncated.
            if (uniqueValues.isEmpty()) {
                // run with default values case
                return BuildResult(uniqueValueSymbolAssigner(symbolManager, symbolAssigner, field, geometryType))
            }
            var isTruncatedValue = false
            // The set has no defined order, so which 100 values are kept when cutting follows the
            // set's iteration order.
            val valuesList = if (uniqueValues.size < 100) {
                uniqueValues
            } else {
                isTruncatedValue = true
                uniqueValues.subList(0, 100)
            }
            val layer = gpkgMapLayer.featureLayer
            // Tuples supply readable names for raw values. For the UNIQUE_VALUES and SUBTYPE_CHILD
            // sources the list is emptied, so the raw values become the titles.
            var possibleResult = PossibleTuple.getTuples(field, null, layer, false)
            if (possibleResult?.source == TupleSource.UNIQUE_VALUES ||
                possibleResult?.source == TupleSource.SUBTYPE_CHILD) {
                possibleResult = possibleResult.copy(tupleList = emptyList())
            }
            for (value in valuesList) {
                // Matching compares string forms, so an integer 3 matches a tuple whose value
                // prints as "3".
                val title = possibleResult?.tupleList?.
                find { value.toString() == it.value.toString() }?.name
                val resultTitle = if(title.isNullOrEmpty()) value.toString() else title
                val symbol = symbolManager.getSymbol(geometryType, getRandomColor())
                // Values whose symbol cannot be created get no entry and fall under the default
                // category.
                if (symbol != null) {
                    symbolAssigner.addEntry(value, resultTitle, symbol)
                }
            }
            return  BuildResult(symbolAssigner, isTruncatedValue)
        }

        /**
         * Adds min(sample count, 5) entries: integer types give 1 to 5, strings give five colour
         * names, and booleans give two entries titled "Yes" and "No". Other types add nothing, so
         * only the default entry remains. A null field type throws at the !! below.
         */
        private fun uniqueValueSymbolAssigner(
            symbolManager: SymbolManager, symbolAssigner: UniqueValueSymbolAssigner,
            field: Field, geometryType: Geometry.Type
        ): UniqueValueSymbolAssigner {
            // When GPKG layer attributes empty, we show default categories values.
            val fieldType = field.type
            val values = getCorrespondingValues(fieldType !!)
            val valuesCount = Math.min(values.size, CATEGORIES_COLOR_RES_ID.size)

            for (index in 0 until valuesCount) {
                val symbol = symbolManager.getSymbol(
                    geometryType,
                    symbolManager.getColor(CATEGORIES_COLOR_RES_ID[index])
                )
                if (symbol != null) {
                    val value = values[index]
                    val category = if (fieldType == Field.Type.BOOLEAN) {
                        if (value == true) "Yes" else "No"
                    } else {
                        value.toString()
                    }
                    symbolAssigner.addEntry(values[index], category, symbol)
                }
            }
            return symbolAssigner
        }

        /**
         * Collects the distinct non-null values of the field by opening the layer's file as a
         * workspace. If the unique-value query returns null, the result is an empty set.
         */
        private fun getUniqueValuesByField(field: Field, gpkgMapLayer: GPKGMapLayer): Set<Any> {
            val workspace = GPKGWorkspace(gpkgMapLayer.file, true, false, false)
            val dataset = workspace.openDataSet(gpkgMapLayer.dataSetName)
            val featureClass = dataset as? FeatureClass
            val result = hashSetOf<Any>()
            val cursor = QueryField.parseUniqueValues(featureClass as Table, field.name)
            ?: return emptySet()
            for (row in cursor) {
                val value = row?.getValue(field) ?: continue
                result.add(value)
            }
            // The cursor is disposed only after the loop has read every row.
            cursor.dispose()
            return result
        }

        private fun getCorrespondingValues(fieldType: Field.Type): List<Any> {
            return when (fieldType) {
                Field.Type.SMALL_INTEGER,
                Field.Type.INTEGER,
                Field.Type.BIG_INTEGER -> listOf(1, 2, 3, 4, 5)
                Field.Type.STRING -> listOf("Red", "Green", "Yellow", "Black", "Orange")
                Field.Type.BOOLEAN -> listOf(true, false)
                else -> emptyList()
            }
        }

        /**
         * Always fully opaque, with each channel from 0 to 255, so two categories can end up with
         * the same or similar colours.
         */
        private fun getRandomColor() = Color.argb(
            0xFF,
            Random.nextInt(256), Random.nextInt(256), Random.nextInt(256)
        )
    }
}

/**
 * Pairs one category name and symbol with one raw field value. Both builders above add every
 * category this way.
 */
fun UniqueValueSymbolAssigner.addEntry(value: Any, name: String, symbol: Symbol) {
    addEntry(name, symbol)
    addEntryValue(0, 0, value)
}
