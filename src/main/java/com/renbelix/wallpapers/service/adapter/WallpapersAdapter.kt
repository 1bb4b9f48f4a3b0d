/*
 * Shows wallpapers as square thumbnails in a grid. Each square's side is the parent width divided
 * by the configured span count. Each bind loads the thumbnail url into the holder's image view,
 * with placeholder and error drawables, a crossfade and center crop. A tap asks the
 * activity-scoped MainViewModel to show the wallpaper at that position, passing the tapped image
 * view along.
 */
package com.renbelix.wallpapers.service.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.ui.main.MainActivity
import com.renbelix.wallpapers.ui.main.MainViewModel

/**
 * The click handler casts context to MainActivity, so the adapter must be built with one.
 */
class WallpapersAdapter(private val wallpapers: List<Wallpaper>, private val context: Context) :
    RecyclerView.Adapter<WallpapersAdapter.WallpapersViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpapersViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_wallpaper_thumbnail, parent, false)
        // Height and width are both set to this size, so a 1080 px parent with a span count of 4
        // gives 270 px squares.
        val itemSize = parent.measuredWidth / context.resources.getInteger(R.integer.wallpapers_span_count)
        itemView.layoutParams.run {
            height = itemSize
            width = itemSize
        }
        return WallpapersViewHolder(itemView)
    }

    override fun getItemCount(): Int = wallpapers.size

    override fun onBindViewHolder(holder: WallpapersViewHolder, position: Int) {
        val requestOptions = RequestOptions()
            .placeholder(R.drawable.round_image_black_48dp)
            .error(R.drawable.round_broken_image_black_48dp)
        // Loading into the ImageView itself makes Glide cancel the holder's previous request when
        // the holder is rebound.
        Glide.with(context)
            .load(wallpapers[position].thumbnailUrl)
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .apply(requestOptions)
            .apply(RequestOptions().centerCrop())
            .into(holder.wallpaperImage)

        holder.itemView.setOnClickListener {
            val mainViewModel =
                ViewModelProviders.of(context as MainActivity)[MainViewModel::class.java]
            // The position comes from this bind, and the thumbnail view is passed along with it.
            mainViewModel.showWallpaper(context, position, holder.wallpaperImage)
        }
    }

    class WallpapersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var wallpaperImage: ImageView = view.findViewById(R.id.imageViewWallpaper)
    }
}
