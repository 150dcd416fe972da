package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * For objects that transform over time between two states.
 */
public interface Interpolatable {
    /**
     * Called with each update to allow this object to update its internal state.
     *
     * @param currentTime The current update tick.
     */
    public void update(long currentTime);

    /**
     * Called if the interpolator job is done.
     *
     * @return true if is done.
     */
    boolean isDone();
}
