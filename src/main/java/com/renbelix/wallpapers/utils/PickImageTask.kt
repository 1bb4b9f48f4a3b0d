/*
 * Downloads an image by URL, writes it as a JPEG into shared storage, hands it to the
 * PagerActivity that started the task as the "result" extra and finishes that activity.
 * doInBackground fetches the bitmap through Glide, and saveImage uses MediaStore on Android 10 and
 * later or a plain file before that, each branch ending in the matching pickImage overload. Any
 * failure before that point is only printed.
 */
package com.renbelix.wallpapers.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renbelix.wallpapers.ui.pager.PagerActivity
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

/**
 * Unit result and no onPostExecute: every effect, including finishing the activity, happens inside
 * doInBackground.
 */
class PickImageTask(context: Context) : AsyncTask<String, Void, Unit>()
{
    /**
     * Held weakly so a pending task does not keep the activity alive; if it is collected first,
     * doInBackground does nothing.
     */
    private val mContext = WeakReference(context)

    override fun doInBackground(vararg params: String)
    {
        val imageUrl = params[0]

        // Skipping the memory and disk caches downloads the full image each time and keeps the
        // bitmap out of Glide's caches.
        val myOptions = RequestOptions()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)

        mContext.get()?.let {
            try
            {
                // submit().get() blocks until the bitmap is ready, so this may only run off the
                // main thread; a failed load or write leaves the activity open with no result.
                val bitmap = Glide.with(it)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(myOptions)
                    .submit().get()

                saveImage(bitmap, it)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }

    private fun saveImage(bitmap: Bitmap, context: Context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            val contentValues = contentValues()

            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Wallpapers")
            // The entry stays hidden from other apps while IS_PENDING is set, until the update
            // below clears it.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, true)

            // insert returns null when the row cannot be created; then nothing further happens and
            // no result is set.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            if (uri != null)
            {
                if (!saveImageToStream(bitmap, context.contentResolver.openOutputStream(uri)))
                    return

                // Reuses the same ContentValues, so the other fields are written again along with
                // IS_PENDING false.
                context.contentResolver.update(uri, contentValues.apply {
                    put(MediaStore.Images.Media.IS_PENDING, false)
                }, null, null)

                // call pick image
                pickImage(context, uri)
            }
        }
        else
        {
            // Before Android 10 the file goes straight into a Wallpapers folder at the external
            // storage root.
            val directory = File(Environment.getExternalStorageDirectory().toString() + File.separator + "Wallpapers")

            if (!directory.exists())
                directory.mkdirs()

            // Named by the current epoch milliseconds plus .jpg.
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            val file = File(directory, fileName)

            if (!saveImageToStream(bitmap, FileOutputStream(file)))
                return

            if (file.absolutePath != null)
            {
                val contentValues = contentValues()
                // DATA registers the written file's path with MediaStore so other apps can find
                // it; the uri insert returns is not used.
                contentValues.put(MediaStore.Images.Media.DATA, file.absolutePath)

                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                // call pick image
                pickImage(
                    context,
                    file.absolutePath
                )
            }
        }
    }

    private fun contentValues() : ContentValues
    {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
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

    private fun pickImage(context: Context, uri: Uri)
    {
        // Replaces the VM policy for the whole process with one that has no checks, not only for
        // this call.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        val intent = Intent()
        intent.putExtra("result", uri)

        // A context that is not a PagerActivity throws ClassCastException here, which the catch in
        // doInBackground only prints.
        val currentActivity = context as PagerActivity

        // An activity embedded in a parent reports its result through that parent, so the result
        // is set there.
        if (currentActivity.parent == null)
            currentActivity.setResult(Activity.RESULT_OK, intent)
        else
            currentActivity.parent.setResult(Activity.RESULT_OK, intent)

        // finish delivers the result to the activity that started this one.
        currentActivity.finish()
    }

    private fun pickImage(context: Context, absolutePath: String)
    {
        // a blank VM policy lets the file:// uri leave the app
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        val intent = Intent()
        intent.putExtra("result", Uri.parse("file://$absolutePath"))

        val currentActivity = context as PagerActivity

        if (currentActivity.parent == null)
            currentActivity.setResult(Activity.RESULT_OK, intent)
        else
            currentActivity.parent.setResult(Activity.RESULT_OK, intent)

        currentActivity.finish()
    }
}
