/*
 * Downloads an image by URL in the background, saves it as a JPEG in the shared pictures
 * collection, and opens a share chooser for it. doInBackground fetches the bitmap with Glide and
 * passes it to saveImage. saveImage picks a MediaStore route or a direct file route by API level.
 * Only after a successful write does it call the matching shareImage overload, with either a
 * content URI or a file path. Both routes take their common columns from contentValues and write
 * through saveImageToStream.
 */
package com.renbelix.wallpapers.utils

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

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

class ShareImageTask : AsyncTask<String, Any?, Unit> {

    /**
     * If the referent has been cleared, doInBackground does nothing.
     */
    private var mContext: WeakReference<Context>

    constructor(context: Context) {
        mContext = WeakReference(context)
    }

    override fun doInBackground(vararg params: String) {
        val imageUrl: String = params[0]
        val options: RequestOptions = RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
        mContext.get()?.let { context ->
            // A failed load or write shares nothing.
            try {
                val bitmap: Bitmap = Glide.with(context).asBitmap()
                        .load(imageUrl)
                        .apply(options)
                        .submit()
                        .get()
                saveImage(bitmap, context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun saveImage(bitmap: Bitmap, context: Context) {
        // From Android 10 on, the image is inserted through MediaStore into Pictures/Wallpapers.
        // IS_PENDING is true during the write and is set back to false by the update once the
        // bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = contentValues()
            contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Wallpapers")
            contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, true)
            val insertedImage: Uri? = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (insertedImage != null) {
                // On a failed write this returns early, leaving IS_PENDING true and sharing
                // nothing.
                if (!saveImageToStream(bitmap, context.contentResolver.openOutputStream(insertedImage))) {
                    return
                }
                contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, false)
                context.contentResolver.update(insertedImage, contentValues, null, null)
                // Shares the content URI returned by insert.
                context.shareImage(insertedImage)
            }
        } else {
            // Before Android 10, the file is written directly into a Wallpapers folder at the
            // external storage root.
            val directory = File(Environment.getExternalStorageDirectory().toString() + File.separator + "Wallpapers")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // Saves made in different milliseconds get different names.
            val filename: String = "${System.currentTimeMillis()}.jpg"
            val file = File(directory, filename)
            if (!saveImageToStream(bitmap, FileOutputStream(file))) {
                return
            }
            if (file.absolutePath != null) {
                val values: ContentValues = contentValues()
                // Recording the absolute path in DATA registers the file with the media store. The
                // URI returned by the insert is not used; sharing uses the file path instead.
                values.put(MediaStore.Images.ImageColumns.DATA, file.absolutePath)
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                context.shareImage(file.absolutePath)
            }
        }
    }

    private fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so only the first value
        // is divided. For example, 12,345 ms gives 12.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
        return values
    }

    // Returns whether the image was written.
    private fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?): Boolean {
        // openOutputStream can return null, and a null stream gives false.
        if (outputStream != null) {
            try {
                // Quality 100 is the highest JPEG quality; the stream is closed even if compress
                // throws.
                return outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Installs a default VM policy before sending, as the file-path overload does.
     */
    private fun Context.shareImage(uri: Uri) {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
        startActivity(Intent.createChooser(shareIntent, "Share Image").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun Context.shareImage(absolutePath: String) {
        // A default VM policy lets a file:// URI be passed to other apps
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, Uri.parse("file://$absolutePath"))
        }
        startActivity(Intent.createChooser(shareIntent, "Share Image").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
