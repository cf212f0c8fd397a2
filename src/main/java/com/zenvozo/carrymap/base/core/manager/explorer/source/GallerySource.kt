/*
 * Gallery source for a catalog item that supplies no private key and no unavailable-encryption
 * action, and that restores its base-class catalog item by hand during Java deserialization.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.source

import com.zenvozo.carrymap.controls.core.action.Action
import com.zenvozo.cm_cloud.BasicGallerySource
import com.zenvozo.cm_cloud.CatalogItem

import java.io.IOException
import java.io.ObjectInputStream

class GallerySource(catalogItem: CatalogItem) : BasicGallerySource(catalogItem) {

    @Throws(Exception::class)
    override fun getPrivateKey(): ByteArray {
        throw Exception()
    }

    @Throws(
        IOException::class,
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class
    )
    /**
     * Java serialization calls this instead of reading fields by default; it scans the stream's
     * declared fields and stops at catalogItem, so a stream without that field leaves it unset,
     * and a value that is not a CatalogItem is stored as null.
     */
    private fun readObject(input: ObjectInputStream) {
        val fields = input.readFields()
        val objectStreamFieldArr = fields.objectStreamClass.fields
        for (objectStreamField in objectStreamFieldArr) {
            if (objectStreamField.name == "catalogItem") {
                val `object` = fields.get("catalogItem", null)
                // The field is private in the base class, so it is restored via reflection
                val field =
                    BasicGallerySource::class.java.getDeclaredField("catalogItem")
                field.isAccessible = true
                field[this] = `object` as? CatalogItem
                return
            }
        }
    }

    override fun createUnavailableEncryptionState(): Action? = null

    companion object {
        private const val serialVersionUID = -4965994924972940L
    }
}
