package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * A Texture to render with.
 */
public class Texture {
    /**
     * Texture id value for a texture that has no OpenGL texture assigned.
     */
    public static final int NO_ID = -1;

    public static final int WEATHER_SUNNY = android.R.attr.state_checked;
    public static final int WEATHER_FOGGY = android.R.attr.state_enabled;
    public static final int WEATHER_CLOUDY = android.R.attr.state_pressed;
    public static final int WEATHER_RAINY = android.R.attr.state_focused;
    public static final int WEATHER_SNOWY = android.R.attr.state_window_focused;
    public static final int TIME_DAY = android.R.attr.state_active;
    public static final int TIME_DUSK = android.R.attr.state_middle;
    public static final int TIME_NIGHT = android.R.attr.state_last;
    public static final int TIME_DAWN = android.R.attr.state_first;

    /**
     * Package-private so Renderable reads them directly to build crop rects; zero until setSize.
     */
    int mWidth;
    int mHeight;
    /**
     * Stays NO_ID until setTexId; Renderable skips drawing while it does.
     */
    int mTexId = NO_ID;
    private final int mResId;

    /**
     * Creates a new Texture.
     *
     * @param resId the resource id.
     */
    public Texture(int resId) {
        // Only stored here; the GL texture id and the size are set separately.
        mResId = resId;
    }

    /**
     * Gets the height.
     *
     * @return the height (in pixels).
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Gets the width.
     *
     * @return the width (in pixels).
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Gets the texture id.
     *
     * @return the OpenGL texture id.
     */
    public int getTexId() {
        return mTexId;
    }

    /**
     * Sets the assigned texture id.
     *
     * @param id the texture id to assign.
     */
    public void setTexId(int id) {
        mTexId = id;
    }

    /**
     * Gets the resource id.
     *
     * @return the assigned Android resource id.
     */
    public int getResId() {
        return mResId;
    }

    /**
     * Sets the dimensions of the texture.
     *
     * @param width the width of the texture (in pixels).
     * @param height the height of the texture (in pixels).
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

}
