package com.zenvozo.cm_target

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.LocationTask
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.track.ITrackStarter
import com.zenvozo.carrymap.track.repository.TrackKey

class TrackUtils {

    companion object {
        @JvmField
        val KEY_INTENT_IS_TRACK_RESTORE =
            TrackLocationTask.TAG + ".key_intent_is_track_restore"//Key for intent extra to notify application started track restore and reopening latest track recording
    }

    fun getServiceTrackStarter(activityIntent: Intent, activityClass: Class<*>): ITrackStarter {
        val applicationContext: Context = ADE.getContext()
        val servicePendingIntent =
            getServicePendingIntent(activityIntent, activityClass, applicationContext)


        return object : ITrackStarter {
            // Without a geometry input, no task is started.
            override fun start(trackKey: TrackKey, geometryInput: StorageInput?, context: Context) {
                //first, setup LTS
                geometryInput ?: return
                val locationTask =
                    TrackLocationTask(trackKey.id, trackKey.type, geometryInput)
                // If NotificationResources.shared is null, the notification part is null.
                // Otherwise title and message share the same text.
                locationTask.notificationPart =
                    NotificationResources.shared?.let { resource ->
                        LocationTask.NotificationPart(
                            resource.msgTrackIsRunning, //title
                            resource.msgTrackIsRunning, //message
                            0
                        )
                    }
                // The pending intent is set first, so it is already in place when the task is
                // added.
                LocationTasksService.controller
                    .pendingIntent = servicePendingIntent
                LocationTasksService.controller
                    .addTask(locationTask)
            }
        }
    }

    /**
     * Pending intent for use in foreground notification to start activity
     */
    fun getServicePendingIntent(
        activityIntent: Intent,
        activityClass: Class<*>,
        applicationContext: Context
    ): PendingIntent {
        val goToActivityIntent = Intent(applicationContext, activityClass)
        // NEW_TASK with CLEAR_TASK launches the activity as a fresh task, finishing any activities
        // already in it.
        goToActivityIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        //add extra to notify application started restore and reopening latest track recording
        // or simple open foreground notification to pause/save/close current track
        var extras = activityIntent.extras
        // If activityIntent has no extras, the restore flag is never added. The flag is written
        // back into activityIntent so that the copy below carries it.
        extras?.putBoolean(
            KEY_INTENT_IS_TRACK_RESTORE,
            true
        )
        if (extras != null) {
            activityIntent.putExtras(extras)
        }
        // Copies every extra of activityIntent, including the restore flag, into the launch
        // intent.
        goToActivityIntent.putExtras(activityIntent)
        // FLAG_UPDATE_CURRENT lets a later call with the same request code refresh the extras of
        // the existing pending intent.
        return PendingIntent.getActivity(
            applicationContext,
            777,
            goToActivityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ) //request code not important, as used only here
    }
}
