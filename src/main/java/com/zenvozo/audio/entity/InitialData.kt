package com.zenvozo.audio.entity

import com.zenvozo.audio.AudioContract
import java.io.File

/**
 * What the audio dialog starts with: the file to play (null to record a new one). It is handed to
 * the dialog in memory, never through a Bundle.
 */
class InitialData(
    override val dialogDataMode: AudioContract.AudioMode,
    override val dialogDataResourceProvider: AudioResourceProvider,
    val file: File?
) : AudioContract.IDialogData
