/*
 * Hands the draw callback a dynamic proxy that implements GL10, GL11 and GL11Ext. The proxy keeps
 * the first argument of each glDrawTexfOES call, which is the sprite's x, in call order. Every
 * other GL call does nothing and returns null.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/** A GL context for tests that records the left edge of every sprite drawn, in order. */
final class DrawRecorder {
    static List<Float> lefts(Consumer<GL10> draw) {
        final List<Float> lefts = new ArrayList<Float>();
        draw.accept((GL10) Proxy.newProxyInstance(DrawRecorder.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
                    // Only the texture-draw call is recorded; calls that set GL state are ignored.
                    if ("glDrawTexfOES".equals(method.getName())) {
                        lefts.add((Float) args[0]);
                    }
                    return null;
                }));
        return lefts;
    }
}
