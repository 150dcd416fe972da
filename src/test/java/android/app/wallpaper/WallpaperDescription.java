package android.app.wallpaper;

/**
 * Empty stand-in for the SDK 36 class that Robolectric's WallpaperManager shadow loads on SDK 35.
 */
public class WallpaperDescription {
}
