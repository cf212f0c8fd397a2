/*
 * A Group of FieldContent whose contains, remove and size overrides just delegate to the base
 * Group and add no behaviour.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.ade.core.group.Group

class FeatureInfoGroup : Group<FieldContent>() {

    override operator fun contains(fieldContent: FieldContent): Boolean {
        return super.contains(fieldContent)
    }

    override fun remove(fieldContent: FieldContent): Boolean {
        return super.remove(fieldContent)
    }

    override val size: Int
        get() = super.size
}
