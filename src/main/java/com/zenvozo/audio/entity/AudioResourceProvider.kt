package com.zenvozo.audio.entity

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes

/**
 * Texts and images of the audio dialog: its title and buttons, the delete question, and the
 * images of the mic, play/pause and delete buttons in their states.
 */
class AudioResourceProvider(
    @StringRes val titleText: Int,
    @StringRes val dialogActionText: Int,
    @StringRes val dialogCancelText: Int,
    @StringRes val deleteDialogTitle: Int,
    @StringRes val deleteDialogMessage: Int,
    @StringRes val deleteDialogActionText: Int,
    @StringRes val deleteDialogCancelText: Int,
    val micImage: Drawable,
    val micDisabledImage: Drawable,
    val micRecordingImage: Drawable,
    val pauseImage: Drawable,
    val playImage: Drawable,
    val playDisabledImage: Drawable,
    val deleteImage: Drawable,
    val deleteDisabledImage: Drawable
)
