/*
 * Shows the wallpapers of MainActivity.wallpapersList in a ViewPager, starting at the position in
 * its arguments, and wires the download, share, favorite and set buttons to PagerViewModel for the
 * current page. Download, share and set need write-storage permission. When it is missing, request
 * codes 1, 2 and 3 record which action to run once onRequestPermissionsResult reports a grant. The
 * favorite icon is refreshed for the first page and on every page change. A "Result" key in the
 * arguments marks a launch for a result: download and share are hidden, and pickImage is passed to
 * setWallpaper.
 */
package com.renbelix.wallpapers.ui.pager

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.renbelix.wallpapers.R
import com.renbelix.wallpapers.service.adapter.ViewPagerAdapter
import com.renbelix.wallpapers.service.model.Wallpaper
import com.renbelix.wallpapers.ui.main.MainActivity
import com.renbelix.wallpapers.utils.Const

class PagerFragment : Fragment() {

    companion object {
        fun newInstance() = PagerFragment()
    }

    private lateinit var viewpager: ViewPager
    /**
     * True only when the arguments hold a "Result" key; forwarded to setWallpaper unchanged.
     */
    private var pickImage = false
    private var position: Int = 0
    private lateinit var pagerViewModel: PagerViewModel
    private lateinit var wallpapersList: List<Wallpaper>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.pager_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // PagerActivity copies this value from its intent extras, where
        // MainViewModel.showWallpaper put it.
        position = arguments?.get(Const.bundle_wallpaper_position) as Int
        pagerViewModel = ViewModelProviders.of(this).get(PagerViewModel::class.java)
        wallpapersList = MainActivity.wallpapersList
        // The pager is looked up through the activity's view tree, which includes this fragment's
        // inflated layout.
        viewpager = activity!!.findViewById(R.id.viewPager)
        viewpager.adapter = ViewPagerAdapter(activity!!)
        // Set after the adapter is attached, since ViewPager ignores a current item while it has
        // no adapter.
        viewpager.currentItem = position
        // The page listener is added further down, so the opening page's favorite icon is set here
        // explicitly.
        pagerViewModel.validateFavoriteImage(activity!!, viewpager.currentItem, view!!.findViewById(R.id.imageViewFavorite))

        if (arguments != null) {
            // Only the key's presence matters; its value is never read.
            if (arguments!!.containsKey("Result")) {
                pickImage = true
                hideButtons()
            }
        }

        view!!.findViewById<ImageView>(R.id.imageViewDownload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isStoragePermissionGranted(1)) {
                    pagerViewModel.downloadImage(activity!!, viewpager.currentItem)
                }
            }
        })

        view!!.findViewById<ImageView>(R.id.imageViewShare).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isStoragePermissionGranted(2)) {
                    pagerViewModel.shareImage(activity!!, viewpager.currentItem)
                }
            }
        })

        view!!.findViewById<ImageView>(R.id.imageViewFavorite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The icon is toggled first, then the favorite state of the current wallpaper is
                // stored.
                pagerViewModel.toggleFavoriteImage(activity!!, viewpager.currentItem, this@PagerFragment.view!!.findViewById(R.id.imageViewFavorite))
                pagerViewModel.setFavorite(activity!!, viewpager.currentItem)
            }
        })

        view!!.findViewById<ImageView>(R.id.imageViewSet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isStoragePermissionGranted(3)) {
                    pagerViewModel.setWallpaper(activity!!, viewpager.currentItem, pickImage)
                }
            }
        })

        // Keeps the favorite icon matched to whichever page becomes selected.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                pagerViewModel.validateFavoriteImage(
                        activity?.applicationContext!!,
                        position,
                        view!!.findViewById(R.id.imageViewFavorite)
                )
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        })

    }

    private fun hideButtons() {
        // GONE also frees their space in the layout.
        view!!.findViewById<ImageView>(R.id.imageViewDownload).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.imageViewShare).visibility = View.GONE
    }

    /**
     * Returns true only when the permission is already held. Otherwise this fragment requests it
     * with the tapped button's code, so the answer comes to onRequestPermissionsResult below, and
     * returns false.
     */
    private fun isStoragePermissionGranted(requestCode: Int): Boolean {
        // Runtime permission checks only exist from API 23.
        return if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
                false
            }
        } else {
            //permission is automatically granted on sdk<23 upon installation
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A granted result carries out the tapped button's action on the current page's image. An
        // empty or denied result does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Request code 1 and any unknown code fall through to download.
            when (requestCode) {
                2 -> pagerViewModel.shareImage(activity!!, viewpager.currentItem)
                3 -> pagerViewModel.setWallpaper(activity!!, viewpager.currentItem, pickImage)
                else -> pagerViewModel.downloadImage(activity!!, viewpager.currentItem)
            }
        }
    }

}
