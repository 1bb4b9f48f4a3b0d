/*
 * First screen: a grid of categories, fed by the activity-scoped MainViewModel's categories
 * LiveData. Each emission replaces the adapter with a new CategoriesAdapter holding the whole
 * list. The adapter gets the activity, and a tap on a category in the grid leads on to that
 * category's thumbnails.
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
import com.renbelix.wallpapers.service.adapter.CategoriesAdapter

/**
 * The categories grid, the first screen.
 */
class MainFragment : Fragment() {

    companion object {
        fun newInstance() = MainFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.list_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as MainActivity
        // Restores the app name when back returns here from a category or favorites list, whose
        // titles differ ("Colors", "Favorite" in the tests).
        activity.supportActionBar?.setTitle(R.string.app_name)
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.categories_span_count))
        // Observed with the view's lifecycle, so going back re-observes and refills the grid from
        // the model's current value.
        ViewModelProviders.of(activity)[MainViewModel::class.java].getCategories().observe(viewLifecycleOwner, Observer {
            recyclerView.adapter = CategoriesAdapter(it, activity)
        })
    }
}
