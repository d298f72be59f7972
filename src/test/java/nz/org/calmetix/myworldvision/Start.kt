package nz.org.calmetix.myworldvision

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the app from its launcher activity, or from the app link given as
 * -Dlink, prints the visible text of the screen it reaches and writes a PNG of it.
 * Left out of the test run by the pom; run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = AppRunner.start(System.getProperty("link"))
        AppRunner.backend?.let { println("Backend stand-in: ${it.baseUrl}") }
        println("Screen: ${activity.javaClass.simpleName}\n" + AppRunner.screenText())
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
