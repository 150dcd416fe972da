/*
 * A long interval that can be sampled at random or linearly.
 */
package com.sonyericsson.androidapp.everchwallpaper.actors;

public class RangeL {
    public long min;
    public long max;

    public RangeL(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public long getRandom() {
        return (long) (min + Math.random() * (max - min));
    }

    /**
     * Only whole points exist: 0 gives min, 1 gives max, and 2 gives max plus the span.
     */
    public long getValue(long point) {
        return min + (max - min) * point;
    }

    public long getSpan() {
        return max - min;
    }
}
