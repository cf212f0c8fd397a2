/*
 * Replays the app's review setup, then fires data events into AppReview and watches which alert
 * dialogs appear. It moves the stored install date back a week to pass the age rule, answers no,
 * and checks that later events raise no further question.
 */
package com.zenvozo.cm_basic

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.zenvozo.review.RIDContainer
import com.zenvozo.review.interactor.ReviewInteractor
import com.zenvozo.review.presenter.ReviewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** C3: the rate-the-app question comes once enough points are collected and the app is some days old, not before;
 *  a "no" offers to write to support, and the question does not come back soon after. */
@RunWith(RobolectricTestRunner::class)
class JobC3AppReviewTest {
    @Test
    fun asksOnlyWhenItsRuleSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        // What Application.onInitialize does.
        RIDContainer.setShared(RIDContainer(app.getString(R.string.review_do_you_like), app.getString(R.string.brand_app_name),
            app.getString(R.string.review_yes), app.getString(R.string.review_no)))
        // The rule's numbers and the support address are passed as the Application passes them.
        AppReview.setup(ReviewState(10, 5, 183, 3), app.getString(R.string.brand_support_email))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Two import events reach the point count, yet no dialog appears because the install date
        // is still today.
        AppReview.onImportDataEvent(activity)
        AppReview.onImportDataEvent(activity)
        assertNull("10 points, but installed today", ShadowAlertDialog.getLatestAlertDialog())

        // The saved review entity is rewritten with an install date seven days back.
        val reviews = ReviewInteractor()
        reviews.reviewInteractorSaveEntity(reviews.readEntity().apply {
            installDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -7) }
        })
        AppReview.onShareDataEvent(activity)
        assertNull("sharing only counts", ShadowAlertDialog.getLatestAlertDialog())
        // A create-feature event is what brings the question up.
        AppReview.onCreateFeatureEvent(activity)
        val question = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you like Map Atlas?", shadowOf(question).message)

        // After tapping no and idling the main looper, a second dialog offers to contact support,
        // and its own no dismisses it.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.review_contact_support), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // Further events after the refusal must leave only two shown dialogs: the question and the
        // support offer.
        AppReview.onSaveTrackEvent(activity)
        AppReview.onImportDataEvent(activity)
        AppReview.onImportDataEvent(activity)
        assertEquals("asked again soon after a no", 2, ShadowDialog.getShownDialogs().size)
    }
}
