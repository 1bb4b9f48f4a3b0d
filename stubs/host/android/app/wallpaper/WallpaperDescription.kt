// Host fix, not the platform's class: Robolectric 4.18.1's ShadowWallpaperManager names this class
// of Android 16 in its methods, and android-all 15 lacks it, so WallpaperManager could not load on
// SDK 35. An empty class lets the shadow load; nothing here creates or reads one.
package android.app.wallpaper

class WallpaperDescription
