package com.zenvozo.carrymap.sdk.detected;

import java.util.List;

/**
 * 用于读取地图拾取结果的分页类
 */
public interface IPager {

    /**
     * 从查询结果中返回下一项数据
     * @return DetectRow
     */
    DetectRow next();

    /**
     * 从查询结果中返回多项数据，数据的数量根据Pager时指定的参数而定
     * @return List<DetectRow>
     */
    List<DetectRow> nextPage();

    /**
     * 每页数据条数，不分页为0。
     * @return 每页数据条数
     */
    int getCountOnPage();

    /**
     * Releases the resources behind this pager; read nothing from it afterwards.
     */
    void dispose();
}
