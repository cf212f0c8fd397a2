/*
 * Decides, after each score report, whether to ask if the user likes the app or to open a store
 * review. The interactor hands back a stored entity, and handleEntity runs it through a score gate
 * and two elapsed-time gates. It then either shows the like question or, once a yes answer has set
 * the needs-review flag, opens the review for the installing store. Each outcome writes the entity
 * back through the interactor.
 */
package com.zenvozo.review.presenter

import android.app.Activity
import com.zenvozo.ade.core.ADE
import com.zenvozo.review.entity.AppSource
import com.zenvozo.review.entity.ReviewEntity
import com.zenvozo.review.interactor.IReviewInteractor
import com.zenvozo.review.router.IReviewRouter
import com.zenvozo.web_utils.util.WebUtils
import java.util.Calendar

internal class ReviewPresenter(private val state: ReviewState, private val appSource: AppSource, private val doOnAnswer: (Activity, Boolean) -> Unit) : IReviewInput {
    var router: IReviewRouter? = null
    var interactor: IReviewInteractor? = null

    /**
     * Set only by presentLikeQuestion, so once the question has been asked, this presenter also
     * skips the store review.
     */
    private var didPresent = false

    override fun reviewInputAddScore(activity: Activity?, score: Int, canStartReviewFlow: Boolean) {
        // The interactor gets the score and calls back with an entity; with no activity or
        // canStartReviewFlow false, nothing is shown.
        interactor?.reviewInteractorAddScore(score) { entity ->
            if (canStartReviewFlow) {
                activity?.let {
                    handleEntity(it, entity)
                }
            }
        }
    }

    private fun handleEntity(activity: Activity, entity: ReviewEntity) {
        val score = entity.score ?: 0
        if (score < state.requiredScore) {
            return
        }

        val now = Calendar.getInstance()

        // A missing install date counts as now, so this gate passes only if
        // minimumDaysLeftFromInstall is zero or less.
        val date = entity.installDate ?: Calendar.getInstance()
        val isLessThanMinimumInstallDate = checkDate(now, date, state.minimumDaysLeftFromInstall)

        if (!isLessThanMinimumInstallDate) {
            return
        }

        val lastPresentDate = entity.lastPreviewPresentDate
        val isLessThanMinimumPresentDate = checkDate(now, lastPresentDate, state.minimumDaysLeftFromPresent)

        if (!isLessThanMinimumPresentDate) {
            return
        }

        if (entity.needsPresetInAppReview ?: false) {
            if (didPresent) {
                return
            }

            if (!WebUtils.isOnline(ADE.getContext())) {
                return
            }

            // Resetting the score, stamping the date and clearing the flag before routing means
            // the next prompt again needs the required score and the waiting period.
            entity.score = 0
            entity.lastPreviewPresentDate = Calendar.getInstance()
            entity.needsPresetInAppReview = false
            interactor?.reviewInteractorSaveEntity(entity)

            when (appSource) {
                AppSource.HUAWEI_APP_GALLERY -> {
                    router?.reviewRouterPresentAppGalleryReview(activity)
                }

                AppSource.GOOGLE_PLAY -> {
                    router?.reviewRouterPresentGooglePlayReview(activity)
                }

                AppSource.RU_STORE -> {
                    router?.reviewRouterPresentRuStoreReview(activity)
                }

                AppSource.UNKNOWN -> { // An unknown installer falls back to Google Play
                    router?.reviewRouterPresentGooglePlayReview(activity)
                }
                else -> {}
            }
        } else {
            presentLikeQuestion(activity, entity)
        }
    }

    private fun presentLikeQuestion(activity: Activity, reviewEntity: ReviewEntity) {
        if (didPresent) {
            return
        }
        didPresent = true
        router?.reviewRouterPresentLikeQuestion(activity) { like ->
            if (like) {
                // A yes answer sets the score to scoresAfterLikeLeft and raises the flag, so a
                // later call that passes the gates opens the store review instead of this
                // question.
                reviewEntity.needsPresetInAppReview = true
                reviewEntity.score = state.scoresAfterLikeLeft
                interactor?.reviewInteractorSaveEntity(reviewEntity)
                doOnAnswer(activity, true)
            } else {
                // A no answer resets the score and stamps the date, so the question waits again
                // for minimumDaysLeftFromPresent days.
                reviewEntity.score = 0
                reviewEntity.lastPreviewPresentDate = Calendar.getInstance()
                interactor?.reviewInteractorSaveEntity(reviewEntity)
                doOnAnswer(activity, false)
            }
        }
    }

    // True when there is no date or at least `days` days have passed since it
    private fun checkDate(now: Calendar, date: Calendar?, days: Int): Boolean {
        date ?: return true
        // Converting to Long first avoids Int overflow: 25 days is 2,160,000,000 ms, above Int's
        // maximum, while 3 days gives 259,200,000 ms.
        val minimumDaysIntervalInMilliseconds:Long = (days.toLong()) * 24 * 60 * 60 * 1_000
        return now.timeInMillis - date.timeInMillis >= minimumDaysIntervalInMilliseconds
    }
}
