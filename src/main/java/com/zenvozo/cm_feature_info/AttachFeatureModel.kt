/*
 * Pairs a detected row with its attachment count, which defaults to zero.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.sdk.detected.DetectRow

class AttachFeatureModel(var detectRow: DetectRow?, var attachmentsSize: Int = 0)
