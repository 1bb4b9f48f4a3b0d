/*
 * Binds a list of categories into a grid, one cell per category, each cell as wide as the parent
 * divided by the configured span count. Each bind sets the title from a string resource chosen by
 * the category id and shows the count. It then loads the icon as a bitmap and takes the bitmap's
 * dominant color for the icon, card and count text. The holder keeps its current Glide target so
 * the next bind can cancel it. A tap stores the category in MainActivity.selectedCategory, asks
 * MainViewModel to show its wallpapers and reports the view to analytics.
 */
package com.renbelix.wallpapers.service.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.model.Category
import com.renbelix.wallpapers.ui.main.MainActivity
import com.renbelix.wallpapers.ui.main.MainViewModel
import com.renbelix.wallpapers.utils.AnalyticsHelper

/**
 * The click handler casts context to MainActivity, so the adapter must be built with one.
 */
class CategoriesAdapter(private val categories: List<Category>, private val context: Context) :
    RecyclerView.Adapter<CategoriesAdapter.CategoriesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_category_grid, parent, false)
        // The parent's measured width is split evenly, so 1080 px with a span count of 3 gives 360
        // px per cell.
        val itemWidth = parent.measuredWidth / context.resources.getInteger(R.integer.categories_span_count)
        // Only the width is set; the height stays as the item layout defines it.
        itemView.layoutParams.run {
            width = itemWidth
        }
        return CategoriesViewHolder(itemView)
    }

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: CategoriesViewHolder, position: Int) {
        holder.apply {
            // Titles come from resources keyed by the id string. Any id not listed gets an empty
            // title, and that same text is later passed on click.
            title.text = when (categories[position].id) {
                "1" -> context.getString(R.string.category_1)
                "2" -> context.getString(R.string.category_2)
                "4" -> context.getString(R.string.category_4)
                "5" -> context.getString(R.string.category_5)
                "6" -> context.getString(R.string.category_6)
                "7" -> context.getString(R.string.category_7)
                "8" -> context.getString(R.string.category_8)
                "9" -> context.getString(R.string.category_9)
                "10" -> context.getString(R.string.category_10)
                "11" -> context.getString(R.string.category_11)
                "12" -> context.getString(R.string.category_12)
                "13" -> context.getString(R.string.category_13)
                "14" -> context.getString(R.string.category_14)
                "15" -> context.getString(R.string.category_15)
                else -> ""
            }
            count.text = categories[position].count.toString()

            // The holder's earlier load is cancelled, so a late result can't overwrite this item.
            // An empty icon url skips loading, so a recycled holder keeps the previous item's icon
            // and colors.
            Glide.with(context).clear(iconTarget)
            if (categories[position].iconUrl.isNotEmpty()) {
                // The returned target is kept on the holder, which is what lets the clear call on
                // this holder's next bind find the request.
                iconTarget = Glide.with(context)
                    .asBitmap()
                    .load(categories[position].iconUrl)
                    .transition(BitmapTransitionOptions.withCrossFade(200))
                    .into(object : SimpleTarget<Bitmap>() {
                        // A SimpleTarget receives the bitmap instead of a view, so this callback
                        // must put the bitmap into the view and play the crossfade itself.
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // The transition returns false when it has not put the bitmap into the
                            // view itself, and the bitmap is then set directly.
                            if (transition != null && !transition.transition(
                                    resource,
                                    BitmapImageViewTarget(imageView)
                                )
                            ) {
                                imageView.setImageBitmap(resource)
                            }

                            // generate() runs synchronously on the calling thread, which here is
                            // the thread Glide delivers results on.
                            val palette = Palette.from(resource).generate()

                            // The icon, the card background and the count text all take their
                            // colors from the dominant swatch; a bitmap with none, such as a
                            // mostly transparent icon, keeps the colors they have.
                            val swatch = palette.dominantSwatch ?: return
                            val rgb = swatch.rgb
                            imageView.setBackgroundColor(rgb)
                            background.setBackgroundColor(rgb)
                            count.setTextColor(swatch.bodyTextColor)
                        }
                    })
            }

            // The listener captures this bind's position and is replaced on every bind, so a
            // recycled holder never keeps an old category.
            itemView.setOnClickListener {
                // ViewModelProviders gives the activity-scoped MainViewModel, so this is the same
                // instance the activity's other code gets.
                val mainViewModel = ViewModelProviders.of(context as MainActivity)[MainViewModel::class.java]
                // The category is stored in MainActivity's static field before the view model is
                // asked to show the list.
                MainActivity.selectedCategory = categories[position]
                mainViewModel.showWallpapersList(context, title.text.toString())
                // The category id is reported, not the translated title.
                AnalyticsHelper.reportViewCategory(context, categories[position].id)
            }
        }
    }

    class CategoriesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var imageView: ImageView = view.findViewById(R.id.imageViewIcon)
        var title: TextView = view.findViewById(R.id.textViewTitle)
        var count: TextView = view.findViewById(R.id.textViewCount)
        var background: ConstraintLayout = view.findViewById(R.id.container)
        /**
         * Null until the first icon load. After that it holds the latest request, so a later bind
         * can clear it.
         */
        var iconTarget: Target<Bitmap>? = null
    }
}
