/*
 * Stand-in for the open source GL wallpaper library (GLWallpaperService), which no package
 * registry serves. Written from this project's callers, with only the members they use: a
 * WallpaperService whose GLEngine runs a Renderer and queued events in order on a GL thread of
 * its own. No OpenGL renderer is rebuilt: the GL context handed to the renderer is the plain
 * stand-in StubGL.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    /**
     * Draws the wallpaper; every call comes on the engine's GL thread.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        private final HandlerThread mGLThread = new HandlerThread("GLThread");
        private final StubGL mStubGL = new StubGL();
        private Handler mGLHandler;
        private Renderer mRenderer;
        private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        /** Only touched on the GL thread. */
        private boolean mHasSurface;

        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                if (mHasSurface) {
                    mRenderer.onDrawFrame(mStubGL.mGL);
                    mStubGL.swapBuffers();
                    if (mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                        requestRender();
                    }
                }
            }
        };

        /**
         * Starts the GL thread; the renderer is called on it from now on.
         */
        public void setRenderer(Renderer renderer) {
            mRenderer = renderer;
            mGLThread.start();
            mGLHandler = new Handler(mGLThread.getLooper());
        }

        public void setRenderMode(int renderMode) {
            mRenderMode = renderMode;
            requestRender();
        }

        /**
         * Asks for one frame; requests made before it is drawn give that one frame.
         */
        public void requestRender() {
            mGLHandler.removeCallbacks(mDrawFrame);
            mGLHandler.post(mDrawFrame);
        }

        /**
         * Runs the event on the GL thread after the events queued before it.
         */
        public void queueEvent(Runnable event) {
            mGLHandler.post(event);
        }

        @Override
        public void onSurfaceCreated(final SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            queueEvent(new Runnable() {
                public void run() {
                    mHasSurface = true;
                    mRenderer.onSurfaceCreated(mStubGL.mGL, null);
                }
            });
        }

        @Override
        public void onSurfaceChanged(final SurfaceHolder holder, final int format,
                final int width, final int height) {
            super.onSurfaceChanged(holder, format, width, height);
            queueEvent(new Runnable() {
                public void run() {
                    mRenderer.onSurfaceChanged(mStubGL.mGL, width, height);
                }
            });
            requestRender();
        }

        @Override
        public void onSurfaceDestroyed(final SurfaceHolder holder) {
            queueEvent(new Runnable() {
                public void run() {
                    mHasSurface = false;
                }
            });
            super.onSurfaceDestroyed(holder);
        }

        /**
         * Ends the GL thread and waits for it, so the renderer is idle once this returns.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mGLThread.quit();
            try {
                mGLThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
