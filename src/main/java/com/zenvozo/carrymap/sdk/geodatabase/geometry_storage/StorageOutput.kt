/*
 * Holds a recorded track with its target geometry type, timestamps, custom field values and a
 * generalization tolerance, and turns that track into the geometry to store. Reading `geometry`
 * runs `getGeneralizedGeometry`. That call rebuilds the track's points as the requested type in
 * WGS84 and rejects polygons that simplify to fewer than four points. It then generalizes the
 * result with `epsilon`, unless `epsilon` is zero or two or fewer points remain. A null result
 * means nothing usable can be stored.
 */
package com.zenvozo.carrymap.sdk.geodatabase.geometry_storage

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import java.io.Serializable
import java.util.Calendar
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * Storage output.
 * 几何要素输出，用于存储到地理数据库，可以作为地理要素的输入
 *
 * @property trackLine 要素轨迹
 * @property type 要素几何类别，点，线，面
 * @property creationDate 要素创建时间
 * @property modificationDate 要素修改时间
 * @property customValues 自定义字段值，键为字段名，值为字段实例
 * @property epsilon 轨迹点抽稀算法允许的相对误差，0表示不抽稀
 */
class StorageOutput(
    val trackLine: Geometry,
    val type: Geometry.Type,
    val creationDate: Calendar,
    val modificationDate: Calendar?,
    val customValues: HashMap<String, Any>,
    private val epsilon: Double
): Serializable {
    /**
     * 获取输出的几何要素结果
     *
     * @return 输出的几何要素结果
     */
    val geometry: Geometry? get() {
        // The result is not cached, so each read rebuilds the track and, when `epsilon` is
        // nonzero, generalizes it again.
        return getGeneralizedGeometry(trackLine, type, epsilon)
    }

    companion object {
        /**
         * 构建简化后的要素用于地理数据库存储
         * 如果值为0则表示不用抽稀算法简化几何要素
         *
         * @param trackLine  原始几何要素
         * @param type 几何要素输出类型
         * @param epsilon 轨迹点抽稀算法允许的相对误差，0表示不抽稀
         * @return 输出的几何要素
         */
        @JvmStatic
        fun getGeneralizedGeometry(
            trackLine: Geometry,
            type: Geometry.Type,
            epsilon: Double
        ): Geometry?{
            // 获取输出的几何要素
            val closedGeometry = getClosedGeometry(trackLine, type)?: return null
            // 只存在起始点和终点
            if (closedGeometry.pointCount <= 2) return closedGeometry
            // 无需简化
            if (epsilon == 0.0) return closedGeometry
            // 对输出的几何要素简化
            val genGeom = closedGeometry.generalize(epsilon)
            // A null or empty generalization is reported as null, the same as a track that failed
            // the polygon check, so callers cannot tell the two cases apart.
            return when{
                // 简化结果为空
                (genGeom == null || genGeom.pointCount == 0) -> null

                else -> genGeom
            }
        }

        /**
         * 获取轨迹的输出结果，该方法是对几何要素是否形成判定以及简化
         *
         * @param rawGeometry 原始的几何要素
         * @param type 几何要素的类型，和rawGeometry要能相通
         * @return Geometry?, 输出的几何要素
         */
        private fun getClosedGeometry(
            rawGeometry: Geometry,
            type: Geometry.Type
        ): Geometry?{
            // Copies the raw points into a new geometry of the requested type, keeping the raw
            // `hasZs` flag and using WGS84, so the same vertices can be stored as a different
            // geometry type.
            val familyGeometry = Geometry(
                type,
                rawGeometry.hasZs,
                false,
                SpatialReference.wgs84()
            ).apply {
                this.addPoints(rawGeometry.getPoints())
            }
            // Only polygons get a topological check; every other type is returned as rebuilt,
            // without simplification.
            return when(familyGeometry.type){
                Geometry.Type.POLYGON -> {
                    // A null result from `simplify` is treated as an unusable polygon and
                    // rejected.
                    val geom = TopologicalOperator.simplify(familyGeometry)?:return null
                    // The simplified polygon must keep at least four points: a result with 3
                    // points gives null, and one with 4 is returned.
                    if (geom.pointCount < 4) null else geom
                }
                else -> familyGeometry
            }
        }
    }
}
