/*
 * Builds one FieldItemModel per visible field, choosing a value list from the layer's coded value
 * domain for that field, else from a unique-value renderer keyed on it, else none.
 */
package com.zenvozo.cm_row

import android.util.Pair

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.InplaceCodedValueDomain
import com.zenvozo.cm_geodatabase.FieldItemModel

import java.io.Serializable
import java.util.Collections

object StoreRowUtils {

    fun getFieldModels(
            storeRow: StoreRow?,
            featureClass: FeatureClass?,
            featureLayer: FeatureLayer?): List<FieldItemModel> {

        // Without a feature class there are no fields, so an empty list is returned.
        featureClass ?: return Collections.emptyList()
        val list = mutableListOf<FieldItemModel>()
        // Output keeps the feature class field order and skips invisible fields.
        featureClass.allFields.forEach { f ->
            if (f.isVisible) {
                val field = getFieldItemModel(storeRow, f, featureLayer)
                list.add(field)
            }
        }
        return list
    }


    fun getFieldItemModel(
            storeRow: StoreRow?,
            field: Field,
            featureLayer: FeatureLayer?): FieldItemModel {
        val fieldModel = StoreField(storeRow, field)
        // With a null layer both the domain and the assigner are null, so the plain branch is
        // taken.
        val cvd: InplaceCodedValueDomain? = featureLayer?.getInplaceCodedValueDomain(field)
        val renderer = featureLayer?.getRenderer(ShapeRenderer::class.java)
        val symbolAssigner = renderer?.symbolAssigner
        return when {
            cvd != null -> {
                GpkgModel(fieldModel, cvd)
            }
            symbolAssigner is UniqueValueSymbolAssigner -> {
                // better to check whether assigner is using the field or not
                val name = symbolAssigner.getFieldName(0)
                val validData = name == field.name
                if (validData) {
                    val size = symbolAssigner.entryCount
                    val list = mutableListOf<Pair<String, Serializable>>()
                    for (i in 0 until size) {
                        val label = symbolAssigner.getEntryName(i)
                        val symbol = symbolAssigner.getEntryValue(i)
                        // Entries without a value are dropped; three entries with one null value
                        // yield two pairs.
                        if (symbol != null) {
                            // The cast throws ClassCastException if an entry value is not
                            // Serializable.
                            list.add(Pair(label, symbol as Serializable))
                        }
                    }
                    GpkgModel(fieldModel, list)
                } else {
                    // The typed null selects the constructor overload taking a domain, since a
                    // bare null would be ambiguous.
                    GpkgModel(fieldModel, null as InplaceCodedValueDomain?)
                }
            }
            else -> {
                GpkgModel(fieldModel, null as InplaceCodedValueDomain?)
            }
        }

    }

}
