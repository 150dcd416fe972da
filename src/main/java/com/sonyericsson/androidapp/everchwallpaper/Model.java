/*
 * Keeps an ordered list of layers, passes the shared screen size and horizontal offset to them,
 * and draws them in list order. The size and offset are cached so that a layer added later gets
 * the current values before it joins the list. Layers are found, inserted before or removed by id.
 * Renderables are reached only through their layers, for listing or deletion. Weather, time of day
 * and width are only stored and returned here.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import com.sonyericsson.androidapp.everchwallpaper.actors.Layer;
import com.sonyericsson.androidapp.everchwallpaper.actors.Renderable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Model {

    private static final String LOG_TAG = "Everchanging";
    private static final boolean DEBUG_MODE = false;

    /**
     * List order is draw order. Ids are not required to be unique.
     */
    private final List<Layer> mLayers = new ArrayList<Layer>();
    private int mWeather;
    private int mTime;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mWidth;
    /**
     * Cached so that layers added after a scroll start at the current offset.
     */
    private float mXOffset;

    public void clear() {
        mLayers.clear();
    }

    /**
     * Size and offset are pushed first so the new layer matches the existing ones on its first
     * draw.
     */
    public void addLayer(final Layer layer) {
        layer.setScreenSize(mScreenWidth, mScreenHeight);
        layer.setOffset(mXOffset);
        mLayers.add(layer);
    }

    /**
     * Inserts ahead of the first layer with the given id, or appends if there is none. For ids
     * [1,2,3], addLayerBefore(2, x) gives [1,x,2,3], and addLayerBefore(9, x) gives [1,2,3,x].
     */
    public void addLayerBefore(final int layerId, final Layer layer) {
        layer.setScreenSize(mScreenWidth, mScreenHeight);
        layer.setOffset(mXOffset);
        int index = -1;

        for (Layer l : mLayers) {
            if (layerId == l.getId()) {
                index = mLayers.indexOf(l);
                break;
            }
        }

        if (index >= 0) {
            mLayers.add(index, layer);
        } else {
            mLayers.add(layer);
        }
    }

    /**
     * The fields are stored before the loop so that later addLayer calls also receive the new
     * size.
     */
    public void setScreenSize(final int screenWidth, final int screenHeight) {
        mScreenHeight = screenHeight;
        mScreenWidth = screenWidth;
        for (Layer l : mLayers) {
            l.setScreenSize(this.mScreenWidth, this.mScreenHeight);
        }
    }

    public void draw(final GL10 gl) {
        for (Layer l : mLayers) {
            l.draw(gl);
        }
    }

    public void setOffset(final float xOffset) {
        mXOffset = xOffset;
        for (Layer l : mLayers) {
            l.setOffset(xOffset);
        }
    }

    public int getTimeOfDay() {
        return mTime;
    }

    public void setTimeOfDay(final int timeOfDay) {
        this.mTime = timeOfDay;
    }

    public int getWeather() {
        return mWeather;
    }

    public void setWidth(final int width) {
        this.mWidth = width;
    }

    /**
     * Returns the first layer with a matching id and throws instead of returning null when none
     * matches, so callers need not check for null.
     */
    public Layer getLayer(final int layerId) throws LayerNotFoundException {
        Layer foundLayer = null;
        for (Layer l : mLayers) {
            if (l.getId() == layerId) {
                foundLayer = l;
                break;
            }
        }
        if (null == foundLayer) {
            throw new LayerNotFoundException("Did not find layer with id: " + layerId);
        }

        return foundLayer;
    }

    public float getScreenHeight() {
        return mScreenHeight;
    }

    public void setWeather(final int weather) {
        this.mWeather = weather;
    }

    public float getWidth() {
        return mWidth;
    }

    /**
     * The iterator's remove is used so that removing during the loop does not break iteration.
     * Every layer with the id is removed. For example, ids [1,2,1] with removeLayers(1) leaves [2]
     * and returns 2. It returns 0 when none match.
     */
    public int removeLayers(final int layerId) {
        int count = 0;

        Iterator<Layer> itr = mLayers.iterator();
        while (itr.hasNext()) {
            Layer l = itr.next();
            if (layerId == l.getId()) {
                itr.remove();
                count++;
            }
        }

        return count;
    }

    public void deleteAllRenderables(final int renderableId) {
        for (Layer l : mLayers) {
            l.deleteAll(renderableId);
        }
    }

    /**
     * Builds a new flat list, concatenating each layer's renderables in layer order.
     */
    public List<Renderable> getAllRenderables() {
        List<Renderable> renderables = new ArrayList<Renderable>();
        for (Layer l : mLayers) {
            renderables.addAll(l.getAllRenderables());
        }
        return renderables;
    }

    /**
     * Stops at the first layer that reports a deletion, so at most one layer loses the renderable.
     * Returns false if no layer holds it or the list is empty.
     */
    public boolean delete(final Renderable renderable) {
        boolean deleted = false;

        for (Layer l : mLayers) {
            deleted = l.delete(renderable);
            if (deleted) {
                break;
            }
        }

        return deleted;
    }

    @Override
    public String toString() {
        // Builds the full renderable list only to count it.
        return "layers: " + mLayers.size() + " renderables: " + getAllRenderables().size();
    }
}
