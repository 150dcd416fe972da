/*
 * Stand-in GL context for the GL wallpaper library stand-in: no OpenGL renderer is rebuilt. It
 * implements GL10, GL11 and GL11Ext, hands out texture names and counts the sprites
 * (glDrawTexfOES calls) of each frame; every other call does nothing.
 */
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class StubGL implements InvocationHandler {
    final GL10 mGL = (GL10) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, this);
    private int mNextTextureName = 1;
    private int mFrameSprites;
    private int mLastFrameSprites;

    /**
     * The number of sprites the last shown frame drew, or 0 before the first.
     */
    public synchronized int getLastFrameSprites() {
        return mLastFrameSprites;
    }

    /**
     * Shows the frame drawn since the last call.
     */
    synchronized void swapBuffers() {
        mLastFrameSprites = mFrameSprites;
        mFrameSprites = 0;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        final String name = method.getName();
        if ("glGenTextures".equals(name) && args[1] instanceof int[]) {
            final int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = mNextTextureName++;
            }
        } else if ("glDrawTexfOES".equals(name)) {
            mFrameSprites++;
        } else if ("equals".equals(name)) {
            return proxy == args[0];
        } else if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        } else if ("toString".equals(name)) {
            return "StubGL";
        }
        final Class<?> type = method.getReturnType();
        // Every other call answers the zero value of its type.
        return type.isPrimitive() && type != void.class
                ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
