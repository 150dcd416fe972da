package com.sonyericsson.androidapp.everchwallpaper.actors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The Layer can be used to group sets of {@link Renderable}s.
 */
public class Layer {

    /**
     * An id value for a layer that has no id.
     */
    public static final int ID_NONE = -1;
    /**
     * An id value for GROUND_1 layer.
     */
    public static final int ID_GROUND_01 = 0;
    /**
     * An id value for GROUND_2 layer.
     */
    public static final int ID_GROUND_02 = 1;
    /**
     * An id value for GRASS layer.
     */
    public static final int ID_GRASS = 2;
    /**
     * An id value for SKY layer.
     */
    public static final int ID_SKY = 3;
    /**
     * An id value for WEATHER_SUN layer.
     */
    public static final int ID_WEATHER_SUN = 4;
    /**
     * An id value for WEATHER_FOG layer.
     */
    public static final int ID_WEATHER_FOG = 5;
    /**
     * An id value for WEATHER_CLOUD layer.
     */
    public static final int ID_WEATHER_CLOUD = 6;
    /**
     * An id value for WEATHER_RAIN layer.
     */
    public static final int ID_WEATHER_RAIN = 7;
    /**
     * An id value for LEAVES layer.
     */
    public static final int ID_LEAVES = 8;

    /**
     * Kept sorted by Renderable depth, highest first, on every add, so it is also the draw order.
     */
    private final List<Renderable> mRenderables;
    private final float mWidth;
    private float mOffsetX;
    private int mScreenWidth;
    private final int mId;

    /**
     * Creates a new layer with the supplied width.
     *
     * @param width the width of the layer.
     */
    public Layer(float width) {
        this(width, ID_NONE);
    }

    /**
     * Creates a new layer with the supplied width and id
     *
     * @param width the width of the layer.
     * @param id the id of the layer.
     */
    public Layer(float width, int id) {
        mWidth = width;
        mRenderables = new ArrayList<Renderable>();
        mId = id;
    }

    /**
     * Draws all renderables.
     *
     * @param gl the OpenGL subsystem to draw with.
     */
    public void draw(GL10 gl) {
        // Drawn in list order, so later (lower-depth) renderables end up on top of earlier ones.
        for (Renderable r : mRenderables) {
            r.draw(gl, mOffsetX);
        }
    }

    /**
     * Sets the screen size.
     *
     * @param width the width of the screen.
     * @param height the height of the screen.
     */
    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        // The new screen width is only used at the next setOffset; until then the layer is drawn
        // unscrolled.
        mOffsetX = 0f;
    }

    /**
     * Sets the x-offset for the layer - used for scrolling.
     *
     * @param xOffset the x-offset (from 0.0 to 1.0) to scroll by.
     *            0.0 is the left edge of the current screen and 1.0 is the right edge.
     */
    public void setOffset(float xOffset) {
        // Only the part of the layer wider than the screen scrolls: width 960, screen 480 and
        // offset 0.5 shift drawing left by 240.
        mOffsetX = (mWidth - mScreenWidth) * xOffset;
    }

    /**
     * Adds a renderable to the layer.
     *
     * @param r the {@link Renderable} to add.
     */
    public void addRenderable(Renderable r) {
        mRenderables.add(r);
        // Collections.sort is stable, so renderables of equal depth keep their insertion order.
        // Depth changed after adding does not reorder the list.
        Collections.sort(mRenderables);
    }

    /**
     * Finds a renderables given the resource id.
     *
     * @param id the id of the first renderables to be found.
     * @return a renderable marked with the id given, or
     *         <code>null</code> if no renderables has the id given.
     */
    public Renderable getRenderable(int id) {
        Renderable result = null;
        for (Renderable r : mRenderables) {
            // The first match in draw order is returned, the one with the highest depth among
            // equal ids.
            if (r.getId() == id) {
                result = r;
                break;
            }
        }
        return result;
    }

    /**
     * Finds all renderables that are marked with the given id.
     *
     * @param id the id to find.
     * @return a {@link List} will all the matching renderables.
     */
    public List<Renderable> getAllRenderables(int id) {
        List<Renderable> result = new ArrayList<Renderable>();
        for (Renderable r : mRenderables) {
            if (r.getId() == id) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Gets the width of the layer.
     *
     * @return the currently assigned width. This may differ from the current screen width.
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * Gets the id of this layer.
     *
     * @return the id, or {@link #ID_NONE} if no id was supplied.
     */
    public int getId() {
        return mId;
    }

    /**
     * Deletes all Renderables from this Layer.
     * 
     * @param id Id of the Renderables to be deleted.
     * @return Number of deleted Renderables.
     */
    public int deleteAll(int id) {
        // Removal goes through the iterator; removing from the list inside a for-each would throw
        // ConcurrentModificationException.
        Iterator<Renderable> itr = mRenderables.iterator();
        int count = 0;
        while (itr.hasNext()) {
            Renderable next = itr.next();
            if (next.getId() == id) {
                itr.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a copy of all renderables of this layer.
     * 
     * @return The Renderables.
     */
    public List<Renderable> getAllRenderables() {
        // A copy, so callers can change the returned list without changing the layer; the
        // renderables themselves are shared.
        return new ArrayList<Renderable>(mRenderables);
    }

    /**
     * Removes one specific renderable.
     * 
     * @param renderable The renderable to delete.
     * @return True if removed
     */
    public boolean delete(Renderable renderable) {
        // Renderable does not override equals, so this removes only this exact instance.
        return mRenderables.remove(renderable);
    }
}
