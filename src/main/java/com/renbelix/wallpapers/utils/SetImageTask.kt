/*
 * Downloads an image by URL on a background thread, fits it to the screen and sets it as the
 * device wallpaper, then reports the outcome with a toast. doInBackground fetches the bitmap with
 * Glide and passes it to setImage. setImage reads the display size and has returnBitmap compose a
 * bitmap of exactly that size. The Boolean from setImage becomes the task result that
 * onPostExecute receives. Only the first execute argument is used.
 */
package com.renbelix.wallpapers.utils

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.AsyncTask
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast

import androidx.palette.graphics.Palette

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renbelix.wallpapers.R

import java.io.IOException
import java.lang.ref.WeakReference

class SetImageTask
internal constructor(private val activity: Activity) : AsyncTask<String, Any?, Boolean>() {

    // If this reference has been cleared, doInBackground returns false without downloading
    // anything.
    private val mContext: WeakReference<Context> = WeakReference(activity.applicationContext)

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        // The toast is shown on the main thread after doInBackground finishes, and tells whether
        // the wallpaper was set.
        Toast.makeText(mContext.get(), mContext.get()?.getString(if (result) R.string.image_set else R.string.image_not_set), Toast.LENGTH_LONG).show()
    }

    override fun doInBackground(vararg params: String): Boolean {
        val imageUrl: String = params[0]
        // Skipping both the memory and disk caches makes every run fetch the image afresh.
        val options: RequestOptions = RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
        // A failed download gives false.
        return mContext.get()?.let { context ->
            try {
                // submit().get() blocks this worker thread until Glide delivers the full-size
                // bitmap, which is acceptable only because doInBackground runs off the main
                // thread.
                val bitmap: Bitmap = Glide.with(context).asBitmap()
                        .load(imageUrl)
                        .apply(options)
                        .submit()
                        .get()
                setImage(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    private fun setImage(bitmap: Bitmap): Boolean {
        val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(activity.applicationContext)
        val metrics = DisplayMetrics()
        val windowManager: WindowManager = activity.windowManager
        // The composed wallpaper is built to these exact pixel dimensions.
        windowManager.defaultDisplay.getMetrics(metrics)
        val width: Int = metrics.widthPixels
        val height: Int = metrics.heightPixels
        try {
            // An IOException leaves the current wallpaper unchanged, and gives false.
            wallpaperManager.setBitmap(returnBitmap(bitmap, width, height))
            // Requests a wallpaper the same size as the screen, matching the bitmap just set.
            wallpaperManager.suggestDesiredDimensions(width, height)
            return true
        } catch (ignored: IOException) {
            return false
        }
    }

    // Scales the image to the screen width and centres it vertically over its dominant colour
    private fun returnBitmap(originalImage: Bitmap, mWidth: Int, mHeight: Int): Bitmap {
        val wallpaper: Bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
        val originalWidth: Float = originalImage.width.toFloat()
        val originalHeight: Float = originalImage.height.toFloat()
        val canvas = Canvas(wallpaper)
        val palette = Palette.from(originalImage).generate()
        // Black is used when the palette finds no dominant colour; this fill shows in any band the
        // scaled image leaves uncovered.
        canvas.drawColor(palette.getDominantColor(0xFF000000.toInt()))
        // With a 1080x1920 screen and a 2160x2880 image, the scale is 0.5, giving a scaled height
        // of 1440 and a yTranslation of (1920-1440)/2 = 240. If the scaled image is taller than
        // the screen, yTranslation is negative and the image is cropped equally at the top and
        // bottom.
        val scale: Float = mWidth / originalWidth
        val xTranslation = 0.0f
        val yTranslation: Float = (mHeight - originalHeight * scale) / 2.0f

        val transformation = Matrix()
        transformation.postTranslate(xTranslation, yTranslation)
        // preScale is applied before the earlier postTranslate, so points are scaled first and
        // then shifted by yTranslation in screen pixels.
        transformation.preScale(scale, scale)
        val paint = Paint()
        paint.isFilterBitmap = true
        canvas.drawBitmap(originalImage, transformation, paint)
        return wallpaper
    }
}
