package com.zenvozo.carrymap.sdk.detected;

import com.zenvozo.carrymap.sdk.map.service.FeatureType;
import com.zenvozo.carrymap.sdk.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * class for taking the query result from map detect
 * 用于地图拾取结果分页取出
 */
public class Pager implements IPager {

    private final DetectResult result;
    private int countOnPage;

    /**
     * constructor
     * @param result 结果集
     * @param countOnPage 每页数据条数，不分页为0
     */
    public Pager(DetectResult result, int countOnPage) {
        this.result = result;
        this.countOnPage = countOnPage;
    }

    /**
     * 每页数据条数，不分页为0。<br>
     * the Max count of every page
     * @return countOnPage
     */
    public int getCountOnPage() {
        return countOnPage;
    }

    /**
     * 从查询结果中返回下一项数据
     * read the detected rows one by one
     * @return DetectedRow
     */
    public DetectRow next() {
        // Skips every feature type other than FROM_FEATURE_LAYER. A result holding only other
        // types returns null, the same as an exhausted one.
        for (FeatureType next = result.next(); next != null; next = result.next()) {
            if (next instanceof FeatureType.FROM_FEATURE_LAYER) {
                return ((FeatureType.FROM_FEATURE_LAYER) next).getFeature();
            }
        }

        return null;
    }

    /**
     * 从查询结果中返回多项数据，数据的数量根据Pager时指定的参数而定
     * read detected rows in a given page size
     * @return list row
     */
    public List<DetectRow> nextPage() {
        // Throws unless called on the UI thread.
        SDKUtils.assertUiThread();

        List<DetectRow> list = new ArrayList<>();
        // A countOnPage of 0 means no paging, so the whole remaining result goes into one list. A
        // negative count returns an empty list.
        for (int i = 0; i < countOnPage || countOnPage == 0; ++i) {
            DetectRow element = next();
            if (element == null) {
                break;
            }

            list.add(element);
        }

        return list;
    }

    public void dispose() {
        result.dispose();
    }
}
