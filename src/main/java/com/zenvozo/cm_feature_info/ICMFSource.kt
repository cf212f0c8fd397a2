/*
 * Exposes the DetectRow behind a feature info source, or null.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.sdk.detected.DetectRow

interface ICMFSource {

    val cmfSourceDetectRow: DetectRow?

}
