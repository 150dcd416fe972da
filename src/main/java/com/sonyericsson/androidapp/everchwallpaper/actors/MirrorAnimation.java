/*
 * Moves the renderable's bottom edge through three timed phases counted from startTime: from the
 * range's min up to max during entry, held at max while idle, and back down to min during exit.
 * Each update turns absolute time into a point and writes it through RangeF.getValue.
 */
package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * Moves a renderable's bottom edge in over the entry time, holds it while idle
 * and moves it back out over the exit time.
 */
public class MirrorAnimation extends ObjectHolder {
    private boolean mIsDone = false;
    private final RangeF mBottomRange;
    private final long mEntryDuration;
    private final long mIdleDuration;
    private final long mExitDuration;
    private final long mStopEntry;
    private final long mStopIdle;
    private final long mStopExit;

    public MirrorAnimation(Renderable renderable, RangeF bottomRange, long startTime,
            long entryDuration, long idleDuration, long exitDuration) {
        super(renderable);
        mBottomRange = bottomRange;
        mEntryDuration = entryDuration;
        mIdleDuration = idleDuration;
        mExitDuration = exitDuration;
        // Phases end at absolute times; e.g. start 1000, entry 500, idle 2000 and exit 500 give
        // 1500, 3500 and 4000.
        mStopEntry = mEntryDuration + startTime;
        mStopIdle = mStopEntry + mIdleDuration;
        mStopExit = mStopIdle + mExitDuration;
    }

    @Override
    public void update(long currentTime) {
        final float point;
        if (currentTime < mStopEntry) {
            final long timeLeft = mStopEntry - currentTime;
            // At time 1250 in that example, timeLeft is 250, so the point is 1 - 250/500 = 0.5.
            point = 1.0f - (float) timeLeft / mEntryDuration;
        } else if (currentTime < mStopIdle) {
            point = 1;
        } else {
            if (currentTime < mStopExit) {
                final long timeLeft = mStopExit - currentTime;
                point = (float) timeLeft / mExitDuration;
            } else {
                // Done is set only by an update at or past the exit end, and bottom is left at
                // min.
                mIsDone = true;
                point = 0;
            }
        }

        mRenderable.mBottom = mBottomRange.getValue(point);
    }

    @Override
    public boolean isDone() {
        return mIsDone;
    }
}
