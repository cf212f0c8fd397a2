package com.zenvozo.carrymap.controls

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.InplaceCodedValueDomain
import java.io.Serializable

/**
 * A value a field may take, with its code and the name shown for it.
 */
class PossibleTuple(val value: Serializable, val code: String, val name: String) : Serializable {

    /** The values of a field and where they come from. */
    data class Result(val source: TupleSource, val tupleList: List<PossibleTuple>)

    companion object {
        private const val serialVersionUID = 1L

        /**
         * The values a field of the layer may take: the subtypes for the subtype field, the coded
         * values of the field's domain in the subtype, of its own domain, or else the values the
         * layer's unique-value symbology names. Without a subtype code and with exactSubtype off,
         * the domains the field has in all subtypes are merged. Null when the field has no set
         * of values.
         */
        @JvmStatic
        @JvmOverloads
        fun getTuples(field: Field, subtypeCode: Int?, featureLayer: FeatureLayer?, exactSubtype: Boolean = true): Result? {
            val layer = featureLayer ?: return null
            val featureClass = layer.featureClass
            if (featureClass != null && featureClass.hasSubtype()) {
                if (featureClass.subtypeField == field.name) {
                    val tuples = (0 until featureClass.subtypeCount).mapNotNull { index ->
                        featureClass.getSubtypeCode(index)?.let { code ->
                            PossibleTuple(code, code.toString(), featureClass.getSubtypeName(code) ?: code.toString())
                        }
                    }
                    return Result(TupleSource.SUBTYPE, tuples)
                }
                val codes = if (subtypeCode != null) listOf(subtypeCode)
                else if (!exactSubtype) (0 until featureClass.subtypeCount).mapNotNull { featureClass.getSubtypeCode(it) }
                else emptyList()
                val tuples = codes.mapNotNull { featureClass.getSubtypeDomain(it, field.name) }
                    .flatMap { tuples(it) }
                    .distinctBy { it.code }
                if (tuples.isNotEmpty()) return Result(TupleSource.SUBTYPE_CHILD, tuples)
            }
            layer.getInplaceCodedValueDomain(field)?.let { return Result(TupleSource.DOMAIN, tuples(it)) }
            val assigner = layer.getRenderer(ShapeRenderer::class.java)?.symbolAssigner as? UniqueValueSymbolAssigner
            if (assigner != null && assigner.getFieldName(0) == field.name) {
                val tuples = (0 until assigner.entryCount).mapNotNull { index ->
                    (assigner.getEntryValue(index) as? Serializable)?.let {
                        PossibleTuple(it, it.toString(), assigner.getEntryName(index) ?: it.toString())
                    }
                }
                return Result(TupleSource.UNIQUE_VALUES, tuples)
            }
            return null
        }

        private fun tuples(domain: InplaceCodedValueDomain): List<PossibleTuple> =
            (0 until domain.codeCount).mapNotNull { index ->
                (domain.getCodeValue(index) as? Serializable)?.let {
                    PossibleTuple(it, it.toString(), domain.getCodeName(index) ?: it.toString())
                }
            }
    }
}

/** Where the possible values of a field come from. */
enum class TupleSource {
    /** The subtypes of the layer, for its subtype field. */
    SUBTYPE,

    /** The coded values the field's domain has in a subtype. */
    SUBTYPE_CHILD,

    /** The coded values of the field's own domain. */
    DOMAIN,

    /** The values the layer's unique-value symbology names. */
    UNIQUE_VALUES
}
