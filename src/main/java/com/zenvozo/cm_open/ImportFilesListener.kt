package com.zenvozo.cm_open

/**
 * The screen that started an import from outside: every way out of the import dialogs returns to
 * the library through it.
 */
interface ImportFilesListener {
    fun onOpenLibrary()
}
