/*
 * Holds a feature's attached files for a list, with flags for adding and deleting attachments.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.cm_attachments.GpkgAttachFile
import com.zenvozo.cm_geodatabase.ListItemModel

class FilesBlockModel(
        var files: List<GpkgAttachFile>,
        var isSupportCreateNew: Boolean,
        val isSupportDeleteAttach: Boolean) : ListItemModel
