/*
 * Extension wrapping every field of the row's feature class, visible or not, as StoreField; empty
 * when there is no class.
 */
@file:JvmName("StoreRowUtilsKt")

package com.zenvozo.cm_row

/** Get all fields */
val StoreRow.fields: List<StoreField> get() {
    val list = mutableListOf<StoreField>()
    val fields = this.getFeatureClass()?.allFields ?: arrayOf()
    fields.forEach {
        list.add(StoreField(this, it))
    }
    return list
}
