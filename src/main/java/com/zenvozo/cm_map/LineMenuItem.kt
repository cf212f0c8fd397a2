/*
 * A Serializable menu entry whose only required member is an icon name.
 */
package com.zenvozo.cm_map

import com.zenvozo.cm_icons.MapIconName
import java.io.Serializable

interface LineMenuItem : Serializable {
    val menuImage: MapIconName
}
