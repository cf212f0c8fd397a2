/*
 * Screens the presenter can open: one store review per app store, and a like question answered
 * through completion.
 */
package com.zenvozo.review.router

import android.app.Activity

internal interface IReviewRouter {
    fun reviewRouterPresentGooglePlayReview(activity: Activity)
    fun reviewRouterPresentLikeQuestion(activity: Activity, completion: (Boolean) -> Unit)
    fun reviewRouterPresentAppGalleryReview(activity: Activity)
    fun reviewRouterPresentRuStoreReview(activity: Activity)
}
