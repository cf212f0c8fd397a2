/*
 * Import variant of the splash screen that drops the launch intent when the activity is reopened
 * from recent tasks.
 */
package com.zenvozo.carrymap.base.ui.screen.splash

import android.content.Intent
import android.os.Bundle
import com.zenvozo.ade.ui.screen.Layout

@Layout(layoutName = "act_splash")
class ImportActivity : SplashActivity()
{
    override fun onCreate(savedInstanceState: Bundle?) {
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
            // При запуске из истории задач исходный интент заменяется пустым
            intent = Intent()
        }
        // The replacement happens before super.onCreate, so anything the superclass reads from
        // intent during creation sees the empty one.
        super.onCreate(savedInstanceState)
    }
}
