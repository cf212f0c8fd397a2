/*
 * Adapts a ContentFeatureModel for the feature info view's menu and field contents, with
 * model.isReadOnly deciding each answer. Read-only means VIEW mode, the viewing menu, virtual
 * fields listed before regular ones, and placeholders for empty text fields. Otherwise it means
 * EDIT mode, an editing menu and regular fields only.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.IFieldContentsSource
import com.zenvozo.cm_feature_info.MenuItem
import com.zenvozo.cm_feature_info.toEditingZ
import com.zenvozo.cm_geodatabase.FieldItemModel
import com.zenvozo.cm_geodatabase.TextType
import com.zenvozo.cm_geometry_info.GeometryParams

import java.io.Serializable

class UserSource(model: ContentFeatureModel) : CarryMapSource(model), IFieldContentsSource {
    override fun featureInfoSourceGetMenuItems(accessory: FeatureInfo.IAccessory): List<MenuItem> {
        val list = mutableListOf<MenuItem>()
        when {
            model.isReadOnly -> {
                list.add(MenuItem.Edit)
                list.add(MenuItem.AddAttachments)
                // GeoNavigate is offered only when model.isUnknownSR is false.
                if (!model.isUnknownSR) list.add(MenuItem.GeoNavigate)
                list.add(MenuItem.Share)
                list.add(MenuItem.Delete)
            }
            else -> {
                list.add(MenuItem.ClearGeometry)
                list.add(MenuItem.AddAttachments)
                list.add(MenuItem.Delete)
            }
        }
        return list
    }

    override val fieldContentsSourceFeatureLayer: FeatureLayer? get() = model.featureLayer
    override val fieldContentsSourceFields: List<Field>
        get() = when {
            model.isReadOnly -> mutableListOf<Field>().also {
                it.addAll(model.getVirtualFields().map { item -> item.field })
                it.addAll(model.fields.map { field -> field.field  })
            }
            else -> model.fields.map { field -> field.field }
        }

    override val fieldContentsSourceMode: IFieldContentsSource.Mode
        get() = when {
            model.isReadOnly -> IFieldContentsSource.Mode.VIEW
            else -> IFieldContentsSource.Mode.EDIT
        }

    override val fieldContentsGeometryParams: GeometryParams? get() = model.storeRow?.getGeometryParams()

    override fun fieldContentsSourceGetValue(field: Field): Any? {
        // Z is not looked up among the model fields here; it is read from the store row and
        // converted with toEditingZ.
        if (field == GeometryParams.FIELD_Z) {
            return model.storeRow?.getZ()?.toEditingZ()
        }

        val list = mutableListOf<FieldItemModel>()
        list.addAll(model.fields)
        if (model.isReadOnly) list.addAll(model.getVirtualFields())

        // Takes the first item that matches both name and type; regular fields are searched before
        // virtual ones, so a regular field wins a clash.
        val value : Any? = list.firstOrNull { fieldItem ->
            fieldItem.field.name == field.name && fieldItem.field.type == field.type
        }?.value

        if (!model.isReadOnly) return value

        // 只读时空的文本类型字段显示占位文本
        return when (TextType.values().firstOrNull { it.check(field, model.featureLayer) && (value == null || value == "") }) {
            null -> value
            TextType.NAME -> ADE.getString(R.string.no_data_name)
            else -> " "
        }
    }

    override fun fieldContentsSourceSetValue(field: Field, value: Serializable?) {
        if (field == GeometryParams.FIELD_Z) {
            model.storeRow?.setValueOrZ(field, value)
        }

        // Z falls through to this lookup after being set on the store row; a field with no
        // matching name and type is ignored.
        model.fields.firstOrNull { field.name == it.field.name && field.type == it.field.type }?.also {
            it.setValue(value)
        } ?: return
    }
}
