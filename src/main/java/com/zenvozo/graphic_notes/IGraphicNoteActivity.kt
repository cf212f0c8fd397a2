package com.zenvozo.graphic_notes

import java.io.File

/**
 * The screen that hosts graphic notes: it gives the directory notes are saved in (the project's),
 * or null when there is none.
 */
interface IGraphicNoteActivity {
    fun graphicNoteActivityProvideDirectory(completion: (File?) -> Unit)
}
