package com.zenvozo.carrymap.sdk.detected;

import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.map.service.FeatureType;

/**
 * DetectResult for taking the result of map detection. <br>
 * DetectResult接口为从地图拾取得到的结果。
 */
public interface DetectResult {

    /**
     * Dispose the Result.<br>
     * 释放资源
     */
    void dispose();

    /**
     *  spatial reference.<br>
     *  空间参照系。
     */
    SpatialReference getSpatialReference();

    /**
     * select the detectable<br>
     * 被选中的图层等能被拾取的对象。
     */
    Detectable getDetectable();

    /**
     * Gets queryed Feature Type from detectable. The type of the return varies depending on the type of detectedable.<br>
     * 获得查询出来的地物，返回值根据被查数据的不同具有不同的类型。
     * @return 拾取的地物类型，例如矢量
     */
    FeatureType next();
}
