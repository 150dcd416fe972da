/*
 * A float interval that can be sampled at random or linearly.
 */
package com.sonyericsson.androidapp.everchwallpaper.actors;

public class RangeF {
    public float min;
    public float max;

    public RangeF(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getRandom() {
        return (float) (min + Math.random() * (max - min));
    }

    /**
     * Point 0 gives min and 1 gives max; e.g. 10..20 at 0.25 gives 12.5.
     */
    public float getValue(float point) {
        return min + (max - min) * point;
    }

    public float getSpan() {
        return max - min;
    }
}
