/*
 * Finds which store installed this app, maps it to an AppSource, and wires a new router and
 * interactor into a presenter that callers get back as IReviewInput.
 */
package com.zenvozo.review

import android.app.Activity
import com.zenvozo.ade.core.ADE
import com.zenvozo.review.entity.AppSource
import com.zenvozo.review.interactor.ReviewInteractor
import com.zenvozo.review.presenter.IReviewInput
import com.zenvozo.review.presenter.ReviewPresenter
import com.zenvozo.review.presenter.ReviewState
import com.zenvozo.review.router.ReviewRouter

internal class ReviewBuilder {
    fun createReviewInput(reviewState: ReviewState, doOnAnswer: (Activity, Boolean) -> Unit): IReviewInput {
        val installer = ADE.getContext().packageManager.getInstallerPackageName(ADE.getContext().applicationInfo.packageName)
        val appSource = AppSource.getAppSource(installer)

        val router = ReviewRouter()
        val interactor = ReviewInteractor()
        val presenter = ReviewPresenter(reviewState, appSource, doOnAnswer)

        // The presenter reaches both through safe calls, so leaving either unset would silently
        // skip routing or saving.
        presenter.router = router
        presenter.interactor = interactor

        return presenter
    }
}
