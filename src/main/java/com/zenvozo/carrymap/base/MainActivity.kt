/*
 * Main screen activity that gives BasicMainActivity a LegendFragment as its drawer menu and a
 * MapFragment as its map, and handles the menu's library and add-layer actions. Both actions clear
 * the application's clipboard before starting the next activity.
 */
package com.zenvozo.carrymap.base

import android.content.Intent
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.base.ui.screen.explorer.OpenActivity
import com.zenvozo.carrymap.base.ui.screen.main.legend.LegendFragment
import com.zenvozo.carrymap.bookmarks.create.view.BookmarkListener
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_library.AddActivity
import com.zenvozo.cm_map.BasicMainActivity

@Layout(
    drawerLayoutName = "act_main_drawer_layout",
    layoutName = "act_main"
)
class MainActivity :
    BasicMainActivity<LegendFragment, MapFragment>(),
    BookmarkListener {

    override fun createMenu(): LegendFragment =
        LegendFragment()

    override fun createMap(): MapFragment =
        MapFragment()

    override fun menuParentOpenLibrary() {
        (getCastApplication() as CMBasic.Application<*, *>?)?.clipboard = null

        val intent = Intent(this, OpenActivity::class.java)
        // The extra tells OpenActivity to ignore the recent project.
        intent.putExtra(OpenActivity.RECENT_PROJECT_NEEDS_IGNORE, true)
        startActivity(
            intent,
            com.zenvozo.ade.R.anim.act_slide_in_right,
            com.zenvozo.ade.R.anim.act_slide_out_right
        )
        // The map screen is finished, so going back from OpenActivity does not return to it.
        finish()
    }

    override fun menuParentAddNewLayer() {
        (getCastApplication() as CMBasic.Application<*, *>).clipboard = null

        val intent = Intent(this, AddActivity::class.java)
        // setupCurrentMapData fills the intent before AddActivity starts, and this screen stays on
        // the back stack.
        setupCurrentMapData(intent)
        startActivity(
            intent,
            com.zenvozo.ade.R.anim.act_slide_in_left,
            com.zenvozo.ade.R.anim.act_slide_out_left
        )
    }

    override fun hideMenu() {
        // Hiding the menu here means showing the drawer's content.
        drawerHelper?.showContent()
    }
}
