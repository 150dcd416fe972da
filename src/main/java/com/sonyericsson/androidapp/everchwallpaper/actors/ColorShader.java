package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * Fades between two colors that affects a {@link ColorState}.
 */
public class ColorShader implements Interpolatable {
    /**
     * Fade length in seconds; update adds elapsed seconds to mProgress and compares it against
     * this.
     */
    public static final float SHADER_DURATION = 3.0f;

    private float mDeltaRed = 0;
    private float mDeltaGreen = 0;
    private float mDeltaBlue = 0;
    private float mDeltaAlpha = 0;
    private final float mRed;
    private final float mGreen;
    private final float mBlue;
    private final float mAlpha;
    float mProgress = 0;
    private final ColorState mColorState;
    private long mLastUpdate;

    /**
     * Creates a color transition between a {@link ColorState} and a new color.
     *
     * @param color the {@link ColorState} to fade/tint.
     * @param red the target red (0-255).
     * @param green the target green (0-255).
     * @param blue the target blue (0-255).
     * @param alpha the target alpha (0-255).
     * @param startTime the starting millisecond tick.
     */
    public ColorShader(ColorState color, int red, int green, int blue, int alpha, long startTime) {
        if (color == null) {
            throw new IllegalArgumentException("ColorState must not be null");
        }
        mColorState = color;
        mRed = red / 255f;
        mGreen = green / 255f;
        mBlue = blue / 255f;
        mAlpha = alpha / 255f;

        // Deltas are taken once from the state's current color, so the fade always starts from the
        // color the state had at construction, even if something else changes it later.
        mDeltaRed = mRed - color.mRed;
        mDeltaGreen = mGreen - color.mGreen;
        mDeltaBlue = mBlue - color.mBlue;
        mDeltaAlpha = mAlpha - color.mAlpha;
        mLastUpdate = startTime;
    }

    @Override
    public void update(long currentTime) {
        final float time = (currentTime - mLastUpdate);
        // Elapsed milliseconds since the last tick, in seconds: ticks 500 ms apart add 0.5, so the
        // fade ends after six such ticks.
        mProgress += time / 1000f;
        mLastUpdate = currentTime;
        final float r, g, b, a;
        // Once past the duration the target is written exactly, so a late tick that jumps past 3 s
        // cannot overshoot.
        if (mProgress >= SHADER_DURATION) {
            r = mRed;
            g = mGreen;
            b = mBlue;
            a = mAlpha;
        } else {
            // d falls from 1 to 0; at progress 1.5 s d is 0.5, so each component is halfway from
            // start to target.
            final float d = 1.0f - mProgress / SHADER_DURATION;
            r = mRed - mDeltaRed * d;
            g = mGreen - mDeltaGreen * d;
            b = mBlue - mDeltaBlue * d;
            a = mAlpha - mDeltaAlpha * d;
        }
        mColorState.mRed = r;
        mColorState.mGreen = g;
        mColorState.mBlue = b;
        mColorState.mAlpha = a;
    }

    @Override
    public boolean isDone() {
        return mProgress >= SHADER_DURATION;
    }

    /**
     * Gets the {@link ColorState} that affects a {@link Renderable}.
     *
     * @return the affected {@link ColorState}.
     */
    public ColorState getColorstate() {
        return mColorState;
    }
}
