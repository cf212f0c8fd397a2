/*
 * Holds the image items for a list row and whether creating and deleting are allowed.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.cm_geodatabase.ListItemModel

class ImagesModel(
    var images: List<ImageItem>,
    var isSupportCreateNew: Boolean,
    val isSupportDeleteAttach: Boolean
) :
    ListItemModel
