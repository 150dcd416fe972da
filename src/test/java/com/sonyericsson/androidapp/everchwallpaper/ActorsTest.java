/*
 * Plain JUnit checks, with no Robolectric runner, of how the model and layers order and shift
 * sprites and how the colour and motion actors advance. Every sprite is a 10 by 10 quad whose left
 * edge marks it. DrawRecorder turns a draw call into the list of left edges in drawing order, so
 * order and scrolling are read from that list. Each actor is driven by explicit millisecond
 * timestamps passed to update, so no clock is involved.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sonyericsson.androidapp.everchwallpaper.actors.ColorShader;
import com.sonyericsson.androidapp.everchwallpaper.actors.ColorState;
import com.sonyericsson.androidapp.everchwallpaper.actors.Layer;
import com.sonyericsson.androidapp.everchwallpaper.actors.MirrorAnimation;
import com.sonyericsson.androidapp.everchwallpaper.actors.ObjectAnimator;
import com.sonyericsson.androidapp.everchwallpaper.actors.ObjectTimer;
import com.sonyericsson.androidapp.everchwallpaper.actors.RangeF;
import com.sonyericsson.androidapp.everchwallpaper.actors.Renderable;
import com.sonyericsson.androidapp.everchwallpaper.actors.Texture;

import org.junit.Test;

/**
 * The rules of the scene's model, layers and animations.
 */
public class ActorsTest {

    /**
     * The texture is given an id and size by hand, with no GL upload, and the sprite's left edge
     * is the value DrawRecorder reports. Depth sets the order of sprites within a layer.
     */
    private static Renderable sprite(float left, float depth) {
        Texture texture = new Texture(R.drawable.sky);
        texture.setTexId(1);
        texture.setSize(10, 10);
        Renderable r = new Renderable(R.drawable.sky, texture, left, 0, 10, 10);
        r.setDepth(depth);
        return r;
    }

    /**
     * The layer is 100 wide and holds a single sprite whose left edge identifies the layer in the
     * recorded output.
     */
    private static Layer layer(int id, float left) {
        Layer layer = new Layer(100, id);
        layer.addRenderable(sprite(left, 0));
        return layer;
    }

    @Test
    public void modelInsertsBeforeTheFirstMatchRemovesEveryMatchAndDrawsInOrder() {
        Model model = new Model();
        model.addLayer(layer(1, 1));
        model.addLayer(layer(2, 2));
        model.addLayer(layer(2, 3));
        // Layer 5 goes in before the first layer with id 2. The anchor id 9 is absent, so layer 6
        // goes to the end: the recorded order is 1, 4, 2, 3, 5.
        model.addLayerBefore(2, layer(5, 4));
        model.addLayerBefore(9, layer(6, 5));
        assertEquals(asList(1f, 4f, 2f, 3f, 5f), DrawRecorder.lefts(model::draw));

        // removeLayers returns how many layers it took out: both id-2 layers, then none on the
        // second call.
        assertEquals(2, model.removeLayers(2));
        assertEquals(0, model.removeLayers(2));
        assertEquals(asList(1f, 4f, 5f), DrawRecorder.lefts(model::draw));
        try {
            model.getLayer(2);
            fail();
        } catch (LayerNotFoundException expected) {
        }

        // A layer added later gets the model's screen size and offset.
        model.setScreenSize(50, 20);
        model.setOffset(1.0f);
        model.addLayer(layer(7, 0));
        // The layer is 100 wide on a 50-wide screen at offset 1.0, so it shifts by -(100 - 50) *
        // 1.0 = -50, and the sprite at 0 is drawn at -50.
        assertEquals(-50f, DrawRecorder.lefts(model.getLayer(7)::draw).get(0), 0f);
    }

    @Test
    public void layerDrawsDeepestFirstAndScrollsByItsWidthBeyondTheScreen() {
        Layer layer = new Layer(300);
        layer.setScreenSize(100, 50);
        layer.addRenderable(sprite(1, 5));
        layer.addRenderable(sprite(2, 9));
        layer.addRenderable(sprite(3, 5));
        // The depth-9 sprite is drawn first, and the two depth-5 sprites keep the order they were
        // added in.
        assertEquals(asList(2f, 1f, 3f), DrawRecorder.lefts(layer::draw));

        layer.setOffset(0.5f);
        // The layer is 300 wide on a 100-wide screen at offset 0.5, so it shifts by -(300 - 100) *
        // 0.5 = -100, and 2, 1, 3 become -98, -99, -97.
        assertEquals(asList(-98f, -99f, -97f), DrawRecorder.lefts(layer::draw));
        // Setting the screen size again brings the drawn edges back to their unshifted values.
        layer.setScreenSize(100, 50);
        assertEquals(asList(2f, 1f, 3f), DrawRecorder.lefts(layer::draw));
    }

    @Test
    public void colorShaderFadesToItsTargetInThreeSeconds() {
        ColorState color = new ColorState(1, 0xFF000000);
        // The shader starts at 1000 ms. At 2500, 1500 of its 3000 ms have passed, so red is
        // halfway from 0 to 1 and alpha is halfway from 1 to 0.
        ColorShader shader = new ColorShader(color, 255, 0, 0, 0, 1000);
        shader.update(2500);
        assertEquals(0.5f, color.mRed, 1e-5f);
        assertEquals(0.5f, color.mAlpha, 1e-5f);
        assertFalse(shader.isDone());

        // At 4100, 3100 ms have passed, which is past the end, so the values sit exactly on the
        // target.
        shader.update(4100);
        assertEquals(1f, color.mRed, 0f);
        assertEquals(0f, color.mAlpha, 0f);
        assertTrue(shader.isDone());
    }

    @Test
    public void timersAndAnimationsFinish() {
        ObjectTimer timer = new ObjectTimer(sprite(0, 0), 1000);
        // The timer is not done at 1000 and is done at 1001: it finishes only once the time goes
        // beyond the given value.
        timer.update(1000);
        assertFalse(timer.isDone());
        timer.update(1001);
        assertTrue(timer.isDone());

        Renderable right = sprite(0, 0);
        // The speed is units per second from time 0: after 1 s the left edge is at 50. At 2100 it
        // would be 105, which is past the range end of 100, so the animator is done.
        ObjectAnimator toRight = new ObjectAnimator(right, new RangeF(-10, 100), 50, 0);
        toRight.update(1000);
        assertEquals(50f, right.getLeft(), 1e-4f);
        assertFalse(toRight.isDone());
        toRight.update(2100);
        assertTrue(toRight.isDone());

        Renderable left = sprite(0, 0);
        // At -50 per second, 100 ms moves the edge to -5, which is still inside the range. At 300
        // ms it reaches -15, which is below -10, so the animator is done.
        ObjectAnimator toLeft = new ObjectAnimator(left, new RangeF(-10, 100), -50, 0);
        toLeft.update(100);
        assertFalse(toLeft.isDone());
        toLeft.update(300);
        assertTrue(toLeft.isDone());

        Renderable spider = sprite(0, 0);
        // Read from the checks, the bottom starts falling at 1000 and takes 500 ms to go from 100
        // to 60. It holds for 2000 ms, then takes 500 ms to return. At 1250 it is halfway, at 80;
        // at 3750 it is halfway back.
        MirrorAnimation drop = new MirrorAnimation(spider, new RangeF(100, 60), 1000, 500, 2000, 500);
        drop.update(1250);
        assertEquals(80f, spider.getBottom(), 1e-4f);
        drop.update(2000);
        assertEquals(60f, spider.getBottom(), 1e-4f);
        drop.update(3750);
        assertEquals(80f, spider.getBottom(), 1e-4f);
        assertFalse(drop.isDone());
        drop.update(4000);
        assertEquals(100f, spider.getBottom(), 1e-4f);
        assertTrue(drop.isDone());
    }
}
