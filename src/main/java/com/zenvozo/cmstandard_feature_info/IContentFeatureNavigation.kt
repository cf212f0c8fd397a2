package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

/**
 * 地物内容响应与处理
 * */
interface IContentFeatureNavigation {
    /**
     * 展示对象
     * */
    fun onShowObjects()

    /**
     * 删除地物
     * */
    fun deleteFeature()

    /**
     * 获取点击位置
     * */
    val clickPoint: GeoPoint?

    /**
     * 在此位置添加对象
     * */
    fun addFeatureHere()
    /**
     * 共享地物
     * */
    fun onShareFeature(detectRow: DetectRow)
}
