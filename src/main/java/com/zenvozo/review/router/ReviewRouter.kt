/*
 * Opens the review screens the presenter asks for: the Google Play and RuStore in-app review
 * flows, the Huawei AppGallery comment screen through an explicit intent, and a yes-or-no dialog
 * whose answer goes to the caller's completion.
 */
package com.zenvozo.review.router

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.zenvozo.review.RIDContainer
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import ru.rustore.sdk.review.RuStoreReviewManager
import ru.rustore.sdk.review.RuStoreReviewManagerFactory

internal class ReviewRouter : IReviewRouter {
    /**
     * Kept in fields so the success listener launches with the same manager that requested the
     * flow; each call replaces it.
     */
    private var googlePlayReviewManager: ReviewManager? = null
    private var ruStoreReviewManager: RuStoreReviewManager? = null

    override fun reviewRouterPresentGooglePlayReview(activity: Activity) {
        googlePlayReviewManager = ReviewManagerFactory.create(activity)
        // Only a success listener is attached, so a failed request shows nothing.
        googlePlayReviewManager?.requestReviewFlow()?.addOnSuccessListener { info ->
            googlePlayReviewManager?.launchReviewFlow(activity, info)
        }
    }

    override fun reviewRouterPresentAppGalleryReview(activity: Activity) {
        val intent =Intent("com.huawei.appmarket.intent.action.guidecomment")
        intent.setPackage("com.huawei.appmarket")
        activity.startActivityForResult(intent, 1001)
    }

    override fun reviewRouterPresentRuStoreReview(activity: Activity) {
        ruStoreReviewManager = RuStoreReviewManagerFactory.create(activity)
        ruStoreReviewManager?.requestReviewFlow()?.addOnSuccessListener { result ->
            ruStoreReviewManager?.launchReviewFlow(result)
        }
    }

    override fun reviewRouterPresentLikeQuestion(activity: Activity, completion: (Boolean) -> Unit) {
        // The question text is a format template that takes the app name as its argument; with no
        // shared container, every text is empty.
        val message = String.format(RIDContainer.shared?.doYouLikeQuestion ?: "", RIDContainer.shared?.appName)
        val positive = RIDContainer.shared?.yesAnswer ?: ""
        val negative = RIDContainer.shared?.noAnswer ?: ""
        showDialog(activity, message, positive, negative, completion)
    }

    private fun showDialog(activity: Activity, message: String, positiveText: String, negativeText: String, completion: (Boolean) -> Unit) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
            .setPositiveButton(positiveText) { dialog, _ ->
                dialog.cancel()
                completion(true)
            }
            .setNegativeButton(negativeText) { dialog, _ ->
                dialog.cancel()
                completion(false)
            }
            .setCancelable(false)

        val alert = builder.create()
        alert.show()
    }
}
