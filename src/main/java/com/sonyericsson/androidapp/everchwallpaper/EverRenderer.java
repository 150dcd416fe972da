/*
 * Builds and draws a layered OpenGL live-wallpaper scene. onSurfaceChanged clears the model and
 * rebuilds every fixed layer, sized from the screen height and the ground_01 width, then forces
 * changeScene. changeScene swaps the weather layers and starts one ColorShader per color state
 * toward the colors for the new time of day and weather. onDrawFrame advances those shaders and
 * the spawned objects' holders, deletes finished objects and unloads textures nothing else uses,
 * then asks for another frame while shaders or moving objects remain. spawnObject and
 * spawnObjectIfPossible place decorative objects on layers found by their tags, so they depend on
 * the layers built in onSurfaceChanged.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import android.graphics.Color;
import android.opengl.GLU;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.sonyericsson.androidapp.everchwallpaper.actors.ColorShader;
import com.sonyericsson.androidapp.everchwallpaper.actors.ColorState;
import com.sonyericsson.androidapp.everchwallpaper.actors.Layer;
import com.sonyericsson.androidapp.everchwallpaper.actors.MirrorAnimation;
import com.sonyericsson.androidapp.everchwallpaper.actors.ObjectAnimator;
import com.sonyericsson.androidapp.everchwallpaper.actors.ObjectHolder;
import com.sonyericsson.androidapp.everchwallpaper.actors.ObjectTimer;
import com.sonyericsson.androidapp.everchwallpaper.actors.RangeF;
import com.sonyericsson.androidapp.everchwallpaper.actors.RangeL;
import com.sonyericsson.androidapp.everchwallpaper.actors.Renderable;
import com.sonyericsson.androidapp.everchwallpaper.actors.Texture;
import com.sonyericsson.androidapp.everchwallpaper.actors.TextureDimens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * GL wallpaper renderer that owns the per-surface scene state. mModel holds the layers and
 * mTexManager the textures, sizes and color states. The three lists hold the color transitions and
 * object holders that each frame advances.
 */
public class EverRenderer implements GLWallpaperService.Renderer {
    private static final String LOG_TAG = "Everchanging";
    private static final boolean DEBUG_MODE = false;
    /**
     * Reference height for texture scaling. The tex scale factor is screen height divided by this
     * value, so a 1920-pixel-high surface gives 1.5 and an 800-pixel-high one gives 0.625. Every
     * spawned object's size and every moving object's speed is multiplied by that factor.
     */
    private static final float ORIGINAL_SCENE_HEIGHT = 1280;

    private final Model mModel;
    private final Handler mHandler;
    /**
     * Id of the empty message that onDrawFrame posts to mHandler while transitions or moving
     * objects are still running.
     */
    private int mMsgId;
    private final TextureManager mTexManager;

    /**
     * Set by onSurfaceCreated and onSurfaceChanged and cleared by release. The weather and spawn
     * methods, which get no GL argument, load and unload textures through it.
     */
    private GL10 mGLContext = null;
    private boolean mOrientationLandscape = false;

    /**
     * Color transitions that are still running. changeScene replaces the whole list, spawnObject
     * appends to it, and onDrawFrame drops each one once isDone reports true.
     */
    private List<ColorShader> mCurrentShaders = new ArrayList<ColorShader>();
    /**
     * Holders of moving objects (ObjectAnimator and MirrorAnimation). While the list is not empty,
     * onDrawFrame keeps asking for frames.
     */
    private List<ObjectHolder> mCurrentAnimations = new ArrayList<ObjectHolder>();
    /**
     * Holders of timed, stationary objects (ObjectTimer). Each frame updates them, but they never
     * keep the frame loop going on their own.
     */
    private List<ObjectHolder> mStaticObjects = new ArrayList<ObjectHolder>();

    /**
     * Clear color for every frame, taken from R.color.solid_color in the constructor.
     */
    private final ColorState mBgColor;

    /**
     * Ground object group for spawnObjectIfPossible. A new member of a group is spawned only when
     * no holder of any member of that group is present.
     */
    private static final int[] OBJECT_GROUND = new int[] {
            R.drawable.deer,
            R.drawable.flowers,
            R.drawable.snail,
            R.drawable.monster,
            R.drawable.frog,
            R.drawable.redridinghood,
            R.drawable.footsteps,
            R.drawable.shrooms
    };

    /**
     * Water object group. A duckling spawn adds three or four holders at once, and they all block
     * the group until each is gone.
     */
    private static final int[] OBJECT_WATER = new int[] {
            R.drawable.fish,
            R.drawable.duckling,
            R.drawable.waterlilies,
            R.drawable.turtle
    };

    /**
     * Tree object group. The owl, lizard and woodpecker sit on trees in the ID_GROUND_01 layer,
     * while the spider hangs in the ID_LEAVES layer.
     */
    private static final int[] OBJECT_TREE = new int[] {
            R.drawable.owl,
            R.drawable.lizard,
            R.drawable.spider,
            R.drawable.woodpecker
    };

    /**
     * Lifetime of a timed object, in milliseconds, from half an hour to two hours. Its getRandom
     * result is added to the current elapsedRealtime to get the object's end time.
     */
    private static final RangeL DEFAULT_DURATION = new RangeL(
            DateUtils.HOUR_IN_MILLIS / 2, 2 * DateUtils.HOUR_IN_MILLIS);

    public EverRenderer(Model model, Handler handler, int msgId, TextureManager texManager) {
        mModel = model;
        mHandler = handler;
        mMsgId = msgId;
        mTexManager = texManager;
        // Looks up the background color state and uses ColorState.DEFAULT_COLOR when none is
        // found, so mBgColor is never null for onDrawFrame.
        ColorState col = mTexManager.getColorState(R.color.solid_color);
        if (col != null) {
            mBgColor = col;
        } else {
            mBgColor = ColorState.DEFAULT_COLOR;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Stores the context handed in here, because the weather and spawn helpers take no GL
        // argument.
        if (mGLContext != gl) {
            mGLContext = gl;
        }
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // Depth testing is off, so the order of layers and renderables decides what is drawn on
        // top.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Blending is on so the scene's translucent textures can be composited. onDrawFrame sets
        // the blend function every frame.
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_LIGHTING);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mGLContext != gl) {
            mGLContext = gl;
        }

        // Only the number of background trees depends on orientation: twelve in landscape and nine
        // in portrait.
        boolean isLandscape = width > height;

        // Every texture is unloaded first. Each texture used below is then fetched again through
        // this gl for the new surface.
        mTexManager.unloadAllTextures(gl);
        final float sceneHeight = mTexManager.getSceneHeight();
        // The model-to-screen ratio is screen height over the texture manager's scene height. The
        // tex scale factor is screen height over the fixed reference height.
        mTexManager.setModelScreenRatio(height / sceneHeight);
        mTexManager.setTexScaleFactor(height / ORIGINAL_SCENE_HEIGHT);

        float modelToScreenWidthFactor = 1.0f;
        // The model width is taken from the target width of the main ground texture. The factor of
        // 1.0 leaves it unchanged. Most layer widths below are fractions or multiples of this
        // value.
        TextureDimens td = mTexManager.getDimensions(R.array.ground_01);
        int modelWidth = (int)(td.getTargetWidth() * modelToScreenWidthFactor);
        mModel.setWidth(modelWidth);

        // Clearing the model and both holder lists drops all spawned objects. After this,
        // spawnObjectIfPossible treats every group as absent. Running shaders are cleared later,
        // by the forced changeScene at the end.
        mModel.clear();
        mCurrentAnimations.clear();
        mStaticObjects.clear();
        Texture tex;
        Layer l;
        Renderable r;
        float x, y, w, h;
        ///// Sky
        tex = mTexManager.getTexture(gl, R.drawable.sky);
        // The sky covers the top half of the screen. With h = height / 2, y = height - h puts its
        // bottom edge at mid-screen and its top at the screen height.
        x = 0.0f;
        w = width;
        h = height * 0.5f;
        y = height - h;
        // The second Layer argument is a tag. getLayer, addLayerBefore and removeLayers use it to
        // find layers. spawnObject finds this sky layer by ID_SKY for rainbows.
        l = new Layer(width, Layer.ID_SKY);
        r = new Renderable(R.drawable.sky, tex, x, y, w, h);
        r.setDepth(Float.MAX_VALUE);
        l.addRenderable(r);
        mModel.addLayer(l);

        ///// Distant grounds
        tex = mTexManager.getTexture(gl, R.drawable.grounds);
        td = mTexManager.getDimensions(R.array.ground_03);
        w = td.getTargetWidth();

        h = td.getTargetHeight();
        x = 0.0f;
        y = 0.48671877f * height;

        // This one layer holds both the distant ground and the background trees. It is added to
        // the model only after the trees are placed.
        l = new Layer(w);
        r = new Renderable(R.array.ground_03, tex, x, y, w, h, td.getSrcRect());
        r.setDepth(0.0f);
        l.addRenderable(r);
        ///// Background trees layer
        tex = mTexManager.getTexture(gl, R.drawable.trees);
        td = mTexManager.getDimensions(R.array.tree_05);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        int treesCount = (isLandscape ? 12 : 9);
        float margin = 0.2f;
        // Each offset is a fraction of the layer width and becomes the center of one tree (see
        // createMultiple).
        List<Float> leftPoints = createRandomOffsets(treesCount, margin);
        createMultiple(R.array.tree_05, tex, l, w, h, y, td.getSrcRect(), leftPoints);
        mModel.addLayer(l);

        ///// Foreground trees layer
        l = new Layer(l.getWidth() * 1.15f);
        tex = mTexManager.getTexture(gl, R.drawable.trees);
        td = mTexManager.getDimensions(R.array.tree_04);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        treesCount = 7;
        margin = 0.2f;
        // Seven slots are made and two are dropped, leaving five trees. Removing index 5 before
        // index 1 keeps index 1 pointing at the original second slot. Because the argument is an
        // int, the List.remove(int) overload is used, which removes by position and not by value.
        leftPoints = createRandomOffsets(treesCount, margin);
        leftPoints.remove(5);
        leftPoints.remove(1);
        createMultiple(R.array.tree_04, tex, l, w, h, y, td.getSrcRect(), leftPoints);
        // The foreground tree texture and sizes are kept so the two hole renderables below can
        // reuse them after tex and td are reassigned to the leaves.
        Texture treesTex = tex;
        TextureDimens treesDims = td;

        // Leaves in cloudy
        tex = mTexManager.getTexture(gl, R.drawable.leaves);
        td = mTexManager.getDimensions(R.array.leaves_04);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h - (height * 0.07f);
        // Centers the first leaves image at 20% of the foreground trees layer width.
        x = (l.getWidth() * 0.2f) - (w / 2);

        r = new Renderable(R.array.leaves_04, tex, x, y, w, h, td.getSrcRect(true));
        r.setDepth(0.0f);
        l.addRenderable(r);

        // Holes
        float treeY = height - treesDims.getTargetHeight();
        // The hole's left edge is x + w/2, which is the leaves' center, at 20% of the layer width.
        Renderable hole = new Renderable(R.array.tree_04, treesTex, x + (w / 2), treeY,
                treesDims.getTargetWidth(),
                treesDims.getTargetHeight(),
                treesDims.getSrcRect());
        l.addRenderable(hole);

        // leaves in cloudy
        x = (l.getWidth() * 0.8f) - (w / 2);
        r = new Renderable(R.array.leaves_04, tex, x, y, w, h, td.getSrcRect());
        r.setDepth(0.0f);
        l.addRenderable(r);

        // Holes
        hole = new Renderable(R.array.tree_04, treesTex, x + (w / 2), treeY,
                treesDims.getTargetWidth(),
                treesDims.getTargetHeight(),
                treesDims.getSrcRect());
        l.addRenderable(hole);
        mModel.addLayer(l);

        ///// Middle ground
        tex = mTexManager.getTexture(gl, R.drawable.grounds);
        td = mTexManager.getDimensions(R.array.ground_02);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        x = 0.0f;
        y = 0.450f * height;

        // ID_GROUND_02 is the layer addDeer searches for ground_02.
        l = new Layer(w, Layer.ID_GROUND_02);
        r = new Renderable(R.array.ground_02, tex, x, y, w, h, td.getSrcRect());
        r.setDepth(Float.MAX_VALUE);
        l.addRenderable(r);

        // Trees in forest
        tex = mTexManager.getTexture(gl, R.drawable.trees);
        td = mTexManager.getDimensions(R.array.tree_03);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        // Two tree_03 copies, centered at 15% and 85% of the middle ground layer width.
        x = (l.getWidth() * 0.15f) - (w / 2);
        r = new Renderable(R.array.tree_03, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        x = (l.getWidth() * 0.85f) - (w / 2);
        r = new Renderable(R.array.tree_03, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        mModel.addLayer(l);

        ///// Forest
        // Leaves
        tex = mTexManager.getTexture(gl, R.drawable.leaves);
        td = mTexManager.getDimensions(R.array.leaves_02);
        // The forest leaves layer is 0.731 times the model width, and its single image is placed
        // 0.15 of its own width from the left.
        l = new Layer(modelWidth * 0.731f);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h + (height * 0.04f);
        r = new Renderable(R.array.leaves_02, tex, w * 0.15f, y, w, h, td.getSrcRect());
        r.setDepth(0.0f);
        l.addRenderable(r);
        mModel.addLayer(l);

        ///// Foreground, Interactive Layer
        l = new Layer(modelWidth, Layer.ID_GROUND_01);
        // The layer above is tagged ID_GROUND_01. spawnObject uses it for water, ground and tree
        // objects, and addRainyLayer adds puddles to it.
        tex = mTexManager.getTexture(gl, R.drawable.water);
        td = mTexManager.getDimensions(R.array.water);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        x = 0.0f;
        y = 0.0f;
        // The water image sits at the origin of the ID_GROUND_01 layer. addFish and the water
        // movers in spawnObject place their objects relative to this renderable.
        r = new Renderable(R.drawable.water, tex, x, y, w, h, td.getSrcRect());
        r.setDepth(Float.MAX_VALUE);
        l.addRenderable(r);

        // Grass
        tex = mTexManager.getTexture(gl, R.drawable.grounds);
        td = mTexManager.getDimensions(R.array.ground_01);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        x = 0.0f;
        y = 0.25546873f * height;

        // addOnGround, and the snail in spawnObject, position objects relative to this ground_01
        // renderable.
        r = new Renderable(R.array.ground_01, tex, x, y, w, h, td.getSrcRect());
        r.setDepth(Float.MAX_VALUE);
        l.addRenderable(r);

        // Trees
        tex = mTexManager.getTexture(gl, R.drawable.trees);
        td = mTexManager.getDimensions(R.array.tree_03);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        // First tree_03 is centered at 35% of the ID_GROUND_01 layer width.
        x = (l.getWidth() * 0.35f) - (w / 2);

        TextureDimens shadowDims = mTexManager.getDimensions(R.array.shadow_03);
        float sw, sh;
        sw = shadowDims.getTargetWidth();
        sh = shadowDims.getTargetHeight();
        r = new Renderable(R.array.tree_03, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        // The shadow shares the tree's left edge, and its bottom sits half a shadow height below
        // the tree's bottom. Its depth is set to the tree's y.
        r = new Renderable(R.array.shadow_03, tex, x, y - sh / 2.0f, sw, sh,
                shadowDims.getSrcRect());
        r.setDepth(y);
        l.addRenderable(r);

        x = (l.getWidth() * 0.65F) - (w / 2);
        // The second tree_03 is centered at 65% and raised by 4% of the screen height. Its shadow
        // follows it through the same y.
        y = height - h + (height * 0.04f);
        r = new Renderable(R.array.tree_03, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        r = new Renderable(R.array.shadow_03, tex, x, y - sh / 2.0f, sw, sh,
                shadowDims.getSrcRect());
        r.setDepth(y);
        l.addRenderable(r);

        // leaves near camera
        tex = mTexManager.getTexture(gl, R.drawable.leaves);
        td = mTexManager.getDimensions(R.array.leaves_02);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        // These leaves near the camera get depth 1.0, unlike the 0.0 or Float.MAX_VALUE used by
        // most other fixed images here.
        r = new Renderable(R.array.leaves_02, tex, 0.0f, y, w, h, td.getSrcRect(true));
        r.setDepth(1.0f);
        l.addRenderable(r);

        // Trees
        tex = mTexManager.getTexture(gl, R.drawable.trees);
        td = mTexManager.getDimensions(R.array.tree_01);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        // tree_01 copies are centered at 10% and 90% of the layer width. The second copy and its
        // shadow use getSrcRect(true).
        x = (l.getWidth() * 0.1f) - (w / 2);

        shadowDims = mTexManager.getDimensions(R.array.shadow_01);
        sw = shadowDims.getTargetWidth();
        sh = shadowDims.getTargetHeight();
        r = new Renderable(R.array.tree_01, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        r = new Renderable(R.array.shadow_01, tex, x, y - sh / 2.0f, sw, sh,
                shadowDims.getSrcRect());
        r.setDepth(y);
        l.addRenderable(r);

        x = (l.getWidth() * 0.9f) - (w / 2);
        r = new Renderable(R.array.tree_01, tex, x, y, w, h, td.getSrcRect(true));
        l.addRenderable(r);
        r = new Renderable(R.array.shadow_01, tex, x, y - sh / 2.0f, sw, sh,
                shadowDims.getSrcRect(true));
        r.setDepth(y);
        l.addRenderable(r);

        td = mTexManager.getDimensions(R.array.tree_02);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        // The two tree_02 copies, centered at 27% and 77%, are the only trees addOwl and
        // addStaticObjectOnTrees can choose. addMonster and addRidingHood also use them.
        x = (l.getWidth() * 0.27f) - (w / 2);
        r = new Renderable(R.array.tree_02, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);

        shadowDims = mTexManager.getDimensions(R.array.shadow_02);
        sw = shadowDims.getTargetWidth();
        sh = shadowDims.getTargetHeight();
        r = new Renderable(R.array.shadow_02, tex, x, y - 0.5f * sh, sw, sh, shadowDims.getSrcRect());
        r.setDepth(y);
        l.addRenderable(r);

        x = (l.getWidth() * 0.77f) - (w / 2);
        r = new Renderable(R.array.tree_02, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        r = new Renderable(R.array.shadow_02, tex, x, y - 0.5f * sh, sw, sh, shadowDims.getSrcRect());
        r.setDepth(y);
        l.addRenderable(r);
        mModel.addLayer(l);

        //// Extra layers
        // Glow
        l = new Layer(modelWidth * 0.65f);
        tex = mTexManager.getTexture(gl, R.drawable.glow);
        td = mTexManager.getDimensions(R.array.glow);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        x = -w * 0.2f;
        y = 0.75f * height - h / 2.0f;
        r = new Renderable(R.drawable.glow, tex, x, y, w, h, td.getSrcRect());
        l.addRenderable(r);
        mModel.addLayer(l);

        // Floating leaves
        l = new Layer(modelWidth * 1.2F, Layer.ID_LEAVES);
        tex = mTexManager.getTexture(gl, R.drawable.leaves);
        td = mTexManager.getDimensions(R.array.leaves_01);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        // leaves_01 is aligned to the left edge of the floating leaves layer, and leaves_03 is
        // aligned to its right edge at width - w.
        r = new Renderable(R.array.leaves_01, tex, 0.0f, y, w, h, td.getSrcRect());
        r.setDepth(0.0f);
        l.addRenderable(r);

        td = mTexManager.getDimensions(R.array.leaves_03);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        y = height - h;
        r = new Renderable(R.array.leaves_03, tex, l.getWidth() - w, y, w, h, td.getSrcRect());
        r.setDepth(0.0f);
        l.addRenderable(r);
        mModel.addLayer(l);

        ///// Grass layer
        tex = mTexManager.getTexture(gl, R.drawable.grass);
        td = mTexManager.getDimensions(R.array.grass);
        w = td.getTargetWidth();
        h = td.getTargetHeight();
        // ID_GRASS marks this grass layer. Weather layers are inserted before it with
        // addLayerBefore(ID_GRASS, ...).
        l = new Layer(w * 2, Layer.ID_GRASS);
        r = new Renderable(R.drawable.grass, tex, 0.0f, 0.0f, w, h, td.getSrcRect());
        l.addRenderable(r);
        r = new Renderable(R.drawable.grass, tex, l.getWidth() - w, 0.0f, w, h,
                td.getSrcRect(true));
        l.addRenderable(r);
        mModel.addLayer(l);

        ///// Inner glow effect layer
        l = new Layer(width);
        tex = mTexManager.getTexture(gl, R.drawable.innerglow);
        r = new Renderable(R.drawable.innerglow, tex, 0.0f, 0.0f, width, height);
        l.addRenderable(r);
        mModel.addLayer(l);

        mModel.setScreenSize(width, height);
        // Every renderable built above gets the color state the texture manager maps to its id.
        // Renderables without a mapping keep their current state.
        updateRenderableColorStates();

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Perspective projection with a 60-degree vertical field of view, the surface aspect
        // ratio, and near and far planes at 2 and 50.
        GLU.gluPerspective(gl, 60.0f, (float) width / height, 2.0f, 50.0f);
        // The model was cleared above, so every surface, whatever its orientation, gets a forced
        // rebuild of the weather layers and shaders.
        mOrientationLandscape = isLandscape;
        changeScene(mModel.getTimeOfDay(), mModel.getWeather(), true);
    }

    /**
     * Splits 0..1 into objCount equal slots and returns one random point per slot, in slot order.
     * Each point lies in [i*base + margin*base, (i+1)*base). For example, with 7 and 0.2, base is
     * about 0.1429, the first point falls in [0.0286, 0.1429) and the last in [0.8857, 1.0). A
     * zero objCount makes base infinite.
     */
    private List<Float> createRandomOffsets(int objCount, float margin) {
        List<Float> list = new ArrayList<Float>();
        float base = 1.0f / objCount;
        Random rand = new Random();
        for (int i = 0; i < objCount; i++) {
            float val = rand.nextFloat() * base * (1.0f - margin) + margin * base + i * base;
            list.add(val);
        }
        return list;
    }

    private void updateRenderableColorStates() {
        for (Renderable r : mModel.getAllRenderables()) {
            ColorState c = mTexManager.getColorStateFromResId(r.getId());
            if (c != null) {
                r.setColorState(c);
            }
        }
    }

    /**
     * Adds one renderable per factor, centered at factor times the layer width. For a 1000-wide
     * layer and a factor of 0.3, an image 100 wide gets x = 250.
     */
    private void createMultiple(int resId, Texture tex, Layer l,
            float w, float h, float y, int[] srcRect, List<Float> xPoints) {
        float x;
        Renderable r;
        Iterator<Float> it = xPoints.iterator();
        Float factor;
        while (it.hasNext()) {
            factor = it.next();
            x = l.getWidth() * factor - w / 2.0f;
            r = new Renderable(resId, tex, x, y, w, h, srcRect);
            l.addRenderable(r);

        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // mBgColor is read fresh on every frame, so any change to that ColorState object shows up
        // on the next clear.
        gl.glClearColor(mBgColor.mRed, mBgColor.mGreen, mBgColor.mBlue, mBgColor.mAlpha);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // ------- Drawing ------
        gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend: the source color is
        // added unscaled and the destination is scaled by one minus the source alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // All shaders and holders in this frame are updated against the same elapsedRealtime
        // value.
        long currentTime = SystemClock.elapsedRealtime();
        if (mCurrentShaders.size() > 0) {
            Iterator<ColorShader> it = mCurrentShaders.iterator();
            ColorShader colorShader = null;
            // Removal goes through the iterator so finished shaders can be dropped while the list
            // is walked.
            while (it.hasNext()) {
                colorShader = it.next();
                colorShader.update(currentTime);
                if (colorShader.isDone()) {
                    it.remove();
                }
            }
        }

        if (mCurrentAnimations.size() > 0) {
            Iterator<ObjectHolder> it = mCurrentAnimations.iterator();
            ObjectHolder objectAnimator = null;
            while (it.hasNext()) {
                objectAnimator = it.next();
                objectAnimator.update(currentTime);
                if (objectAnimator.isDone()) {
                    // The holder is removed before its renderable is deleted and its resources
                    // released in unloadIfPossible.
                    it.remove();
                    unloadIfPossible(gl, objectAnimator.getRenderable());
                }
            }
        }

        // Timed objects are updated and expired the same way as moving ones. Their list is not
        // part of the condition that posts the next frame message.
        if (mStaticObjects.size() > 0) {
            Iterator<ObjectHolder> it = mStaticObjects.iterator();
            ObjectHolder objectAnimator = null;
            while (it.hasNext()) {
                objectAnimator = it.next();
                objectAnimator.update(currentTime);
                if (objectAnimator.isDone()) {
                    it.remove();
                    unloadIfPossible(gl, objectAnimator.getRenderable());
                }
            }
        }

        mModel.draw(gl);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Posts the next message only while a color transition or a moving object is active. Once
        // both lists are empty, no further message is posted from here.
        if (mCurrentShaders.size() > 0
                || mCurrentAnimations.size() > 0) {
            mHandler.sendEmptyMessage(mMsgId); // loop...
        }
    }

    /**
     * Deletes r from the model, then looks at every remaining renderable to see whether r's
     * texture or color state is still in use. Objects are compared by identity, and the scan stops
     * once both are found. An unused texture is unloaded by its resource id and an unused color
     * state is released. Deleting r first keeps it from counting as its own user.
     */
    private void unloadIfPossible(GL10 gl, Renderable r) {
        mModel.delete(r);

        boolean isTexUsed = false;
        boolean isColorStateUsed = false;

        Texture tex = r.getTexture();
        ColorState col = r.getColorState();

        Iterator<Renderable> it = mModel.getAllRenderables().iterator();
        Renderable r2;
        while (it.hasNext()) {
            r2 = it.next();
            if (tex == r2.getTexture()) {
                isTexUsed = true;
            }
            if (col == r2.getColorState()) {
                isColorStateUsed = true;
            }
            if (isColorStateUsed && isTexUsed) {
                break;
            }
        }

        if (!isTexUsed) {
            mTexManager.unloadTexture(gl, tex.getResId());
        }

        if (!isColorStateUsed) {
            mTexManager.unloadColorState(col);
        }
    }

    /**
     * Keeps the current weather and changes only the time of day.
     */
    public void changeScene(int timeOfDay) {
        changeScene(timeOfDay, mModel.getWeather());
    }

    public void changeScene(int timeOfDay, int weather) {
        changeScene(timeOfDay, weather, false);
    }

    /**
     * With force false, nothing happens unless the time of day or the weather differs from the
     * model's values. The old weather is read before anything changes, so removeLayer tears down
     * the layers of the previous weather.
     */
    public void changeScene(int timeOfDay, int weather, boolean force) {
        int oldW = mModel.getWeather();

        if (force
                || ((timeOfDay != mModel.getTimeOfDay()) || (weather != oldW))) {
            // Weather layers are swapped only when forced or when the weather changes. A
            // time-of-day-only change keeps the layers and just restarts the color transitions.
            if (force || oldW != weather) {
                // Removing before adding matters because rainy, foggy and cloudy all create the
                // same ID_WEATHER_CLOUD layer. Going from rainy to cloudy, for example, removes
                // the cloud and rain layers and then adds one cloud layer back.
                removeLayer(oldW);
                addLayer(weather);
            }

            if (force
                    || ((timeOfDay != mModel.getTimeOfDay()) || (weather != oldW))) {
                // All running transitions are dropped. Then one shader per color state is added,
                // all sharing startTime, toward the color for the new time of day and weather.
                mCurrentShaders.clear();
                long startTime = SystemClock.elapsedRealtime();
                Collection<ColorState> colorStates = mTexManager.getColorStates();
                for (ColorState colorState : colorStates) {
                    addColorShader(colorState, timeOfDay, weather, startTime);
                }
            }
            // The model's time of day and weather are stored last, after the layers and shaders
            // have been built from the old and new values.
            mModel.setTimeOfDay(timeOfDay);
            mModel.setWeather(weather);
        }
    }

    /**
     * Rainy weather adds cloud and rain, foggy adds cloud and fog, cloudy adds cloud, and snowy
     * adds nothing. Any other value adds the sunny layers.
     */
    private void addLayer(int weather) {
        switch (weather) {
            case Texture.WEATHER_RAINY: {
                addCloudyLayer();
                addRainyLayer();
                break;
            }
            case Texture.WEATHER_SNOWY: {
                break;
            }
            case Texture.WEATHER_FOGGY: {
                addCloudyLayer();
                addFoggyLayer();
                break;
            }
            case Texture.WEATHER_CLOUDY: {
                addCloudyLayer();
                break;
            }
            default:
                addSunnyLayer();
                break;
        }
    }

    /**
     * Mirrors addLayer case by case, so every value removes what addLayer would have added for it.
     */
    private void removeLayer(int weather) {
        switch (weather) {
            case Texture.WEATHER_RAINY: {
                removeCloudyLayer();
                removeRainyLayer();
                break;
            }
            case Texture.WEATHER_SNOWY: {
                break;
            }
            case Texture.WEATHER_FOGGY: {
                removeCloudyLayer();
                removeFoggyLayer();
                break;
            }
            case Texture.WEATHER_CLOUDY: {
                removeCloudyLayer();
                break;
            }
            default:
                removeSunnyLayer();
                break;
        }

    }

    /**
     * Adds two ID_WEATHER_SUN layers of godray images in front of the ID_GROUND_01 layer. All
     * three images share one color state, which is reset to transparent here before changeScene
     * creates the shaders for the new scene.
     */
    private void addSunnyLayer() {
        float x;
        float y;
        float w;
        float h;
        float modelWidth = mModel.getWidth();
        float screenHeight = mModel.getScreenHeight();

        Texture texture = mTexManager.getTexture(mGLContext, R.drawable.godray);
        ColorState colorState = mTexManager.getColorStateFromResId(R.drawable.godray);
        if (colorState != null) {
            colorState.setColor(Color.TRANSPARENT);
        }
        // The sunny layers are tagged ID_WEATHER_SUN so removeSunnyLayer can drop both with one
        // removeLayers call. They are inserted before the ID_GROUND_01 layer.
        Layer l = new Layer(modelWidth * 0.7F, Layer.ID_WEATHER_SUN);
        // The first godray's right edge is at 60% of its layer width and its top edge at the
        // screen height, from x - w and y - h.
        x = 0.6F * l.getWidth();
        y = screenHeight;
        w = texture.getWidth() * mTexManager.getTexScaleFactor() * 2.4f;
        h = texture.getHeight() * mTexManager.getTexScaleFactor() * 2.3f;

        Renderable r = new Renderable(R.drawable.godray, texture, x - w, y - h, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);
        mModel.addLayerBefore(Layer.ID_GROUND_01, l);

        l = new Layer(modelWidth * 0.8F, Layer.ID_WEATHER_SUN);
        x = 0.3f * l.getWidth();
        y = screenHeight;
        // Each later godray is 0.83 times the size of the one before, so the third one is about
        // 0.69 times the first.
        w *= 0.83f;
        h *= 0.83f;

        r = new Renderable(R.drawable.godray, texture, x - w, y - w, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);

        w *= 0.83f;
        h *= 0.83f;
        x = 0.6f * l.getWidth();
        r = new Renderable(R.drawable.godray, texture, x - w, y - w, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);

        mModel.addLayerBefore(Layer.ID_GROUND_01, l);
    }

    private void removeSunnyLayer() {
        // Both sunny layers share one tag, so a single call removes them before the godray texture
        // is unloaded.
        mModel.removeLayers(Layer.ID_WEATHER_SUN);
        mTexManager.unloadTexture(mGLContext, R.drawable.godray);
    }

    /**
     * Puddles are added to the existing ID_GROUND_01 layer, centered on the model width at 30% of
     * the screen height. If that layer is missing, only the rain layer is added.
     */
    private void addRainyLayer() {
        float factor = mTexManager.getTexScaleFactor();
        try {
            // Water puddles
            Layer l = mModel.getLayer(Layer.ID_GROUND_01);
            final int resId = R.drawable.waterpuddles;
            Texture texture = mTexManager.getTexture(mGLContext, resId);
            ColorState colorState = mTexManager.getColorStateFromResId(resId);
            if (colorState != null) {
                colorState.setColor(Color.TRANSPARENT);
            }
            float w = texture.getWidth() * factor * 1.359375f;
            float h = texture.getHeight() * factor * 1.4453125f;
            float x = mModel.getWidth() / 2.0f - w / 2.0f;
            float y = mModel.getScreenHeight() * 0.3f;
            Renderable r = new Renderable(resId, texture, x, y, w, h);
            r.setDepth(Float.MAX_VALUE);
            r.setColorState(colorState);
            l.addRenderable(r);
        } catch (LayerNotFoundException e) {
            // Nothing to do here
        }

        // Rain
        final int resId = R.drawable.rain;
        // Rain is tagged ID_WEATHER_RAIN and inserted before the grass layer.
        Layer l = new Layer(mModel.getWidth() * 1.2f, Layer.ID_WEATHER_RAIN);
        Texture texture = mTexManager.getTexture(mGLContext, resId);
        ColorState colorState = mTexManager.getColorStateFromResId(resId);
        if (colorState != null) {
            colorState.setColor(Color.TRANSPARENT);
        }
        // The rain image is 1.2538513 times the model width and 0.86875 times the screen height.
        // With y = screen height - h, its top edge is at the screen height.
        float w = mModel.getWidth() * 1.2538513f;
        float h = mModel.getScreenHeight() * 0.8687500f;
        float y = mModel.getScreenHeight() - h;
        Renderable r = new Renderable(resId, texture, 0.0f, y, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);
        mModel.addLayerBefore(Layer.ID_GRASS, l);
    }

    /**
     * Removes the rain layer, deletes any remaining rain and puddle renderables by id, and then
     * unloads both textures.
     */
    private void removeRainyLayer() {
        mModel.removeLayers(Layer.ID_WEATHER_RAIN);
        // Puddles live in the ID_GROUND_01 layer, not in the rain layer, so they are deleted by id
        // on their own.
        mModel.deleteAllRenderables(R.drawable.waterpuddles);
        mModel.deleteAllRenderables(R.drawable.rain);
        mTexManager.unloadTexture(mGLContext, R.drawable.rain);
        mTexManager.unloadTexture(mGLContext, R.drawable.waterpuddles);
    }

    private void addCloudyLayer() {
        // Rainy, foggy and cloudy weather all share this ID_WEATHER_CLOUD layer. Switching between
        // two of them removes it and adds it again.
        Layer l = new Layer(mModel.getWidth(), Layer.ID_WEATHER_CLOUD);
        final int resId = R.drawable.fog;
        Texture texture = mTexManager.getTexture(mGLContext, resId);
        ColorState colorState = mTexManager.getColorStateFromResId(resId);
        if (colorState != null) {
            colorState.setColor(Color.TRANSPARENT);
        }
        // The fog image's size comes from the R.array.fog dimensions, and its top edge is aligned
        // with the screen height.
        TextureDimens dims = mTexManager.getDimensions(R.array.fog);
        float w = dims.getTargetWidth();
        float h = dims.getTargetHeight();
        float y = mModel.getScreenHeight() - h;
        Renderable r = new Renderable(resId, texture, 0.0f, y, w, h, dims.getSrcRect());
        r.setColorState(colorState);
        l.addRenderable(r);
        mModel.addLayerBefore(Layer.ID_GRASS, l);
    }

    private void removeCloudyLayer() {
        mModel.removeLayers(Layer.ID_WEATHER_CLOUD);
        // The shared fog texture is unloaded here. removeFoggyLayer unloads only the two textures
        // that addFoggyLayer uses.
        mTexManager.unloadTexture(mGLContext, R.drawable.fog);
    }

    private void removeFoggyLayer() {
        mModel.removeLayers(Layer.ID_WEATHER_FOG);
        mTexManager.unloadTexture(mGLContext, R.drawable.fog_water);
        mTexManager.unloadTexture(mGLContext, R.drawable.fog_middle);
    }

    /**
     * Adds two ID_WEATHER_FOG layers in front of the grass layer: a bottom band of fog_water
     * across the full model width, and three fog_middle copies. Each color state is reset to
     * transparent before the scene shaders start.
     */
    private void addFoggyLayer() {
        int resId;
        Texture texture;
        ColorState colorState;
        // Both fog layers carry ID_WEATHER_FOG, so removeFoggyLayer clears both with one call.
        Layer l = new Layer(mModel.getWidth(), Layer.ID_WEATHER_FOG);
        resId = R.drawable.fog_water;
        texture = mTexManager.getTexture(mGLContext, resId);
        colorState = mTexManager.getColorStateFromResId(resId);
        if (colorState != null) {
            colorState.setColor(Color.TRANSPARENT);
        }
        float w = mModel.getWidth();
        // The fog_water band starts at the bottom of the layer, spans the model width and is
        // 0.39375 times the screen height.
        float h = mModel.getScreenHeight() * 0.39375f;
        Renderable r = new Renderable(resId, texture, 0.0f, 0.0f, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);
        mModel.addLayerBefore(Layer.ID_GRASS, l);

        l = new Layer(mModel.getWidth() * 1.2f, Layer.ID_WEATHER_FOG);
        resId = R.drawable.fog_middle;
        texture = mTexManager.getTexture(mGLContext, resId);
        colorState = mTexManager.getColorStateFromResId(resId);
        if (colorState != null) {
            colorState.setColor(Color.TRANSPARENT);
        }
        // Both the fog_middle size and the x offsets below are multiplied by twice the tex scale
        // factor. With a scale factor of 1.0, factor is 2.0 and the first copy's x is 0.76 times
        // the layer width.
        float factor = mTexManager.getTexScaleFactor() * 2.0f;
        w = texture.getWidth() * factor * 1.9023438f;
        h = texture.getHeight() * factor * 1.734375f;
        float x = l.getWidth() * 0.38f * factor;
        float y = mModel.getScreenHeight() * 0.3480f;
        r = new Renderable(resId, texture, x, y, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);
        x = -l.getWidth() * 0.13f * factor;
        y = mModel.getScreenHeight() * 0.262f;
        r = new Renderable(resId, texture, x, y, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);
        x = l.getWidth() * 0.370f * factor;
        y = mModel.getScreenHeight() * 0.2580f;
        r = new Renderable(resId, texture, x, y, w, h);
        r.setColorState(colorState);
        l.addRenderable(r);
        mModel.addLayerBefore(Layer.ID_GRASS, l);
    }

    /**
     * Looks up the target ARGB color for this color state at the given time of day and weather,
     * splits it into channels, and queues a ColorShader that starts at startTime.
     */
    private void addColorShader(ColorState colorstate, int timeOfDay, int weather, long startTime) {
        int color = mTexManager.getColor(colorstate.getId(), timeOfDay, weather);
        // Shifting and masking with 0xFF undoes sign extension, so each channel is 0..255. For
        // example, 0x80FF0000 gives a = 128, r = 255, g = 0 and b = 0.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        ColorShader c = new ColorShader(colorstate, r, g, b, a, startTime);
        mCurrentShaders.add(c);
    }

    /**
     * Clears the model and unloads every texture through the stored context. mGLContext stays null
     * until the next onSurfaceCreated or onSurfaceChanged.
     */
    public void release() {
        mModel.clear();
        mTexManager.unloadAllTextures(mGLContext);
        mGLContext = null;
    }

    public void setOffset(float xOffset) {
        mModel.setOffset(xOffset);
    }

    /**
     * Places one object for resId on the layer its case looks up by tag, and returns whether the
     * placement method added anything. Each placement method returns false when its anchor
     * renderable is missing. A missing tagged layer ends the call with false through the catch.
     * Ids with no case return false.
     */
    public boolean spawnObject(int resId) {
        boolean result = false;
        Layer l;
        try {
            // Both ranges default to 0..1 as fractions of the anchor renderable. Cases that need
            // other ranges overwrite min and max before passing them on.
            RangeF bottomRange = new RangeF(0.0F, 1.0F);
            RangeF leftRange = new RangeF(0.0F, 1.0F);
            switch (resId) {
                case R.drawable.turtle: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    // Water movers are anchored to the water renderable and placed between 50% and
                    // 70% of its height. The RangeF values are speed ranges that are multiplied by
                    // the tex scale factor.
                    result = addMovingObjectOnLayer(l, R.drawable.water, resId, 1, new RangeF(
                            14.4F, 24.0F), new RangeF(0.5F, 0.7F));
                    break;
                }
                case R.drawable.waterlilies: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addMovingObjectOnLayer(l, R.drawable.water, resId, 1, new RangeF(
                            2.4F, 4.0F), new RangeF(0.5F, 0.7F));
                    break;
                }
                case R.drawable.duckling: {
                    // Math.random lies in [0,1), so the count is 3 plus something in [0,2),
                    // truncated to 3 or 4 ducklings.
                    int count = (int)(3 + (Math.random() * 2));
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addMovingObjectOnLayer(l, R.drawable.water, resId, count, new RangeF(
                            24.0F, 36.0F), new RangeF(0.5F, 0.7F));
                    break;
                }
                case R.drawable.deer: {
                    l = mModel.getLayer(Layer.ID_GROUND_02);
                    result = addDeer(l, resId);
                    break;
                }
                case R.drawable.frog:
                case R.drawable.flowers:
                case R.drawable.shrooms: {
                    // Frogs, flowers and mushrooms are placed between 20% and 60% of the ground
                    // height, and between 30% and 70% of its width for the left edge.
                    bottomRange.min = 0.2F;
                    bottomRange.max = bottomRange.min + 0.4F;
                    leftRange.min = 0.3F;
                    leftRange.max = 0.7F;
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addOnGround(l, resId, bottomRange, leftRange);
                    break;
                }
                case R.drawable.footsteps: {
                    // Footsteps use a narrower band: 25% to 35% of the ground height, and 35% to
                    // 69% of its width.
                    bottomRange.min = 0.25F;
                    bottomRange.max = bottomRange.min + 0.1F;
                    leftRange.min = 0.35F;
                    leftRange.max = 0.69F;
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addOnGround(l, resId, bottomRange, leftRange);
                    break;
                }
                case R.drawable.fish: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addFish(l, resId);
                    break;
                }
                case R.drawable.rainbow: {
                    l = mModel.getLayer(Layer.ID_SKY);
                    result = addRainbow(l, resId);
                    break;
                }
                case R.drawable.owl: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addOwl(l, resId);
                    break;
                }
                case R.drawable.woodpecker: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    // The woodpecker's bottom range has equal ends, so it always sits at half the
                    // tree height, centered at 41% of the tree width.
                    result = addStaticObjectOnTrees(l, resId, new RangeF(0.50F, 0.50F), 0.410F);
                    break;
                }
                case R.drawable.lizard: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    // The lizard is centered on the tree width, at a random height between 15% and
                    // 60% of the tree.
                    result = addStaticObjectOnTrees(l, resId, new RangeF(0.15F, 0.60F), 0.5F);
                    break;
                }
                case R.drawable.monster: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addMonster(l, resId);
                    break;
                }
                case R.drawable.redridinghood: {
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    result = addRidingHood(l, resId);
                    break;
                }
                case R.drawable.snail: {
                    bottomRange.min = 0.15F;
                    bottomRange.max = 0.65F;
                    l = mModel.getLayer(Layer.ID_GROUND_01);
                    // The snail uses the ground_01 renderable instead of the water as its anchor,
                    // so it crosses the grass between 15% and 65% of the ground height.
                    result = addMovingObjectOnLayer(l, R.array.ground_01, resId, 1, new RangeF(
                            2.4F, 4.8F), bottomRange);
                    break;
                }
                case R.drawable.spider: {
                    // ID_LEAVES is the floating leaves layer.
                    l = mModel.getLayer(Layer.ID_LEAVES);
                    result = addMovingSpider(l, resId);
                    break;
                }
                default:
                    result = false;
            }

            // Apply color shader if this object's colorstate is not affected by another
            // invocation
            boolean skipColorCycle = false;
            // A new shader is started only if no running shader already drives this color state.
            // Otherwise, that shader already moves it toward the scene color.
            ColorState colorState = mTexManager.getColorStateFromResId(resId);
            for (ColorShader cs : mCurrentShaders) {
                if (cs.getColorstate() == colorState) {
                    skipColorCycle = true;
                    break;
                }
            }
            if (!skipColorCycle && (colorState != null)) {
                // Every object except the spider is reset to transparent before its shader starts.
                // The spider keeps its current color.
                if (resId != R.drawable.spider) {
                    colorState.setColor(Color.TRANSPARENT);
                }
                addColorShader(colorState, mModel.getTimeOfDay(), mModel.getWeather(),
                        SystemClock.elapsedRealtime());
            }
        } catch (LayerNotFoundException e) {
            // Nothing spawned when the target layer is missing
        }
        return result;
    }

    /**
     * Picks one tree_02 at random from the layer. The owl's right edge is placed at 46% of the
     * tree's width and its bottom at half the tree's height, with depth one below the tree's. It
     * is timed for DEFAULT_DURATION.
     */
    private boolean addOwl(Layer l, int resId) {
        boolean result = false;
        Renderable hole;
        List<Renderable> list;
        if (l != null) {
            list = l.getAllRenderables(R.array.tree_02);
            if (list.size() > 0) {
                hole = getRandom(list);
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                float x = hole.getLeft() + hole.getWidth() * 0.46f - w;
                float y = hole.getBottom() + hole.getHeight() * 0.5f;
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setDepth(hole.getDepth() - 1);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                if (colorState != null) {
                    r.setColorState(colorState);
                }
                l.addRenderable(r);
                ObjectHolder oh = new ObjectTimer(r, SystemClock.elapsedRealtime()
                        + DEFAULT_DURATION.getRandom());
                mStaticObjects.add(oh);
                result = true;
            }
        }
        return result;
    }

    /**
     * Picks from every tree_01, tree_02 and tree_03 in the layer; onSurfaceChanged puts two of
     * each into ID_GROUND_01. The monster is centered horizontally at factorH of the tree width
     * and sits factorV tree heights above the tree's bottom, with depth one above the tree's.
     */
    private boolean addMonster(Layer l, int resId) {
        boolean result = false;
        Renderable hole;
        List<Renderable> list;
        if (l != null) {
            list = l.getAllRenderables(R.array.tree_01);
            list.addAll(l.getAllRenderables(R.array.tree_02));
            list.addAll(l.getAllRenderables(R.array.tree_03));
            if (list.size() > 0) {
                hole = getRandom(list);
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                float factorV;
                float factorH;
                switch (hole.getId()) {
                    case R.array.tree_02: {
                        factorV = 0.00f;
                        factorH = 0.55f;
                        break;
                    }
                    case R.array.tree_03: {
                        // A negative factor puts the monster slightly below a tree_03's bottom:
                        // with a 400-high tree, 10 units lower.
                        factorV = -0.025f;
                        factorH = 0.50f;
                        break;
                    }
                    default: {
                        factorV = 0.02f;
                        factorH = 0.55f;
                        break;
                    }
                }
                float y = hole.getBottom() + hole.getHeight() * factorV;
                float x = hole.getLeft() + hole.getWidth() * factorH - w / 2.0F;
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setDepth(hole.getDepth() + 1);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                if (colorState != null) {
                    r.setColorState(colorState);
                }
                l.addRenderable(r);
                ObjectHolder oh = new ObjectTimer(r, SystemClock.elapsedRealtime()
                        + DEFAULT_DURATION.getRandom());
                mStaticObjects.add(oh);
                result = true;
            }
        }
        return result;
    }

    /**
     * Like addMonster, but it chooses only from tree_02 and tree_03 and places the figure further
     * right, at 64% or 66% of the tree width.
     */
    private boolean addRidingHood(Layer l, int resId) {
        boolean result = false;
        Renderable hole;
        List<Renderable> list;
        if (l != null) {
            list = l.getAllRenderables(R.array.tree_02);
            list.addAll(l.getAllRenderables(R.array.tree_03));
            if (list.size() > 0) {
                hole = getRandom(list);
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                float factorV;
                float factorH;
                switch (hole.getId()) {
                    case R.array.tree_03: {
                        factorV = 0.020f;
                        factorH = 0.64f;
                        break;
                    }
                    default: {
                        factorV = 0.030f;
                        factorH = 0.66f;
                        break;
                    }
                }
                float y = hole.getBottom() + hole.getHeight() * factorV;
                float x = hole.getLeft() + hole.getWidth() * factorH - w / 2.0F;
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setDepth(hole.getDepth() + 1);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                if (colorState != null) {
                    r.setColorState(colorState);
                }
                l.addRenderable(r);
                ObjectHolder oh = new ObjectTimer(r, SystemClock.elapsedRealtime()
                        + DEFAULT_DURATION.getRandom());
                mStaticObjects.add(oh);
                result = true;
            }
        }
        return result;
    }

    /**
     * Math.random in [0,1) times the size, truncated, gives a uniform index from 0 to size - 1.
     * Every caller checks first that the list is not empty.
     */
    private Renderable getRandom(List<Renderable> list) {
        return list.get((int)(Math.random() * list.size()));
    }

    /**
     * Anchors the object to the ground_01 renderable. The random fractions are scaled by the
     * ground's width and height and added to its left and bottom. With a ground 1000 wide at x = 0
     * and a leftRange of 0.3..0.7, the object's left edge falls between 300 and 700.
     */
    private boolean addOnGround(Layer l, int resId, RangeF bottomRange, RangeF leftRange)
            throws LayerNotFoundException {
        boolean result = false;
        Renderable ground;
        if (l != null) {
            ground = l.getRenderable(R.array.ground_01);
            if (ground != null) {
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                float x = ground.getLeft() + leftRange.getRandom() * ground.getWidth();
                float y = ground.getBottom() + bottomRange.getRandom() * ground.getHeight();
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setColorState(colorState);
                l.addRenderable(r);
                long endTime = SystemClock.elapsedRealtime() + DEFAULT_DURATION.getRandom();
                ObjectHolder oh = new ObjectTimer(r, endTime);
                mStaticObjects.add(oh);
                result = true;
            }
        }
        return result;
    }

    /**
     * Puts a rainbow, scaled by a random factor of 1.5 to 3, on the sky's bottom edge. Its x runs
     * from -w/2 to layer width - w/2, so its center can be anywhere across the layer. No holder is
     * created, so no timer removes it.
     */
    private boolean addRainbow(Layer layer, int resId) {
        boolean result = false;
        float maxFactor = 3.0F;
        float minFactor = 1.5F;
        Renderable sky;
        if (layer != null) {
            sky = layer.getRenderable(R.drawable.sky);
            if (sky != null) {
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                float factor = new RangeF(minFactor, maxFactor).getRandom();
                float w = tex.getWidth() * factor * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * factor * mTexManager.getTexScaleFactor();
                float left = 0f - (w / 2.0F);
                float right = layer.getWidth() - (0.5f * w);
                float x = new RangeF(left, right).getRandom();
                float y = sky.getBottom();
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setColorState(colorState);
                layer.addRenderable(r);

                // With probability 0.1, a second copy 1.25 times larger is added, shifted left by
                // 0.125 w. Its center stays at x + 0.5 w, the same as the first copy's.
                if (Math.random() < 0.1) {
                    Renderable r2 = new Renderable(resId, tex, x - 0.25f * w / 2.0f, y,
                            w * 1.25f,
                            h * 1.25f);
                    r2.setColorState(colorState);
                    layer.addRenderable(r2);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Places a fish anywhere across the layer width minus its own width. Its bottom falls between
     * 50% of the water height and 95% of it minus the fish height. With water at 0, 400 high, and
     * a fish 40 high, that gives a y between 200 and 340.
     */
    private boolean addFish(Layer l, int resId) {
        boolean result = false;
        Renderable water;
        RangeF leftRange;
        RangeF bottomRange;
        if (l != null) {
            water = l.getRenderable(R.drawable.water);
            if (water != null) {
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                leftRange = new RangeF(0.0f, l.getWidth() - w);
                float min = water.getBottom() + 0.50f * water.getHeight();
                float max = water.getBottom() + 0.95f * water.getHeight() - h;
                bottomRange = new RangeF(min, max);
                float x = leftRange.getRandom();
                float y = bottomRange.getRandom();
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setColorState(colorState);
                l.addRenderable(r);
                long endTime = SystemClock.elapsedRealtime() + DEFAULT_DURATION.getRandom();
                ObjectTimer objectTimer = new ObjectTimer(r, endTime);
                mStaticObjects.add(objectTimer);
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds count copies of the object, all starting at the same edge and moving the same way. The
     * direction is chosen once per call, and each copy gets its own speed and height. The left
     * range runs from -w to the layer width, so a copy starts just off one side and its
     * ObjectAnimator moves it within that range.
     */
    private boolean addMovingObjectOnLayer(Layer l, int layerResId, int resId, int count,
            RangeF speedRange,
            RangeF bottomRange) {
        boolean result = false;
        Renderable water;
        if (l != null) {
            water = l.getRenderable(layerResId);
            if (water != null) {
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                long currentTime = SystemClock.elapsedRealtime();
                RangeF leftRange = new RangeF(-w, l.getWidth());
                ObjectAnimator objectAnimator;

                boolean mirror = Math.random() > 0.5;
                for (int i = 0; i < count; i++) {
                    float speed = speedRange.getRandom() * mTexManager.getTexScaleFactor();
                    float x;
                    // A mirrored copy starts at the right end of the range with the speed negated.
                    // An unmirrored copy starts at -w, just past the left edge.
                    if (mirror) {
                        x = leftRange.max;
                        speed = -speed;
                    } else {
                        x = leftRange.min;
                    }
                    float y = water.getBottom() + bottomRange.getRandom() * water.getHeight();

                    Renderable r = new Renderable(resId, tex, x, y, w, h, mirror);
                    r.setColorState(colorState);
                    l.addRenderable(r);
                    objectAnimator = new ObjectAnimator(r, leftRange, speed, currentTime);
                    mCurrentAnimations.add(objectAnimator);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Places the spider at a random x in the ID_LEAVES layer with its bottom at the screen height.
     * The MirrorAnimation gets a y range from the screen height down to the screen height minus
     * the spider's height. The two transition times are drawn separately from 0.5 to 1 second, and
     * the idle time from 5 seconds to 2 minutes.
     */
    private boolean addMovingSpider(Layer l, int resId) {
        boolean result = false;
        if (l != null) {
            Texture tex = mTexManager.getTexture(mGLContext, resId);
            ColorState colorState = mTexManager.getColorStateFromResId(resId);
            float w = tex.getWidth() * mTexManager.getTexScaleFactor();
            float h = tex.getHeight() * mTexManager.getTexScaleFactor();
            float x = new RangeF(0.0f, l.getWidth()).getRandom();
            float y = mModel.getScreenHeight();
            Renderable r = new Renderable(resId, tex, x, y, w, h);
            r.setDepth(Float.MAX_VALUE);
            r.setColorState(colorState);
            l.addRenderable(r);
            RangeF yRangeF = new RangeF(mModel.getScreenHeight(), mModel.getScreenHeight() - h);
            RangeL transitionDur = new RangeL(500, 1000);
            RangeL idleDur = new RangeL(5000, 120000);
            ObjectHolder objectAnimator = new MirrorAnimation(r, yRangeF,
                    SystemClock.elapsedRealtime(),
                    transitionDur.getRandom(),
                    idleDur.getRandom(),
                    transitionDur.getRandom());
            mCurrentAnimations.add(objectAnimator);
            result = true;
        }
        return result;
    }

    /**
     * Generic placement on a random tree_02: centered at horizontalCenter of the tree's width, at
     * a random fraction of its height from bottomRange, with depth one below the tree's and a
     * DEFAULT_DURATION timer.
     */
    private boolean addStaticObjectOnTrees(Layer layer, int resId, RangeF bottomRange,
            float horizontalCenter) {
        boolean result = false;
        if (layer != null) {
            List<Renderable> list = layer.getAllRenderables(R.array.tree_02);
            if (list.size() > 0) {
                Renderable hole = getRandom(list);
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                float x = hole.getLeft() + hole.getWidth() * horizontalCenter - w / 2.0F;
                float y = hole.getBottom() + bottomRange.getRandom() * hole.getHeight();

                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setDepth(hole.getDepth() - 1);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                if (colorState != null) {
                    r.setColorState(colorState);
                }
                layer.addRenderable(r);
                ObjectTimer objectTimer = new ObjectTimer(r, SystemClock.elapsedRealtime()
                        + DEFAULT_DURATION.getRandom());
                mStaticObjects.add(objectTimer);
                result = true;
            }
        }
        return result;
    }

    /**
     * Places a deer on the ground_02 renderable. Its left edge lies between 10% of the layer width
     * and 90% minus its own width, so the whole deer stays in that span. Its bottom lies in the
     * lowest 40% of the ground's height.
     */
    private boolean addDeer(Layer l, int resId) {
        boolean result = false;
        Renderable ground;
        RangeF leftRange;
        RangeF bottomRange;
        if (l != null) {
            ground = l.getRenderable(R.array.ground_02);
            if (ground != null) {
                Texture tex = mTexManager.getTexture(mGLContext, resId);
                ColorState colorState = mTexManager.getColorStateFromResId(resId);
                float w = tex.getWidth() * mTexManager.getTexScaleFactor();
                float h = tex.getHeight() * mTexManager.getTexScaleFactor();
                leftRange = new RangeF(l.getWidth() * 0.10f, l.getWidth() * 0.9f - w);
                float min = ground.getBottom();
                float max = min + 0.40f * ground.getHeight();
                bottomRange = new RangeF(min, max);
                float x = leftRange.getRandom();
                float y = bottomRange.getRandom();
                Renderable r = new Renderable(resId, tex, x, y, w, h);
                r.setColorState(colorState);
                l.addRenderable(r);
                long endTime = SystemClock.elapsedRealtime() + DEFAULT_DURATION.getRandom();
                ObjectHolder oh = new ObjectTimer(r, endTime);
                mStaticObjects.add(oh);
                result = true;
            }
        }
        return result;
    }

    /**
     * Removes every renderable with this id from the model and then unloads the texture for the
     * id.
     */
    public void deleteAll(int resId) {
        mModel.deleteAllRenderables(resId);
        // Their holders go too, so the deleted objects no longer count as in the scene.
        deleteHolders(mCurrentAnimations, resId);
        deleteHolders(mStaticObjects, resId);
        mTexManager.unloadTexture(mGLContext, resId);
    }

    /**
     * Removes through the iterator every holder whose renderable has this id, leaving the order of
     * the others unchanged.
     */
    private static void deleteHolders(List<ObjectHolder> holders, int resId) {
        Iterator<ObjectHolder> it = holders.iterator();
        while (it.hasNext()) {
            if (it.next().getRenderable().getId() == resId) {
                it.remove();
            }
        }
    }

    /**
     * Tries the water, ground and tree groups in that order. The spawn call comes before ||
     * result, so every group is tried even after an earlier group succeeds. With result || spawn,
     * later groups would be skipped.
     */
    public boolean spawnObjectIfPossible() {
        boolean result = false;
        result = spawnObjectIfPossible(OBJECT_WATER) || result;
        result = spawnObjectIfPossible(OBJECT_GROUND) || result;
        result = spawnObjectIfPossible(OBJECT_TREE) || result;
        return result;
    }

    /**
     * Spawns a random member of the group only when neither holder list contains any of its ids.
     * It returns spawnObject's result, or false if the group is already present.
     */
    private boolean spawnObjectIfPossible(int[] group) {
        boolean result = false;
        // First check if the same type of object exists somewhere in the scene
        if (!containIds(mCurrentAnimations, group) && !containIds(mStaticObjects, group)) {
            result = spawnObject(getRandomId(group));
        }
        return result;
    }

    /**
     * Returns true as soon as any holder's renderable id matches any id in the array.
     */
    private boolean containIds(List<ObjectHolder> objects, int[] resIds) {
        if (!objects.isEmpty()) {
            for (ObjectHolder oh : objects) {
                for (int resId : resIds) {
                    if (resId == oh.getRenderable().getId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uniform index from 0 to length - 1. The array must not be empty.
     */
    private static int getRandomId(int[] array) {
        int index = (int)(Math.random() * array.length);
        return array[index];
    }
}
