package ru.dorreren.gradientpuzzle

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The game's start on this host: launches MainActivity under Robolectric and saves what the screen
 * shows to target/screen.png. Not a test (it asserts nothing): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val screen = Screen()
        screen.idle()
        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved the screen to target/screen.png")
    }
}
