package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * The dimensions of a portion of a particular texture to be drawn.
 */
public class TextureDimens {
    private final int mLeft;
    private final int mBottom;
    private final int mWidth;
    private final int mHeight;
    private final float mTargetWidth;
    private final float mTargetHeight;

    /**
     * Creates a TextureDimens.
     * 
     * @param left The left-most position
     * @param bottom The bottom-most position
     * @param width The width of the rectangle
     * @param height The height of the rectangle
     * @param targetWidth The output width of the rectangle
     * @param targetHeight The output height of the rectangle
     */
    public TextureDimens(int left, int bottom, int width, int height,
            float targetWidth, float targetHeight) {
        mLeft = left;
        mBottom = bottom;
        mWidth = width;
        mHeight = height;
        mTargetWidth = targetWidth;
        mTargetHeight = targetHeight;
    }

    /**
     * Returns the current destination height of this rectangle.
     * 
     * @return The destination height
     */
    public float getTargetHeight() {
        return mTargetHeight;
    }

    /**
     * Returns the current destination width of this rectangle.
     * 
     * @return The destination width
     */
    public float getTargetWidth() {
        return mTargetWidth;
    }

    /**
     * Returns the source rect for this texture.
     * 
     * @return The source rect
     */
    public int[] getSrcRect() {
        return getSrcRect(false);
    }

    /**
     * Returns the source rect for this texture.
     * 
     * @param mirror Whether to mirror the region horizontally or not
     * @return The source rect
     */
    public int[] getSrcRect(boolean mirror) {
        // Order is left, bottom, width, height; height is always negated, so the crop starts at
        // mBottom and reads rows in reverse.
        final int[] params;
        if (mirror) {
            // Mirroring starts at the right edge with a negative width: left 10 and width 40 give
            // 50 and -40.
            params = new int[] {
                    mLeft + mWidth,
                    mBottom,
                    -mWidth,
                    -mHeight
            };
        } else {
            params = new int[] {
                    mLeft,
                    mBottom,
                    mWidth,
                    -mHeight
            };
        }
        // A new array on each call, so a Renderable wrapping it shares it with no other caller.
        return params;
    }
}
