/*
 * Shows a delete confirmation dialog for one track or for several. It holds the activity only
 * weakly and passes the user's choice to a callback.
 */
package com.zenvozo.cm_track_journal

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import java.lang.ref.WeakReference

@Suppress("MemberVisibilityCanBePrivate")
class TrackJournalRouter(
    private val wActivity: WeakReference<BasicActivity<CMBasic.Application<*, *>>>
) {

    //--------------------------------------------------------------------------------------
    fun presentDeleteQuestion(
        isMultipleDeletion: Boolean,
        completion: (isForSure: Boolean) -> Unit
    ) {
        // If the activity has been collected, nothing is shown and completion is never called.
        val activity = wActivity.get() ?: return

        // Completion gets true from the positive button and false from the negative one. No other
        // dismissal path calls it.
        MaterialDialog.Builder(activity)
            .title(
                activity.getString(
                    if (isMultipleDeletion) R.string.track_journal_multiple_deletion_question
                    else R.string.feature_info_delete_question
                )
            )
            .positiveText(R.string.dlg_btn_ok)
            .negativeText(R.string.dlg_btn_cancel)
            .onPositive { _, _ ->
                completion(true)
            }
            .onNegative { _, _ ->
                completion(false)
            }
            .show()
    }
}
