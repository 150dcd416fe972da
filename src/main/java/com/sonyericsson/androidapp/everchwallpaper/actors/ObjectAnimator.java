/*
 * Slides the renderable's left edge by speed units per second, using the time since the previous
 * update. It is done once left passes the range bound on the side it moves toward.
 */
package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * An animation engine that moves objects horizontally at a constant speed.
 */
public class ObjectAnimator extends ObjectHolder {
    private final RangeF mLeftRange;
    private final float mSpeed;
    private long mLastUpdate;

    public ObjectAnimator(Renderable renderable, RangeF leftRange,
            float speed, long startTime) {
        super(renderable);
        mLeftRange = leftRange;
        mSpeed = speed;
        mLastUpdate = startTime;
    }

    @Override
    public void update(long currentTime) {
        final float timeDiff = currentTime - mLastUpdate;
        mRenderable.mLeft += mSpeed * (timeDiff / 1000f);
        mLastUpdate = currentTime;
    }

    @Override
    public boolean isDone() {
        // A negative speed finishes below min; zero or a positive speed finishes above max.
        return mSpeed < 0 ? mRenderable.mLeft < mLeftRange.min
                : (mRenderable.mLeft > mLeftRange.max);
    }

}
