/*
 * Hosts the track journal screen. The annotation names its layout and toolbar, onCreate enables
 * the up button, and the journal fragment is added only on a fresh start.
 */
package com.zenvozo.cm_track_journal

import android.os.Bundle
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic

@Layout(layoutName = "act_tracks_journal", toolbarName = "tool_bar")
class TrackJournalActivity : BasicActivity<CMBasic.Application<*, *>>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) setFragment()
    }

    private fun setFragment() {
        supportFragmentManager.beginTransaction().apply {
            // replace removes whatever fragment the container already holds,
            // so only one journal fragment stays in it.
            replace(
                R.id.frg_attachment_container,
                TrackJournalFragment(),
                TrackJournalFragment.TAG
            )
        }.commit()
    }
}
