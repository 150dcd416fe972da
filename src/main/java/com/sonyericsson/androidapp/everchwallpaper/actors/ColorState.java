package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * A mutable color and alpha. Can be used to fade/tint {@link Renderable} images and,
 * potentially, other things such as third-party particle systems drawn using OpenGL.
 */
public class ColorState {
    /**
     * Default id identifying to which system this ColorState belongs.
     */
    public static final int NO_ID = -1;
    /**
     * A default color that does not transform any existing colors (all components 1.0f).
     */
    public static final ColorState DEFAULT_COLOR = new ColorState(NO_ID);

    /**
     * Red intensity (0.0-1.0).
     */
    public float mRed = 1.0f;

    /**
     * Green intensity (0.0-1.0).
     */
    public float mGreen = 1.0f;

    /**
     * Blue intensity (0.0-1.0).
     */
    public float mBlue = 1.0f;

    /**
     * Alpha intensity (0.0-1.0).
     */
    public float mAlpha = 1.0f;

    final int mId;

    /**
     * Creates a state with default values.
     *
     * @param id the system-specific id that this state belongs to.
     */
    public ColorState(int id) {
        mId = id;
    }

    /**
     * Creates a state with a specific value.
     *
     * @param id the system-specific id that this state belongs to.
     * @param argb A 32-bit color in 0xAARRGGBB form.
     */
    public ColorState(int id, int argb) {
        this(id);
        // The id is assigned first; setColor then overwrites the default 1.0 components.
        setColor(argb);
    }

    /**
     * The id that this state belongs to.
     *
     * @return the id.
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets all components at once.
     *
     * @param argb A 32-bit color in 0xAARRGGBB form.
     */
    public void setColor(int argb) {
        // Masking with 0xff drops the sign bits the arithmetic shift copies in, so alpha 0xFF
        // stays 255 rather than -1.
        final int a = (argb >> 24) & 0xff;
        final int r = (argb >> 16) & 0xff;
        final int g = (argb >> 8) & 0xff;
        final int b = argb & 0xff;
        // Example: 0x80FF0000 gives alpha 128/255, red 1.0, green and blue 0.
        mAlpha = a / 255f;
        mRed = r / 255f;
        mGreen = g / 255f;
        mBlue = b / 255f;
    }
}
