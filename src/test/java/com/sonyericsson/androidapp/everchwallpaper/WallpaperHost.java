/*
 * Plays the system's side of a live wallpaper under Robolectric. The constructor turns the display
 * on, creates and binds the Wallpaper service, and attaches an engine, which Connection captures.
 * Each action then calls settle, which drains the main looper and the engine's GL thread. The
 * accessors reach private fields by reflection, along the chain IWallpaperEngine wrapper, then
 * engine, then renderer, then model or texture manager. setLocalTime replaces the default time
 * zone, and callers must restore it themselves.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.Preference;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sonyericsson.androidapp.everchwallpaper.actors.Layer;
import com.sonyericsson.androidapp.everchwallpaper.actors.Renderable;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;
import net.rbgrn.android.glwallpaperservice.StubGL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the wallpaper system's part under Robolectric, as the system does it: binds Wallpaper,
 * attaches an engine, shows, scrolls, taps, hides and destroys it. Shared by StartWallpaper and
 * the tests.
 */
final class WallpaperHost {
    /**
     * The field is package-visible so callers can destroy the service after detaching.
     */
    final ServiceController<Wallpaper> service;
    private final IWallpaperService mWallpaperService;
    /**
     * The same binder identifies this attachment both in attach and in detach.
     */
    private final Binder mToken = new Binder();
    /**
     * The engine is set by Connection.attachEngine during attach and stays null until then. settle
     * treats null as meaning there is no GL thread to wait for.
     */
    private IWallpaperEngine mEngine;

    WallpaperHost(boolean preview, int width, int height) throws Exception {
        // The engine is shown only while the display's committed state is on.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        // The changed info is pushed through the shadow's private changeDisplay, so the display
        // manager reports the committed state as on.
        info.committedState = Display.STATE_ON;
        Object displays = Shadow.extract(DisplayManagerGlobal.getInstance());
        Method changeDisplay = displays.getClass().getDeclaredMethod("changeDisplay", int.class,
                DisplayInfo.class);
        changeDisplay.setAccessible(true);
        changeDisplay.invoke(displays, Display.DEFAULT_DISPLAY, info);

        // onBind's binder is wrapped by asInterface, so calls reach the service as the system's
        // calls would.
        service = Robolectric.buildService(Wallpaper.class).create();
        mWallpaperService = IWallpaperService.Stub.asInterface(
                service.get().onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        mWallpaperService.attach(new Connection(), mToken, WindowManager.LayoutParams.TYPE_WALLPAPER,
                preview, width, height, new Rect(), Display.DEFAULT_DISPLAY,
                WallpaperManager.FLAG_SYSTEM, null);
        // Engine creation is posted to the main looper, so mEngine is set only after this settle.
        settle();
    }

    void setVisibility(boolean visible) throws Exception {
        mEngine.setVisibility(visible);
        settle();
    }

    void scroll(float xOffset) throws Exception {
        // The offsets are delivered as the window's dispatchWallpaperOffsets, found by reflection.
        // The x offset comes first, and the other values are fixed.
        Object window = field(engine(), "mWindow");
        window.getClass().getMethod("dispatchWallpaperOffsets", float.class, float.class,
                float.class, float.class, float.class, boolean.class)
                .invoke(window, xOffset, 0f, 0.25f, 0f, 1f, false);
        settle();
    }

    /** The picker gives the preview a surface of another size, as it does when it resizes it. */
    void resizePreview(int width, int height) throws Exception {
        mEngine.resizePreview(new Rect(0, 0, width, height));
        settle();
    }

    /** A finger put down at one point and lifted at another. */
    void touch(float downX, float downY, float upX, float upY) throws Exception {
        // Both events share the same down time. The lift is stamped 50 ms later, and both are
        // dispatched before the single settle.
        long now = SystemClock.uptimeMillis();
        mEngine.dispatchPointer(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        mEngine.dispatchPointer(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, upY, 0));
        settle();
    }

    void sendBroadcast(Intent intent) throws Exception {
        service.get().sendBroadcast(intent);
        settle();
    }

    /** Lets the clock run, a tenth of a second at a time, drawing the frames asked for. */
    void run(long millis) throws Exception {
        // The clock advances in 100 ms steps: run(3100) takes 31 steps and run(4000) takes 40.
        // Each step settles, so the frames scheduled in it get drawn.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs the main thread and the GL thread until neither has work, or for a few frames. */
    void settle() throws Exception {
        // At most five rounds, because GL work can post back to the main looper and the reverse.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GLWallpaperService.GLEngine engine = mEngine == null ? null : field(mEngine, "mEngine");
            // A one-element array lets the lambda write the result. With no engine, or with the GL
            // thread not alive, there is nothing to wait for.
            boolean[] glIdle = {engine == null || !((HandlerThread) field(engine, "mGLThread")).isAlive()};
            while (!glIdle[0]) {
                CountDownLatch done = new CountDownLatch(1);
                // A probe is queued on the GL thread. When it runs, it reports whether that
                // thread's queue has nothing else pending. If the 10 s wait runs out, the flag is
                // unchanged and the probe is sent again.
                engine.queueEvent(() -> {
                    glIdle[0] = Looper.myQueue().isIdle();
                    done.countDown();
                });
                done.await(10, TimeUnit.SECONDS);
            }
            // The method returns as soon as the main looper is idle after the GL thread's work;
            // otherwise another round starts.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    void detach() throws Exception {
        mWallpaperService.detach(mToken);
        settle();
    }

    /** Sends one of the wallpaper's own broadcasts with a string extra, or none if null. */
    void send(String action, String value) throws Exception {
        // For example, send("CHANGE_WEATHER", "foggy") broadcasts
        // com.sonyericsson.androidapp.everchwallpaper.CHANGE_WEATHER with "foggy" as its string
        // extra.
        Intent intent = new Intent("com.sonyericsson.androidapp.everchwallpaper." + action);
        if (value != null) {
            intent.putExtra(StateReceiver.EXTRA_STRING_VALUE, value);
        }
        sendBroadcast(intent);
    }

    /** Sets the default time zone so that the local time is now hour:minute and five seconds. */
    static void setLocalTime(int hour, int minute) {
        long day = TimeUnit.DAYS.toMillis(1);
        // The offset is the target time of day, plus 5 s, minus now, taken modulo one day. For
        // example, at 10:00:00 UTC with a target of 22:00 this gives 12 h 5 s. That is over half a
        // day, so it folds to -11 h 59 min 55 s, and the local time becomes 22:00:05 of the day
        // before. Folding keeps the offset within plus or minus 12 h.
        long offset = Math.floorMod((hour * 60L + minute) * 60000 + 5000
                - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset),
                "Local"));
    }

    List<Integer> layerIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // The ids are read from the model's private layer list, in the order it holds the layers.
        for (Layer layer : WallpaperHost.<List<Layer>>field(model(), "mLayers")) {
            ids.add(layer.getId());
        }
        return ids;
    }

    List<Renderable> renderables(int id) {
        List<Renderable> found = new ArrayList<Renderable>();
        // Renderables are matched by the resource id they were created with.
        for (Renderable r : model().getAllRenderables()) {
            if (r.getId() == id) {
                found.add(r);
            }
        }
        return found;
    }

    WallpaperService.Engine engine() {
        return field(mEngine, "mEngine");
    }

    EverRenderer renderer() {
        return field(engine(), "mRenderer");
    }

    Model model() {
        return field(renderer(), "mModel");
    }

    TextureManager textures() {
        return field(renderer(), "mTexManager");
    }

    /**
     * The StubGL held by the engine counts the sprites drawn in the last frame.
     */
    int lastFrameSprites() {
        StubGL gl = field(engine(), "mStubGL");
        return gl.getLastFrameSprites();
    }

    /** Clicks the acknowledgements entry of the settings list, as a user does. */
    static Dialog clickAcknowledgements(SettingsActivity settings) {
        ListView list = settings.getListView();
        // Every entry whose key equals the header string is clicked. The main looper is then idled
        // so the dialog opens, and the latest dialog is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && settings.getString(R.string.EVERCHLWP_APP_OSS_HEADER)
                    .equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text a dialog shows: its content's first text view. */
    static CharSequence text(Dialog dialog) {
        View view = dialog.findViewById(android.R.id.content);
        // The method follows each view's first child until it reaches a TextView.
        while (!(view instanceof TextView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return ((TextView) view).getText();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // The class chain is walked upward, so private fields declared in a superclass are found
        // too, and the first match from the subclass wins. The unchecked cast means a wrong type
        // fails only where the value is used.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Only attachEngine keeps anything. The other callbacks are ignored, and setWallpaper returns
     * null.
     */
    private final class Connection extends IWallpaperConnection.Stub {
        @Override
        public void attachEngine(IWallpaperEngine engine, int displayId) {
            mEngine = engine;
        }

        @Override
        public void engineShown(IWallpaperEngine engine) {
        }

        @Override
        public ParcelFileDescriptor setWallpaper(String name) {
            return null;
        }

        @Override
        public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
        }

        @Override
        public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors,
                int displayId) {
        }
    }
}
