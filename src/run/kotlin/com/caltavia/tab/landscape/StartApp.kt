package com.caltavia.tab.landscape

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * The app's start on this machine, not a test: MainActivity under Robolectric (the app's host here)
 * for app.seconds of real time, with the app's Log lines printed and a PNG of the screen written to
 * target/screens every app.shot.seconds. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartApp {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // No Play services here: the Build fields of an emulator take LocationHelper's emulator branch.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emulator")
        val seconds = System.getProperty("app.seconds", "30").toInt()
        // Counted in 100 ms steps: 5 seconds gives a shot every 50th step.
        val shotEvery = System.getProperty("app.shot.seconds", "5").toInt() * 10
        val dir = File("target/screens").apply { mkdirs() }

        // Paused, frames wait on the looper's clock, so they run only as idleFor below advances
        // it.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (tenth in 1..seconds * 10) {
            val start = System.currentTimeMillis()
            // Advances Robolectric's clock by 100 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (tenth % shotEvery == 0) {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Named by whole second: step 50 writes screen-0005.png.
                val file = File(dir, "screen-%04d.png".format(tenth / 10))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written: $file")
            }
            // Sleeps what is left of 100 ms so fake and real time keep about the same pace. A step
            // that took longer does not sleep.
            Thread.sleep(maxOf(0L, 100 - (System.currentTimeMillis() - start)))
        }
        // Restores the default for anything that runs after.
        ShadowChoreographer.setPaused(false)
    }
}
