/*
 * doInBackground downloads the bitmap through Glide and hands it to saveImage, whose Boolean
 * becomes the task result; onPostExecute turns that into the saved or not saved toast. The storage
 * steps match PickImageTask: a pending MediaStore entry on Android 10 and later, a file in a
 * Wallpapers folder at the external storage root before that.
 */
package com.renbelix.wallpapers.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renbelix.wallpapers.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

/**
 * Downloads an image and saves it to shared storage under Wallpapers, showing a toast that tells
 * whether it was saved.
 */
class SaveImageTask(context: Context) : AsyncTask<String, Void, Boolean>()
{
    /**
     * Weak so the task does not keep the activity alive; doInBackground and onPostExecute both
     * check it before use.
     */
    private val mContext = WeakReference(context)

    override fun doInBackground(vararg params: String): Boolean
    {
        val imageUrl = params[0]

        // With memory and disk caching off, each save downloads the image again.
        val myOptions = RequestOptions()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)

        // A failed download or write gives false, which the toast reports.
        return mContext.get()?.let { context ->
            try
            {
                val bitmap = Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(myOptions)
                    .submit().get()

                saveImage(bitmap, context)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    override fun onPostExecute(result: Boolean)
    {
        super.onPostExecute(result)

        // Runs on the main thread after the background work ends; nothing is shown if the
        // activity is gone by then.
        mContext.get()?.let {
            Toast.makeText(it, it.getString(if (result) R.string.image_saved else R.string.image_not_saved), Toast.LENGTH_LONG).show()
        }
    }

    private fun saveImage(bitmap: Bitmap, context: Context): Boolean
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            val contentValues = contentValues()

            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Wallpapers")
            contentValues.put(MediaStore.Images.Media.IS_PENDING, true)

            // A null uri skips the write and makes the method return false.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            if (uri != null)
            {
                // A failed write leaves the entry pending, hidden from other apps.
                if (!saveImageToStream(bitmap, context.contentResolver.openOutputStream(uri)))
                    return false

                // Clearing IS_PENDING publishes the entry; the same ContentValues are written
                // again with it.
                context.contentResolver.update(uri, contentValues.apply {
                    put(MediaStore.Images.Media.IS_PENDING, false)
                }, null, null)
            }
            return uri != null
        }
        else
        {
            val directory = File(Environment.getExternalStorageDirectory().toString() + File.separator + "Wallpapers")

            if (!directory.exists())
                directory.mkdirs()

            val fileName = System.currentTimeMillis().toString() + ".jpg"
            val file = File(directory, fileName)

            // FileOutputStream throws if the folder could not be created; doInBackground catches
            // that and returns false.
            if (!saveImageToStream(bitmap, FileOutputStream(file)))
                return false

            if (file.absolutePath != null)
            {
                val contentValues = contentValues()
                contentValues.put(MediaStore.Images.Media.DATA, file.absolutePath)

                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            }
            // True once the file is written, whatever the MediaStore insert above returns.
            return true
        }
    }

    private fun contentValues() : ContentValues
    {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds: at 12,345 ms they get 12 and
        // 12345.
        contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

        return contentValues
    }

    /**
     * Returns whether the image was written.
     */
    private fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?): Boolean
    {
        if (outputStream != null)
        {
            try
            {
                // Quality 100 keeps the most detail; the stream is closed even if compress throws.
                return outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
        return false
    }
}
