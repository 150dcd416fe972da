/*
 * Turns image resources into OpenGL ES 1.0 textures and keeps a color state for each color
 * resource, with both caches keyed by resource id. getTexture first caches a Texture object for
 * the id. When a GL10 is supplied and no GL name exists yet, it decodes the resource, pads
 * non-power-of-two bitmaps onto a larger canvas and uploads the result. unloadAllTextures frees GL
 * names but keeps the cached objects so they can be uploaded again, while unloadTexture(gl, resId)
 * also drops the entry. Colors come from ColorStateLists queried with a time attribute and a
 * weather attribute. getDimensions reads layout numbers from string arrays, scaling target sizes
 * by the model screen ratio.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import com.sonyericsson.androidapp.everchwallpaper.actors.ColorState;
import com.sonyericsson.androidapp.everchwallpaper.actors.Texture;
import com.sonyericsson.androidapp.everchwallpaper.actors.TextureDimens;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handles resources and textures.
 */
public class TextureManager {


    private static final String LOG_TAG = "Everchanging";
    private static final boolean DEBUG_MODE = false;

    /**
     * Indices into the string array read by getDimensions: left, bottom, width and height are
     * required, and the target width and height at 4 and 5 are optional.
     */
    private static final int DIMENS_LEFT = 0;

    private static final int DIMENS_BOTTOM = 1;

    private static final int DIMENS_WIDTH = 2;

    private static final int DIMENS_HEIGHT = 3;

    private static final int DIMENS_TARGET_W = 4;

    private static final int DIMENS_TARGET_H = 5;

    private final Resources mResources;
    /**
     * Entries stay here after unloadAllTextures frees their GL names, so the same Texture object
     * is reused when it is uploaded again.
     */
    private final Map<Integer, Texture> mTextures;

    @SuppressLint("UseSparseArrays")
    private final Map<Integer, ColorState> mColorStates = new HashMap<Integer, ColorState>();

    /**
     * Only stored and returned by its setter and getter in this class.
     */
    private float mTexFactor = 1.0f;

    /**
     * Multiplies target sizes in getDimensions; a change affects only dimensions read after it.
     */
    private float mScreenRatio = 1.0f;

    public TextureManager(final Resources resources) {
        mResources = resources;
        mTextures = new HashMap<Integer, Texture>();

        // Each call reads the color from Resources at once. A color id that cannot be found still
        // gets an entry, holding opaque white.
        initColorState(R.color.glow);
        initColorState(R.color.grass);
        initColorState(R.color.ground01);
        initColorState(R.color.ground02);
        initColorState(R.color.ground03);
        initColorState(R.color.leaves01);
        initColorState(R.color.leaves02);
        initColorState(R.color.leaves03);
        initColorState(R.color.leaves04);
        initColorState(R.color.sky);
        initColorState(R.color.solid_color);
        initColorState(R.color.tree01);
        initColorState(R.color.tree02);
        initColorState(R.color.tree03);
        initColorState(R.color.tree04);
        initColorState(R.color.tree05);
        initColorState(R.color.water);
    }

    /**
     * Uses WEATHER_SUNNY as the weather state, so only the time attribute varies the color.
     */
    public int getColor(final int type, final int timeAttr) {
        return getColor(type, timeAttr, Texture.WEATHER_SUNNY);
    }

    /**
     * The state set is {timeAttr, weatherAttr}, and the list's default color is used when no item
     * matches. A type of -1, which getColorId returns for unmapped ids, or a missing resource
     * yields 0xFFFFFFFF.
     */
    public int getColor(final int type, final int timeAttr, final int weatherAttr) {
        int color = 0xFFFFFFFF;
        if (-1 != type) {
            try {
                final ColorStateList colorStateList = mResources.getColorStateList(type);
                final int defaultColor = colorStateList.getDefaultColor();
                color = colorStateList.getColorForState(new int[]{timeAttr, weatherAttr}, defaultColor);
            } catch (final NotFoundException nfe) {
            }
        }

        return color;
    }

    /**
     * Several resources share one color: the three fog drawables map to fog, glow and godray map
     * to glow, and each shadow array maps to the tree color with the same number. Any id not
     * listed returns -1, which getColor and getColorStateFromResId treat as having no color.
     */
    private int getColorId(final int resId) {
        int type;
        switch (resId) {
            case R.drawable.deer:
                type = R.color.deer;
                break;
            case R.drawable.duckling:
                type = R.color.duckling;
                break;
            case R.drawable.fish:
                type = R.color.fish;
                break;
            case R.drawable.flowers:
                type = R.color.flowers;
                break;
            case R.drawable.fog:
            case R.drawable.fog_middle:
            case R.drawable.fog_water:
                type = R.color.fog;
                break;
            case R.drawable.footsteps:
                type = R.color.footsteps;
                break;
            case R.drawable.frog:
                type = R.color.frog;
                break;
            case R.drawable.glow:
            case R.drawable.godray:
                type = R.color.glow;
                break;
            case R.drawable.grass:
                type = R.color.grass;
                break;
            case R.drawable.lizard:
                type = R.color.lizard;
                break;
            case R.drawable.monster:
                type = R.color.monster;
                break;
            case R.drawable.owl:
                type = R.color.owl;
                break;
            case R.drawable.rainbow:
                type = R.color.rainbow;
                break;
            case R.drawable.redridinghood:
                type = R.color.redridinghood;
                break;
            case R.drawable.shrooms:
                type = R.color.shrooms;
                break;
            case R.drawable.sky:
                type = R.color.sky;
                break;
            case R.drawable.snail:
                type = R.color.snail;
                break;
            case R.drawable.spider:
                type = R.color.spider;
                break;
            case R.drawable.turtle:
                type = R.color.turtle;
                break;
            case R.drawable.water:
                type = R.color.water;
                break;
            case R.drawable.waterlilies:
                type = R.color.waterlilies;
                break;
            case R.drawable.waterpuddles:
                type = R.color.waterpuddles;
                break;
            case R.drawable.woodpecker:
                type = R.color.woodpecker;
                break;
            case R.array.ground_01:
                type = R.color.ground01;
                break;
            case R.array.ground_02:
                type = R.color.ground02;
                break;
            case R.array.ground_03:
                type = R.color.ground03;
                break;
            case R.array.tree_01:
            case R.array.shadow_01:
                type = R.color.tree01;
                break;
            case R.array.tree_02:
            case R.array.shadow_02:
                type = R.color.tree02;
                break;
            case R.array.tree_03:
            case R.array.shadow_03:
                type = R.color.tree03;
                break;
            case R.array.tree_04:
                type = R.color.tree04;
                break;
            case R.array.tree_05:
                type = R.color.tree05;
                break;
            case R.array.leaves_01:
                type = R.color.leaves01;
                break;
            case R.array.leaves_02:
                type = R.color.leaves02;
                break;
            case R.array.leaves_03:
                type = R.color.leaves03;
                break;
            case R.array.leaves_04:
                type = R.color.leaves04;
                break;
            default:
                type = -1;
                break;
        }

        return type;
    }

    /**
     * Get a texture from the cache or load it from the resources.
     */
    public Texture getTexture(final GL10 gl, final int resId) {
        // The Texture is cached before any upload, so calls without a GL context and later calls
        // with one all work on the same object.
        Texture texture = mTextures.get(resId);
        if (null == texture) {
            texture = new Texture(resId);
            addTexture(texture);
        }

        // A texId of NO_ID means nothing is uploaded yet. With a null gl the Texture is still
        // returned, unuploaded, and a later call with a context uploads it.
        if (Texture.NO_ID == texture.getTexId() && null != gl) {
            final InputStream is = mResources.openRawResource(resId);
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // ARGB_8888 is asked for so the alpha channel survives decoding.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            try {
                // A failed close is ignored because the bitmap has already been decoded by this
                // point.
                is.close();
            } catch (final IOException ioe) {
            }

            final int texId = generateTexture(gl, bitmap);
            texture.setTexId(texId);
            // The size recorded is read from the decoded bitmap, not from any padded copy made in
            // generateTexture.
            texture.setSize(bitmap.getWidth(), bitmap.getHeight());
        }

        return texture;
    }

    private void addTexture(final Texture texture) {
        mTextures.put(texture.getResId(), texture);
    }

    /**
     * Generates one GL name, binds it, sets clamp-to-edge wrapping and linear filtering, and
     * uploads at mipmap level 0. The new texture is left bound when this returns.
     */
    private int generateTexture(final GL10 gl, final Bitmap bitmap) {
        final int[] generatedTextures = new int[1];
        gl.glGenTextures(1, generatedTextures, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, generatedTextures[0]);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Scales the texture when magnified or minified
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        Bitmap newBitmap = bitmap;

        // OpenGL ES 1.x needs power-of-two texture sizes, so either side failing the test triggers
        // padding. For example, 300x128 becomes 512x128.
        if (!isPowerOfTwo(bitmap.getWidth()) || !isPowerOfTwo(bitmap.getHeight())) {
            newBitmap = convertToPowerOfTwo(bitmap);
        }

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, newBitmap, 0);

        return generatedTextures[0];
    }

    private boolean isPowerOfTwo(final int n) {
        // 0 is not a power of 2
        if (0 == n) {
            return false;
        } else {
            // A power of two has a single set bit, and n - 1 clears it and sets every lower bit.
            // So 8 & 7 = 0 passes, while 12 & 11 = 8 fails.
            return ((n - 1) & n) == 0;
        }
    }

    /**
     * The original is drawn at the canvas origin, so it fills the top-left corner of the larger
     * bitmap. The input bitmap is recycled here, so callers must not draw from it afterwards.
     */
    private Bitmap convertToPowerOfTwo(final Bitmap bitmap) {
        final int nWidth = nearestSuperiorPowerOfTwo(bitmap.getWidth());
        final int nHeight = nearestSuperiorPowerOfTwo(bitmap.getHeight());

        Config conf = bitmap.getConfig();
        if (null == conf) {
            conf = Config.ARGB_8888;
        }

        final Bitmap newBitmap = Bitmap.createBitmap(nWidth, nHeight, conf);
        final Canvas canvas = new Canvas(newBitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        // frees memory: otherwise it stays there until the next GC
        bitmap.recycle();

        return newBitmap;
    }

    private int nearestSuperiorPowerOfTwo(final int n) {
        // Rounds the base-2 logarithm up: n = 300 gives about 8.23, which becomes 9 and so 512.
        final int exponent = (int)Math.ceil(Math.log(n) / Math.log(2));

        return (int)Math.pow(2.0, exponent);
    }

    /**
     * GL names are freed but entries stay cached with texId NO_ID, so getTexture re-uploads them on
     * the next call with a context.
     */
    public void unloadAllTextures(final GL10 gl) {
        // With a null gl nothing happens, and every cached texture keeps its id.
        if (null != gl) {
            for (final Texture tex : mTextures.values()) {
                unloadTexture(gl, tex);
            }
        }
    }

    /**
     * Resetting to NO_ID makes a second call a no-op and tells getTexture to upload again.
     */
    private static void unloadTexture(final GL10 gl, final Texture tex) {
        if (null != tex && tex.getTexId() != Texture.NO_ID) {
            gl.glDeleteTextures(1, new int[] {
                    tex.getTexId()
            }, 0);
            tex.setTexId(Texture.NO_ID);
        }
    }

    /**
     * Unlike unloadAllTextures, this drops the cache entry, so the next getTexture builds a new
     * Texture. With a null gl the entry is not removed.
     */
    public void unloadTexture(final GL10 gl, final int resId) {
        if (null != gl) {
            final Texture tex = mTextures.remove(resId);
            if (null != tex) {
                unloadTexture(gl, tex);
            }
        }
    }

    /**
     * Removes only the map entry. A later getColorStateFromResId for a mapped resource creates a
     * new ColorState with the same id.
     */
    public void unloadColorState(final ColorState cs) {
        mColorStates.remove(cs.getId());
    }

    /**
     * Get dimensions array for a certain resource.
     * 
     * @param resId Resource ID for the wanted item.
     * @return the dimensions, or null if they could not be read
     */
    public TextureDimens getDimensions(final int resId) {
        // Stays null when the array is missing, when an entry is not an integer, or when there are
        // fewer than four entries.
        TextureDimens dimensions = null;

        try {
            final String[] texDims = mResources.getStringArray(resId);
            final int left = Integer.parseInt(texDims[DIMENS_LEFT]);
            final int bottom = Integer.parseInt(texDims[DIMENS_BOTTOM]);
            final int width = Integer.parseInt(texDims[DIMENS_WIDTH]);
            final int height = Integer.parseInt(texDims[DIMENS_HEIGHT]);

            float targetWidth;
            float targetHeight;
            // With {"0","0","300","200"} and a ratio of 1.5 the target is 450x300. When six
            // entries are present, the fifth and sixth set the target instead and are scaled the
            // same way.
            if (texDims.length > DIMENS_TARGET_H) {
                targetWidth = Integer.parseInt(texDims[DIMENS_TARGET_W]) * mScreenRatio;
                targetHeight = Integer.parseInt(texDims[DIMENS_TARGET_H]) * mScreenRatio;
            } else {
                targetWidth = width * mScreenRatio;
                targetHeight = height * mScreenRatio;
            }

            dimensions = new TextureDimens(left, bottom, width, height, targetWidth, targetHeight);
        } catch (final NotFoundException nfe) {
        } catch (NumberFormatException nfe) {
        } catch (ArrayIndexOutOfBoundsException ee) {
        }

        return dimensions;
    }

    private ColorState initColorState(final int resId) {
        // The stored color is the one for TIME_DAY under the WEATHER_SUNNY weather state.
        final int dayColor = getColor(resId, Texture.TIME_DAY);
        final ColorState cs = new ColorState(resId, dayColor);

        // A second call for the same id replaces the earlier entry.
        mColorStates.put(resId, cs);

        return cs;
    }

    public ColorState getColorState(final int resId) {
        return mColorStates.get(resId);
    }

    public Collection<ColorState> getColorStates() {
        // Returns a new list, so callers can iterate it while getColorStateFromResId or
        // unloadColorState changes the map.
        return new ArrayList<ColorState>(mColorStates.values());
    }

    /**
     * Looks up the color id first, then the cached ColorState, and creates one on a miss. For
     * example, fog_water maps to R.color.fog, whose state is created once and then shared with fog
     * and fog_middle. A resource with no mapping returns null.
     */
    public ColorState getColorStateFromResId(final int resId) {
        final int colorId = getColorId(resId);
        ColorState cs = getColorState(colorId);

        if (null == cs && -1 != colorId) {
            cs = initColorState(colorId);
        }

        return cs;
    }

    public void setTexScaleFactor(final float factor) {
        mTexFactor = factor;
    }

    public float getTexScaleFactor() {
        return mTexFactor;
    }

    @Override
    public String toString() {
        return "textures: " + mTextures.size() + " color states: " + mColorStates.size();
    }

    public float getSceneHeight() {
        // Resources.getDimension returns the value converted to pixels using the current display
        // metrics.
        return mResources.getDimension(R.dimen.scene_height);
    }

    public void setModelScreenRatio(final float ratio) {
        mScreenRatio = ratio;
    }

    public float getModelScreenRatio() {
        return mScreenRatio;
    }
}
