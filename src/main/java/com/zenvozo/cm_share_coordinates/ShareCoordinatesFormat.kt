/*
 * Closed set of coordinate share options shown by ChooseTypeDialog, each displaying a localized
 * string that is read when the option is created. SharePoint and CopyCoordinates are singletons,
 * while ShareLink is built through a factory because it is optional.
 */
package com.zenvozo.cm_share_coordinates

import com.zenvozo.ade.core.ADE
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_dialog.Type

sealed class ShareCoordinatesFormat(val text: String): Type {
    override fun getName(): String {
        return text
    }

    object SharePoint : ShareCoordinatesFormat(ADE.getString(R.string.action_share_as_point))

    class ShareLink private constructor(): ShareCoordinatesFormat(ADE.getString(R.string.action_share_as_link)){
        companion object{
            // Only offered when the brand defines a deep link base
            fun create(): ShareLink? {
                CMBasic.brandData.deepLinks?.base ?: return null
                return ShareLink()
            }
        }
    }

    object CopyCoordinates : ShareCoordinatesFormat(ADE.getString(R.string.action_copy_coordinares))
}
