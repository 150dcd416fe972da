/*
 * Robolectric checks, against the app's real resources, of how TextureManager reads dimension
 * arrays, pads bitmaps for upload and picks colours by hour and weather. A further check confirms
 * that every R id resolves to a resource with its own type and name. UploadRecorder shadows
 * GLUtils.texImage2D, so the bitmap handed to GL can be inspected after getTexture.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.sonyericsson.androidapp.everchwallpaper.actors.Texture;
import com.sonyericsson.androidapp.everchwallpaper.actors.TextureDimens;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The resources and how TextureManager reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
    private final Resources mResources = RuntimeEnvironment.getApplication().getResources();
    private final TextureManager mTextures = new TextureManager(mResources);

    /** Keeps the bitmap last handed to GL. */
    @Implements(GLUtils.class)
    public static class UploadRecorder {
        /**
         * The field is static because the shadowed method is static. It holds only the most recent
         * upload.
         */
        static Bitmap sUploaded;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            sUploaded = bitmap;
        }
    }

    @Test
    public void dimensionsTakeAnOptionalTargetSizeScaledToTheScreen() {
        // The expected target sizes below rest on this 0.5 screen ratio.
        mTextures.setModelScreenRatio(0.5f);
        TextureDimens withTarget = mTextures.getDimensions(R.array.ground_01);
        assertEquals(800f, withTarget.getTargetWidth(), 0f);
        assertEquals(165f, withTarget.getTargetHeight(), 0f);
        // The mirrored source rectangle starts at the right edge and uses a negative width: {256,
        // 96, -256, -96}.
        assertArrayEquals(new int[] {0, 96, 256, -96}, withTarget.getSrcRect());
        assertArrayEquals(new int[] {256, 96, -256, -96}, withTarget.getSrcRect(true));

        // Grass has no target size, so its source size is scaled instead: 900 by 160 times 0.5
        // gives 450 by 80.
        TextureDimens sourceSize = mTextures.getDimensions(R.array.grass);
        assertEquals(450f, sourceSize.getTargetWidth(), 0f);
        assertEquals(80f, sourceSize.getTargetHeight(), 0f);

        // An array that is not a dimension array, or a drawable id, gives null.
        assertNull(mTextures.getDimensions(R.array.weather_list));
        assertNull(mTextures.getDimensions(R.drawable.sky));
    }

    @Test
    @Config(shadows = UploadRecorder.class)
    public void texturesArePaddedToPowersOfTwoForUpload() {
        // DrawRecorder serves here only to supply a proxy GL; the recorded edges are not used.
        DrawRecorder.lefts(gl -> {
            Texture grass = mTextures.getTexture(gl, R.drawable.grass);
            // The 900 by 160 grass is padded to 1024 by 256, the next powers of two, while the
            // Texture keeps the true 900 by 160.
            assertEquals(1024, UploadRecorder.sUploaded.getWidth());
            assertEquals(256, UploadRecorder.sUploaded.getHeight());
            assertEquals(900, grass.getWidth());
            assertEquals(160, grass.getHeight());

            mTextures.getTexture(gl, R.drawable.sky);
            assertEquals(64, UploadRecorder.sUploaded.getWidth());
            assertEquals(64, UploadRecorder.sUploaded.getHeight());
        });
    }

    @Test
    public void colorsFollowTheHourAndTheWeather() {
        int day = android.R.attr.state_active;
        // The two-argument getColor gives the same colour as sunny (state_checked). Cloudy
        // (state_pressed) or another hour gives a different one, and colour id -1 gives opaque
        // white.
        int sunnyDay = mTextures.getColor(R.color.sky, day);
        assertEquals(sunnyDay, mTextures.getColor(R.color.sky, day, android.R.attr.state_checked));
        assertNotEquals(sunnyDay, mTextures.getColor(R.color.sky, day, android.R.attr.state_pressed));
        assertNotEquals(sunnyDay, mTextures.getColor(R.color.sky, android.R.attr.state_last));
        assertEquals(0xFFFFFFFF, mTextures.getColor(-1, day));
    }

    @Test
    public void everyIdInRNamesThePackedResourceOfItsTypeAndName() throws Exception {
        // Every public field of each nested R class must resolve to the resource type named by its
        // class and the entry named by its field.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        mResources.getResourceTypeName(id) + "/" + mResources.getResourceEntryName(id));
            }
        }
    }
}
