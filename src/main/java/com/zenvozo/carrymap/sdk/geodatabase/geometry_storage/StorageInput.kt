package com.zenvozo.carrymap.sdk.geodatabase.geometry_storage

import java.io.File
import java.io.Serializable

/**
 * Generated equals and hashCode compare customData by array reference, not contents. Serializing
 * this object also needs every element in customData to be serializable.
 */
data class StorageInput(
    /**
     * 要素的关键字段
     */
    val keyFieldName: String?,
    /**
     * 要素的shape字段
     */
    val shapeFieldName: String?,
    /**
     * 要素的几何类型字段
     */
    val geometryTypeFieldName: String?,
    /**
     * 要素创建日期字段
     */
    val creationDateFieldName: String?,
    /**
     * 要素更新日期字段
     */
    val modificationDateFieldName: String?,
    /**
     * 地理空间包
     * 将用于包含要素的矢量要素表
     */
    val gpkgFile: File?,
    /**
     * 矢量要素表名称
     */
    val featureClassName: String?,
    /**
     * 是否保存z值
     * true 保存z值
     * false 不保存z值
     */
    val hasZs: Boolean,
    /**
     * 自定义属性字段的值
     * 例如：
     * arrayOf(
     *     TrackCustomValue(
     *         "Customer",
     *         Customer()
     *     ),
     *     TrackCustomValue(
     *         "Notes",
     *         "This is a point geometry."
     *     )
     * )
     */
    val customData: Array<TrackCustomValue>?
): Serializable
