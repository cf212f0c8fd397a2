/*
 * Declares the broadcast notification types for feature actions, each typed by its payload: a
 * string, a GeoPoint, an OptionalInfo of a GeoPoint, or a StoreRowInfo. StoreRowInfo carries a
 * store row for the start and stop draw notifications.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.broadcast.Notification
import com.zenvozo.broadcast.OptionalInfo
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_row.StoreRow

import java.io.Serializable

/**
 * 消息广播中携带的信息声明
 */
class Notifications {
    /**
     * 图层发生了改变
     * */
    class LAYER_DID_CHANGE : Notification<String>()
    /**
     * 新增地物
     * */
    class ADD_OBJECT_HERE : Notification<GeoPoint>()
    /**
     * 清除地物几何信息
     * */
    class ACTION_CLEAR_GEOMETRY : Notification<String>()
    /**
     * 开始绘制
     * */
    class ACTION_START_DRAW : Notification<StoreRowInfo>()
    /**
     * 停止绘制
     * */
    class ACTION_STOP_DRAW : Notification<StoreRowInfo>()
    /**
     * 放置标记
     * */
    class ACTION_PUT_MARKER: Notification<GeoPoint>()
    /**
     * 已根据坐标选择点
     * */
    class POINT_BY_XY_DID_SELECT: Notification<GeoPoint>()
    /**
     * 通过 GPS 添加点
     * */
    class ACTION_ADD_POINT_BY_GPS: Notification<String>()
    /**
     * 添加目标矢量地物
     * */
    class ACTION_ADD_TARGET_FEATURE: Notification<OptionalInfo<GeoPoint>>()
    /**
     * 识别地物
     * */
    class ACTION_IDENTIFY: Notification<OptionalInfo<GeoPoint>>()

    class StoreRowInfo(storeRow: StoreRow?) : Serializable {
        /**
         * The row is held in a Keeper instead of a plain field; a null row leaves keeper null.
         */
        private val keeper = storeRow?.let { Keeper(it) }
        /**
         * Reads back through keeper.poll() on each access, and anything that is not a StoreRow
         * yields null.
         */
        val storeRow: StoreRow? get() = keeper?.poll() as? StoreRow
    }
}
