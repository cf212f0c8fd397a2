/*
 * Shows a confirmation dialog before a track recording is stopped, built on whichever Context the
 * weak reference still holds.
 */
package com.zenvozo.carrymap.track.router

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.track.TrackContract

import java.lang.ref.WeakReference

class TrackRouter(private val wContext: WeakReference<Context>) : TrackContract.ITrackRouter {

	/** Shows confirmation dialog before canceling recording */
	override fun showTrackCancelDialog(dlgBtnCancel: String, dlgBtnOk: String,
	                                   msgStopTrackRecording: String, onStopCallback: () -> Unit) {

		// If the Context has been collected, no dialog appears and the callback never runs; only
		// the positive button calls onStopCallback, while the negative one just dismisses.
		wContext.get()?.let { context ->

			MaterialDialog.Builder(context)
				.content(msgStopTrackRecording)
				.negativeText(dlgBtnCancel)
				.positiveText(dlgBtnOk)
				.onNegative { _, _ -> }
				.onPositive { _, _ -> onStopCallback() }
				.show()
		}
	}
}
