package com.zenvozo.cm_feature_info

import com.zenvozo.cm_basic.ScaleRange
import com.zenvozo.cm_basic.getScaleRange

/**
 * Null whenever the source, its CMF source or its detect row is absent.
 */
val FeatureInfo.ISource.scaleRange: ScaleRange?
        get() = featureInfoSourceCMFSource?.cmfSourceDetectRow?.getScaleRange()
