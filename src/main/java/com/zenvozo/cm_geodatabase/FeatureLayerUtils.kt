package com.zenvozo.cm_geodatabase

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field

private val FeatureLayer.uniqueValueAssigner: UniqueValueSymbolAssigner?
    get() = getRenderer(ShapeRenderer::class.java)?.symbolAssigner as? UniqueValueSymbolAssigner

/** The field whose values pick the symbol (category) of a feature, when the layer draws by unique values. */
fun FeatureLayer.getCategoryField(): Field? {
    val fieldName = uniqueValueAssigner?.getFieldName() ?: return null
    return featureClass?.getField(fieldName)
}

/**
 * The symbol of a feature by unique values: the value of the category field is taken from the
 * models, or from the stored feature when no model holds that field.
 */
fun getSymbol(symbolAssigner: UniqueValueSymbolAssigner, featureClass: FeatureClass,
              fieldItemModels: List<FieldItemModel>, oid: Long?): Symbol? {
    val fieldName = symbolAssigner.getFieldName() ?: return symbolAssigner.defaultEntrySymbol
    val model = fieldItemModels.firstOrNull { it.name == fieldName }
    val value = when {
        model != null -> model.value
        oid != null -> featureClass.getRow(oid)?.getValue(fieldName)
        else -> null
    }
    return symbolAssigner.getSymbolByValue(value)
}

/** The name of the coded value the field holds, from the subtype's domain or the layer's; null without one. */
fun getDomainName(featureLayer: FeatureLayer, value: Any?, field: Field, subtypeCode: Int?): String? {
    value ?: return null
    val domain = subtypeCode?.let { featureLayer.featureClass?.getSubtypeDomain(it, field.name) }
        ?: featureLayer.getInplaceCodedValueDomain(field) ?: return null
    for (i in 0 until domain.codeCount) {
        if (domain.getCodeValue(i)?.toString() == value.toString()) return domain.getCodeName(i)
    }
    return null
}

/** The unique-value category of the layer that holds the value of the field; all parts null without one. */
fun getUniqueValueEntry(featureLayer: FeatureLayer, value: Any?, field: Field): UniqueValuesEntry {
    val assigner = featureLayer.uniqueValueAssigner
    if (assigner == null || assigner.getFieldName() != field.name) return UniqueValuesEntry(null, value, null)
    val index = assigner.findEntry(value)
    if (index < 0) return UniqueValuesEntry(null, value, null)
    return UniqueValuesEntry(assigner.getEntrySymbol(index), value, assigner.getEntryName(index))
}
