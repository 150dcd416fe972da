/*
 * Holds a renderable without changing it until an update sees a time after endTime.
 */
package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * An animation engine that just waits until done.
 */
public class ObjectTimer extends ObjectHolder {
    private boolean mIsDone = false;
    private final long mEndTime;

    public ObjectTimer(Renderable renderable, long endTime) {
        super(renderable);
        mEndTime = endTime;
    }

    @Override
    public void update(long currentTime) {
        // A time equal to endTime does not finish it yet.
        if (currentTime > mEndTime) {
            mIsDone = true;
        }
    }

    @Override
    public boolean isDone() {
        return mIsDone;
    }

}
