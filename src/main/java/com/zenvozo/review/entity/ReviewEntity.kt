package com.zenvozo.review.entity

import java.io.Serializable
import java.util.Calendar

/**
 * What is stored between runs: the points collected, when the app was installed, when a prompt
 * was last shown, and whether the store review is due after a "yes".
 */
class ReviewEntity(
    var score: Int? = null,
    var installDate: Calendar? = null,
    var lastPreviewPresentDate: Calendar? = null,
    var needsPresetInAppReview: Boolean? = null
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
