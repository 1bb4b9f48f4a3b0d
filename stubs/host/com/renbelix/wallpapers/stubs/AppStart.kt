// The start (README): launches the app with Host, prints what the categories grid shows and
// writes its screenshot to target/screenshot.png.
package com.renbelix.wallpapers.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbelix.wallpapers.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val activity = Host.launch()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        Host.settle {
            grid.childCount > 0 && (0 until grid.childCount).all {
                grid.getChildAt(it).findViewById<ImageView>(R.id.imageViewIcon).drawable != null
            }
        }
        for (i in 0 until grid.childCount) {
            val item = grid.getChildAt(i)
            println(item.findViewById<TextView>(R.id.textViewTitle).text.toString() + " " +
                    item.findViewById<TextView>(R.id.textViewCount).text)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
