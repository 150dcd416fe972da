/*
 * Robolectric checks of two mappings, driven through a real wallpaper engine in WallpaperHost. The
 * local hour must map to the model's time-of-day state. Each weather name must map to a stored
 * preference, a weather state and its set of weather layers. Each check starts from a visible 320
 * by 470 host. tearDown restores the default time zone, which setLocalTime replaces, and detaches
 * the engine.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.sonyericsson.androidapp.everchwallpaper.actors.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

/**
 * The rules the wallpaper's scene rests on: hours to scenes and weather to layers.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {
    /**
     * The zone is captured when the instance is built, before any check changes it, so tearDown
     * can put it back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WallpaperHost mHost;

    /** Resources whose weather weights are empty. */
    @Implements(Resources.class)
    public static class NoWeatherWeights extends ShadowResources {
        @Implementation
        protected int[] getIntArray(int id) {
            return new int[0];
        }
    }

    @Before
    public void setUp() throws Exception {
        mHost = new WallpaperHost(false, 320, 470);
        mHost.setVisibility(true);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(mTimeZone);
        mHost.detach();
    }

    /**
     * Returns the weather name last stored in the default shared preferences, or null if none has
     * been stored.
     */
    private String weather() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mContext.getString(R.string.prefs_current_weather), null);
    }

    @Test
    public void hoursMapToScenesAtTheirBoundaries() throws Exception {
        // Each boundary hour is checked with its neighbour: night up to 2, dawn 3 to 8, day 9 to
        // 17, dusk 18 to 20, and night again from 21.
        int[][] hours = {{0, WallpaperJobsTest.NIGHT}, {2, WallpaperJobsTest.NIGHT},
                {3, WallpaperJobsTest.DAWN}, {8, WallpaperJobsTest.DAWN}, {9, WallpaperJobsTest.DAY},
                {17, WallpaperJobsTest.DAY}, {18, WallpaperJobsTest.DUSK},
                {20, WallpaperJobsTest.DUSK}, {21, WallpaperJobsTest.NIGHT},
                {23, WallpaperJobsTest.NIGHT}};
        for (int[] hour : hours) {
            // Minute 30 keeps the time in the middle of the hour. The TIME_CHANGED broadcast makes
            // the wallpaper read the clock again, through TimeReceiver's TIME_CHANGED code.
            WallpaperHost.setLocalTime(hour[0], 30);
            mHost.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            assertEquals("hour " + hour[0], hour[1], mHost.model().getTimeOfDay());
        }
    }

    @Test
    public void eachWeatherHasItsStateAndSwapsInItsOwnLayers() throws Exception {
        // Each row holds a name, the weather state it should give, and the weather layer ids
        // expected in model order. Snowy has none. Rainy follows sunny, so swapping one set of
        // layers for another is covered.
        Object[][] weathers = {
                {"cloudy", android.R.attr.state_pressed, Arrays.asList(Layer.ID_WEATHER_CLOUD)},
                {"foggy", android.R.attr.state_enabled, Arrays.asList(Layer.ID_WEATHER_CLOUD,
                        Layer.ID_WEATHER_FOG, Layer.ID_WEATHER_FOG)},
                {"rainy", android.R.attr.state_focused, Arrays.asList(Layer.ID_WEATHER_CLOUD,
                        Layer.ID_WEATHER_RAIN)},
                {"snowy", android.R.attr.state_window_focused, Arrays.asList()},
                {"sunny", android.R.attr.state_checked, Arrays.asList(Layer.ID_WEATHER_SUN,
                        Layer.ID_WEATHER_SUN)},
                {"rainy", android.R.attr.state_focused, Arrays.asList(Layer.ID_WEATHER_CLOUD,
                        Layer.ID_WEATHER_RAIN)},
                // An unknown name is stored but shown as sunny.
                {"hail", android.R.attr.state_checked, Arrays.asList(Layer.ID_WEATHER_SUN,
                        Layer.ID_WEATHER_SUN)}};
        for (Object[] weather : weathers) {
            String name = (String) weather[0];
            mHost.send("CHANGE_WEATHER", name);
            assertEquals(name, weather());
            assertEquals(name, weather[1], mHost.model().getWeather());
            List<Integer> weatherLayers = new ArrayList<Integer>();
            for (int id : mHost.layerIds()) {
                // Any id between ID_WEATHER_SUN and ID_WEATHER_RAIN, inclusive, counts as a
                // weather layer.
                if (id >= Layer.ID_WEATHER_SUN && id <= Layer.ID_WEATHER_RAIN) {
                    weatherLayers.add(id);
                }
            }
            assertEquals(name, weather[2], weatherLayers);
            // Water puddles are present for rainy only and are gone for every other weather.
            assertEquals(name, "rainy".equals(name),
                    !mHost.renderables(R.drawable.waterpuddles).isEmpty());
        }
    }

    @Test
    public void randomWeatherIsDrawnFromTheWeatherList() throws Exception {
        List<String> list = Arrays.asList(
                mContext.getResources().getStringArray(R.array.weather_list));
        Set<String> drawn = new HashSet<String>();
        // Every one of the 20 random draws must be a name from weather_list. Across the draws, at
        // least two different names must appear.
        for (int i = 0; i < 20; i++) {
            mHost.send("CHANGE_WEATHER", "random");
            assertTrue(weather(), list.contains(weather()));
            drawn.add(weather());
        }
        assertTrue(drawn.size() > 1);
    }

    @Test
    @Config(shadows = NoWeatherWeights.class)
    public void randomWeatherFallsBackToSunnyWithoutWeights() throws Exception {
        // Setting cloudy first means that a later "sunny" can come only from the fallback, and not
        // from a value left over from the start.
        mHost.send("CHANGE_WEATHER", "cloudy");
        mHost.send("CHANGE_WEATHER", "random");
        assertEquals("sunny", weather());
    }
}
