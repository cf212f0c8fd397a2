/*
 * Holds the splash image and the two preference keys for the recent project, shared through one
 * lateinit instance.
 */
package com.zenvozo.cm_splash

import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.DeeplinkData

class CMSplash(val imageId: Int,
               val recentProjectName: String,
               val recentProjectPointer: String) {

    class ExplorerFlow(
            val activity: BasicSplashActivity,
            val deeplinkData: DeeplinkData<*>?
    ) : CMBasic.AppFlow

    companion object {
        lateinit var shared: CMSplash
    }
}
