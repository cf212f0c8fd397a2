package com.zenvozo.carrymap.base

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app from its launcher under Robolectric, follows the screens it opens and
 * shows the last one: the activity, its visible texts and a PNG of it (target/start.png). Run only when asked:
 * mvn -o -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = AppRun.launch()
        val png = File("target/start.png")
        AppRun.png(activity, png)
        println("Screen: ${activity.javaClass.name}")
        AppRun.texts(activity).forEach { println("  $it") }
        println("Picture: ${png.absolutePath}")
    }
}
