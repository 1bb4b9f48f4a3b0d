/*
 * Shows a grid of wallpaper thumbnails, either the favorites or the list for
 * MainActivity.selectedCategory, chosen by a boolean argument. It takes the list LiveData from the
 * MainViewModel scoped to the activity, so it shares that model with MainFragment and
 * MainActivity. Each emission of the list replaces the adapter with a new WallpapersAdapter built
 * from the whole list.
 */
package com.renbelix.wallpapers.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.adapter.WallpapersAdapter
import com.renbelix.wallpapers.utils.Const

/**
 * Thumbnails of the selected category, or of the favorites when the "favoriteList" argument is
 * true.
 */
class ListFragment : Fragment() {

    companion object {
        /**
         * No arguments are set here, so whoever adds this fragment must supply a Bundle; otherwise
         * arguments!! in onActivityCreated throws.
         */
        fun newInstance() = ListFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.list_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as MainActivity
        // Scoped to the activity, not the fragment, so the same model instance serves every
        // fragment of MainActivity.
        val mainViewModel = ViewModelProviders.of(activity)[MainViewModel::class.java]
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.wallpapers_span_count))
        val wallpapers = if (arguments!!.getBoolean(Const.bundle_favorite_list))
            // Reading selectedCategory throws if no category tap has set it yet, because it is
            // lateinit.
            mainViewModel.getFavoritesList(activity)
        else
            mainViewModel.getWallpapersList(MainActivity.selectedCategory)
        // Bound to the view's lifecycle, so a destroyed view gets no more updates, and a recreated
        // view observes again.
        wallpapers.observe(viewLifecycleOwner, Observer {
            recyclerView.adapter = WallpapersAdapter(it, activity)
        })
    }
}
