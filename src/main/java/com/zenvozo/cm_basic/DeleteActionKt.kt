/*
 * An unchecked cast lets onPerform call a typed handler with an untyped item.
 */
@file:JvmName("DeleteActionKt")

package com.zenvozo.cm_basic

@Suppress("UNCHECKED_CAST")
internal fun <Type> DeleteAction.Handler<Type>.onDeleteAny(item: Any?) {
    item?.let { onDelete(it as Type) }
}
