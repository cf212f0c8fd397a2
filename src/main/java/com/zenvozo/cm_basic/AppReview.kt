/*
 * Singleton that scores user actions for an in-app review prompt and handles the answer. setup
 * stores the support email, builds a review input whose like/dislike callback goes to onLike or
 * onDislike, and starts ReviewService. Each event method passes a fixed integer score to that
 * input. A dislike shows a yes/no dialog, and a yes opens a support email with device and app
 * details. setup must run first: until then reviewInput and supportEmail are null, so events do
 * nothing and contactSupport returns early.
 */
package com.zenvozo.cm_basic

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.review.ReviewBuilder
import com.zenvozo.review.presenter.IReviewInput
import com.zenvozo.review.presenter.ReviewState
import com.zenvozo.review.service.ReviewService

object AppReview {

    /**
     * Set only by setup. contactSupport needs it and gives up silently while it is null.
     */
    private var supportEmail: String? = null
    /**
     * Null before setup, so the safe calls in every event method are no-ops until then.
     */
    private var reviewInput: IReviewInput? = null

    /**
     * Calling this again replaces both fields and runs ReviewService().setup() again.
     */
    fun setup(reviewState: ReviewState, supportEmail: String) {
        this.supportEmail = supportEmail
        // The passed state is not used; the review thresholds are fixed here.
        reviewInput = ReviewBuilder()
            .createReviewInput(ReviewState(10, 5, 183, 3)) { act, isLike ->
            if (isLike) onLike(act) else onDislike(act)
        }
        ReviewService().setup()
    }

    /**
     * Scores run from 5 (share, import) down to 1 (search, measure, bookmarks, layer properties).
     * Share is the only event that passes false as the last argument.
     */
    fun onShareDataEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 5, false)
    }

    fun onImportDataEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 5, true)
    }

    fun onSaveTrackEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 3, true)
    }

    fun onCreateFastFeatureEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 3, true)
    }

    fun onCreateFeatureEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 2, true)
    }

    fun onSaveTrackFromJournalEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 2, true)
    }

    fun onStopMovingToTargetEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 2, true)
    }

    fun onAddLayersEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 2, true)
    }

    fun onSaveEditedFeatureEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 2, true)
    }

    fun onSaveGraphicNoteEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 1, true)
    }

    fun onEndSearchEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 1, true)
    }

    fun onEndMeasureEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 1, true)
    }

    fun onSaveBookmarkEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 1, true)
    }

    fun onExitLayerPropertiesEvent(activity: Activity?) {
        reviewInput?.reviewInputAddScore(activity, 1, true)
    }

    /**
     * Records the positive click and does nothing else.
     */
    private fun onLike(activity: Activity) {
        CMBasic.logEvent("app_rating_message_click_yes")

    }

    /**
     * Logs the negative click, then asks whether the user wants to contact support.
     */
    private fun onDislike(activity: Activity) {
        CMBasic.logEvent("app_rating_message_click_no")
        val msg = ADE.getString(R.string.review_contact_support)

        val positiveText = ADE.getString(R.string.review_yes)
        val negativeText = ADE.getString(R.string.review_no)
        // The !! makes this throw if any of the three string lookups returned null.
        showDialog(activity, msg!!, positiveText!!, negativeText!!) { answer ->
            if (answer) contactSupport(activity)
        }
    }

    private fun showDialog(
        context: Activity, message: String,
        positiveText: String, negativeText: String, function: (answer: Boolean) -> Unit
    ) {

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        // The dialog is non-cancelable, so it closes only through one of the two buttons, and each
        // button calls the callback once.
        builder.setMessage(message)
            .setPositiveButton(positiveText) { dialog, _ ->
                dialog.cancel()
                // The dialog is cancelled before the callback runs, so it is already gone when
                // contactSupport starts the chooser.
                function.invoke(true)
            }
            .setNegativeButton(negativeText) { dialog, _ ->
                dialog.cancel()
                function.invoke(false)
            }
            .setCancelable(false)
        builder.create().show()
    }

    private fun contactSupport(context: Activity) {
        // Returns without action if the SDK context is not a CMBasic.Application.
        val app: CMBasic.Application<*, *> = SDK.getContext() as? CMBasic.Application<*, *> ?: return
        val brand = app.brandData
        val supportEmail = this.supportEmail ?: return
        val model: String = Build.MODEL
        val sdkVersion: String = Build.VERSION.RELEASE
        // The report body holds the device model, the OS release, the app name, the version name
        // and a description string.
        val msg: String = ADE.getString(
            R.string.settings_bug_report_msg,
            model, sdkVersion,
            brand.appName, app.getVersionName(),
            ADE.getString(R.string.settings_bug_report_msg_description)
        )
        // The subject is the app name and version joined by a space, for example "Maps" and "2.1"
        // give "Maps 2.1".
        val result: Result<Intent> = AndroidUtils.sendEmail(arrayOf(supportEmail),
            String.format("%s %s", brand.appName, app.getVersionName()), msg, null)
        // If the result is an error, no chooser appears and the user gets no feedback.
        if (!result.isError) {
            context.startActivity(Intent.createChooser(result.data, ADE.getString(R.string.msg_choose_email_client)))
        }
    }
}
