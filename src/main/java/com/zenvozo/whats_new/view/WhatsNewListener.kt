package com.zenvozo.whats_new.view

/**
 * Implemented by the activity hosting WhatsNewPager: told when the pages are closed, or at once
 * when there is nothing new to show.
 */
interface WhatsNewListener {
    fun onClosePages()
}
