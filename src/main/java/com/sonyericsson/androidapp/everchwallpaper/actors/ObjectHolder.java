package com.sonyericsson.androidapp.everchwallpaper.actors;

/**
 * Base class for interpolations that keep references to Renderables
 */
abstract public class ObjectHolder implements Interpolatable {
    /**
     * Subclasses write this renderable's position fields directly, so changes show at its next
     * draw.
     */
    protected final Renderable mRenderable;

    public ObjectHolder(Renderable renderable) {
        mRenderable = renderable;
    }

    /**
     * Return the object that is being interpolated.
     *
     * @return the Renderable.
     */
    public Renderable getRenderable() {
        return mRenderable;
    }
}
