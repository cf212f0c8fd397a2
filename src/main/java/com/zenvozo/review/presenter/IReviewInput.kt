/*
 * Entry point for reporting a score and possibly starting review prompts.
 */
package com.zenvozo.review.presenter

import android.app.Activity

interface IReviewInput {
    fun reviewInputAddScore(activity: Activity?, score: Int, canStartReviewFlow: Boolean)
}
