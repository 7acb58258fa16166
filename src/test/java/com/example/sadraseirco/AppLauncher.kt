package com.example.sadraseirco

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DriverApiStub

/**
 * Starts the app in its host: the driver API stand-in, then MainActivity under Robolectric, and
 * saves what the screen shows to target/app-screen.png. Run with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        DriverApiStub().install().use { stub ->
            println("driver API stand-in at ${stub.url}")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(activity.mainLooper).idle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/app-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to ${file.absolutePath}")
        }
    }
}
