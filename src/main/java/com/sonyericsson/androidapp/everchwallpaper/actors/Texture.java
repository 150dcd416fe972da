package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * A Texture to render with.
 */
public class Texture {
    /**
     * Texture id value for a texture that has no OpenGL texture assigned.
     */
    public static final int NO_ID = -1;

    public static final int WEATHER_SUNNY = 16842912;
    public static final int WEATHER_FOGGY = 16842910;
    public static final int WEATHER_CLOUDY = 16842919;
    public static final int WEATHER_RAINY = 16842908;
    public static final int WEATHER_SNOWY = 16842909;
    public static final int TIME_DAY = 16842914;
    public static final int TIME_DUSK = 16842917;
    public static final int TIME_NIGHT = 16842918;
    public static final int TIME_DAWN = 16842916;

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
