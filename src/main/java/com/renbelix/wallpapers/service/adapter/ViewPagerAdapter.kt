/*
 * Supplies ViewPager pages, one for each entry in MainActivity's shared wallpapersList. The list
 * is read directly on every call rather than copied. Each page inflates an image view and loads
 * the wallpaper's full url as a bitmap, with placeholder and error drawables. It then sets the
 * view's background to the bitmap's dominant color. The inflated view is itself the key object
 * that instantiateItem returns. That is why isViewFromObject compares by identity and destroyItem
 * removes it by casting.
 */
package com.renbelix.wallpapers.service.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.palette.graphics.Palette
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.ui.main.MainActivity

class ViewPagerAdapter(private val context: Context) : PagerAdapter() {

    private var layoutInflater: LayoutInflater? = null

    /**
     * The count follows the shared list. After that list changes, the pager must be notified
     * before it sees the new size.
     */
    override fun getCount(): Int = MainActivity.wallpapersList.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated without a parent, so the layout root's layout attributes are not applied.
        // addView below gives it the container's default params.
        val view = layoutInflater!!.inflate(R.layout.item_view_pager_image, null)
        val image = view.findViewById<ImageView>(R.id.imageView)
        val requestOptions = RequestOptions()
            .placeholder(R.drawable.round_image_black_48dp)
            .error(R.drawable.round_broken_image_black_48dp)
        Glide.with(context)
            .asBitmap()
            .apply(requestOptions)
            .load(MainActivity.wallpapersList[position].url)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // This sets the bitmap directly when the crossfade transition did not put it
                    // into the view itself.
                    if (transition != null && !transition.transition(
                            resource,
                            BitmapImageViewTarget(image)
                        )
                    ) {
                        image.setImageBitmap(resource)
                    }

                    val palette = Palette.from(resource).generate()
                    // Black is used when the palette finds no dominant swatch.
                    val color = palette.getDominantColor(Color.BLACK)
                    image.setBackgroundColor(color)
                }
            })
        // The page must be added to the container before it is returned, as PagerAdapter expects.
        container.addView(view, 0)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the view returned by instantiateItem for this position.
        container.removeView(obj as View)
    }
}
