/*
 * End-to-end Robolectric checks of each job the wallpaper offers. Each check builds a 320 by 470
 * WallpaperHost, in preview or not, sets the local time and preferences, and drives broadcasts,
 * taps, scrolling and clock time. It then inspects the model, colour states, preferences, alarms
 * and registered receivers. The helpers compare colour states exactly, collect which animal kinds
 * are present, and measure where the water is drawn. tearDown restores the time zone and detaches
 * only when a host with an engine exists.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.androidapp.everchwallpaper.actors.ColorState;
import com.sonyericsson.androidapp.everchwallpaper.actors.Layer;
import com.sonyericsson.androidapp.everchwallpaper.actors.Renderable;
import com.sonyericsson.androidapp.everchwallpaper.actors.Texture;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * One test for each job the wallpaper offers, run the way the system and other apps run it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {
    /**
     * These theme state attributes serve as the model's time-of-day codes, and SceneRulesTest uses
     * them too.
     */
    static final int DAWN = android.R.attr.state_first;
    static final int DAY = android.R.attr.state_active;
    static final int DUSK = android.R.attr.state_middle;
    static final int NIGHT = android.R.attr.state_last;
    /**
     * The animals are grouped by where they live, and the checks count how many kinds of each
     * group are present.
     */
    static final int[] WATER = {R.drawable.fish, R.drawable.duckling, R.drawable.waterlilies,
            R.drawable.turtle};
    static final int[] GROUND = {R.drawable.deer, R.drawable.flowers, R.drawable.snail,
            R.drawable.monster, R.drawable.frog, R.drawable.redridinghood, R.drawable.footsteps,
            R.drawable.shrooms};
    static final int[] TREE = {R.drawable.owl, R.drawable.lizard, R.drawable.spider,
            R.drawable.woodpecker};

    private final TimeZone mTimeZone = TimeZone.getDefault();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WallpaperHost mHost;

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(mTimeZone);
        // Some checks never build a host, so there is nothing to detach for them.
        if (mHost != null && mHost.engine() != null) {
            mHost.detach();
        }
    }

    private WallpaperHost show(boolean preview) throws Exception {
        mHost = new WallpaperHost(preview, 320, 470);
        mHost.setVisibility(true);
        return mHost;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private String weather() {
        return prefs().getString(mContext.getString(R.string.prefs_current_weather), null);
    }

    /** True when the colour state has reached the colour for the hour and weather. */
    private boolean reached(int colorId, int time, int weather) {
        // The target is built from the packed colour for the hour and weather. It is compared by
        // exact float equality, so it matches only once a fade has landed on its end values.
        ColorState target = new ColorState(0, mHost.textures().getColor(colorId, time, weather));
        ColorState now = mHost.textures().getColorState(colorId);
        return target.mRed == now.mRed && target.mGreen == now.mGreen
                && target.mBlue == now.mBlue && target.mAlpha == now.mAlpha;
    }

    /** The kinds of the group's objects in the scene. */
    private Set<Integer> present(int[] group) {
        // A set of kinds: several ducklings count once.
        Set<Integer> kinds = new HashSet<Integer>();
        for (int id : group) {
            if (!mHost.renderables(id).isEmpty()) {
                kinds.add(id);
            }
        }
        return kinds;
    }

    private void deleteAllAnimals() throws Exception {
        // The loop covers the consecutive string ids from object_deer to object_spider and deletes
        // the object each one names.
        for (int id = R.string.object_deer; id <= R.string.object_spider; id++) {
            mHost.send("DELETE_OBJECT", mContext.getString(id));
        }
    }

    /** The left edge at which the water, at the left of the interactive layer, is drawn. */
    private float waterLeft() {
        Layer layer = mHost.model().getLayer(Layer.ID_GROUND_01);
        // The edge returned is the recorded one at the position the first water sprite holds in
        // the layer's renderable list.
        return DrawRecorder.lefts(layer::draw)
                .get(layer.getAllRenderables().indexOf(mHost.renderables(R.drawable.water).get(0)));
    }

    private float scrollRange() {
        // This is the extra width of the interactive layer over the sky layer. Scrolling to offset
        // x moves the water to -range * x.
        return mHost.model().getLayer(Layer.ID_GROUND_01).getWidth()
                - mHost.model().getLayer(Layer.ID_SKY).getWidth();
    }

    @Test
    public void showBuildsTheSceneAndFadesItsColoursToTheHourAndWeather() throws Exception {
        // 22:00 is night. The 3100 ms run covers a complete 3 s colour fade.
        WallpaperHost.setLocalTime(22, 0);
        show(false);
        mHost.run(3100);

        // The default weather is sunny, so its two sun layers sit between ground_02 and ground_01.
        assertEquals(Arrays.asList(Layer.ID_SKY, Layer.ID_NONE, Layer.ID_NONE, Layer.ID_GROUND_02,
                Layer.ID_NONE, Layer.ID_WEATHER_SUN, Layer.ID_WEATHER_SUN, Layer.ID_GROUND_01,
                Layer.ID_NONE, Layer.ID_LEAVES, Layer.ID_GRASS, Layer.ID_NONE), mHost.layerIds());
        for (int id : new int[] {R.drawable.sky, R.array.ground_03, R.array.tree_05,
                R.array.tree_04, R.array.leaves_04, R.array.ground_02, R.array.tree_03,
                R.array.leaves_02, R.drawable.water, R.array.ground_01, R.array.shadow_03,
                R.array.tree_01, R.array.shadow_01, R.array.tree_02, R.array.shadow_02,
                R.drawable.glow, R.array.leaves_01, R.array.leaves_03, R.drawable.grass,
                R.drawable.innerglow}) {
            assertFalse(mHost.renderables(id).isEmpty());
        }
        assertEquals(NIGHT, mHost.model().getTimeOfDay());
        assertEquals(android.R.attr.state_checked, mHost.model().getWeather());
        // The frames drawn during the fade took the colours to the night's.
        assertTrue(reached(R.color.sky, NIGHT, android.R.attr.state_checked));
        assertTrue(reached(R.color.solid_color, NIGHT, android.R.attr.state_checked));
        // The last frame drew one sprite for each renderable in the model.
        assertEquals(mHost.model().getAllRenderables().size(), mHost.lastFrameSprites());
    }

    @Test
    public void becomingVisibleSpawnsOneAnimalOfEachGroup() throws Exception {
        show(false);
        // Becoming visible brings in exactly one kind of animal from each group.
        assertEquals(1, present(WATER).size());
        assertEquals(1, present(GROUND).size());
        assertEquals(1, present(TREE).size());
    }

    @Test
    public void previewShowsDucklingsAtAFixedOffsetAndIgnoresScrolling() throws Exception {
        show(true);
        // The preview shows only ducklings on the water, at least three of them. The water sits at
        // 0.18 of the scroll range, and scrolling to 1.0 leaves it there.
        assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.duckling)), present(WATER));
        assertTrue(mHost.renderables(R.drawable.duckling).size() >= 3);
        assertEquals(-scrollRange() * 0.18f, waterLeft(), 0.01f);
        mHost.scroll(1.0f);
        assertEquals(-scrollRange() * 0.18f, waterLeft(), 0.01f);

        // Resized without turning, the scene is built again with its weather layers.
        mHost.resizePreview(300, 460);
        // After the resize, the scene takes the new height of 460 and has its two sun layers
        // again.
        assertEquals(460, mHost.model().getScreenHeight(), 0);
        assertEquals(2, Collections.frequency(mHost.layerIds(), Layer.ID_WEATHER_SUN));
    }

    @Test
    public void scrollingShiftsEachLayerByItsExtraWidth() throws Exception {
        show(false);
        // At offset 0.5 the water is at -range * 0.5, and the middle layer's first drawn sprite
        // moves by half of that layer's own extra width.
        mHost.scroll(0.5f);
        assertEquals(-scrollRange() * 0.5f, waterLeft(), 0.01f);
        Layer middle = mHost.model().getLayer(Layer.ID_GROUND_02);
        float extra = middle.getWidth() - mHost.model().getLayer(Layer.ID_SKY).getWidth();
        assertEquals(-extra * 0.5f, DrawRecorder.lefts(middle::draw).get(0), 0.01f);
    }

    @Test
    public void tapsCycleTheTimeOfDayOnlyWhenTheToggleIsOn() throws Exception {
        WallpaperHost.setLocalTime(22, 0);
        // The toggle is stored before the wallpaper is shown; as the SET_TOUCH check shows, it is
        // read when visibility changes.
        prefs().edit().putBoolean(mContext.getString(R.string.prefs_toggle_time), true).commit();
        show(false);

        // At night, a lift 29 px away in both x and y still counts as a tap and gives day. A lift
        // 30 px away in x does not count. A tap that does not move gives dusk.
        mHost.touch(100, 100, 129, 129);
        assertEquals(DAY, mHost.model().getTimeOfDay());
        mHost.touch(100, 100, 130, 100);
        assertEquals(DAY, mHost.model().getTimeOfDay());
        mHost.touch(100, 100, 100, 100);
        assertEquals(DUSK, mHost.model().getTimeOfDay());

        prefs().edit().putBoolean(mContext.getString(R.string.prefs_toggle_time), false).commit();
        // With the toggle off, hiding and showing again reads the clock back to night, and taps
        // are ignored.
        mHost.setVisibility(false);
        mHost.setVisibility(true);
        assertEquals(NIGHT, mHost.model().getTimeOfDay());
        mHost.touch(100, 100, 100, 100);
        assertEquals(NIGHT, mHost.model().getTimeOfDay());
    }

    @Test
    public void theClockChangesTheSceneOnTheHourAndUpdatesFullyOnTimeChanges() throws Exception {
        WallpaperHost.setLocalTime(8, 59);
        show(false);
        assertEquals(DAWN, mHost.model().getTimeOfDay());

        // A tick at 9:00 moves dawn to day.
        WallpaperHost.setLocalTime(9, 0);
        mHost.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(DAY, mHost.model().getTimeOfDay());

        // A tick at 18:01 changes nothing: a tick changes the scene only on the hour.
        WallpaperHost.setLocalTime(18, 1);
        mHost.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(DAY, mHost.model().getTimeOfDay());

        // Rainy is written straight to the preferences. The time zone broadcast re-reads both the
        // hour, giving dusk, and the weather, giving the rainy state_focused.
        prefs().edit().putString(mContext.getString(R.string.prefs_current_weather),
                mContext.getString(R.string.value_weather_rainy)).commit();
        mHost.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(DUSK, mHost.model().getTimeOfDay());
        assertEquals(android.R.attr.state_focused, mHost.model().getWeather());

        WallpaperHost.setLocalTime(21, 0);
        mHost.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(NIGHT, mHost.model().getTimeOfDay());
    }

    @Test
    public void weatherBroadcastsAreStoredSwapTheLayersAndFadeTheColours() throws Exception {
        WallpaperHost.setLocalTime(12, 0);
        show(false);
        // At noon a rainbow is spawned, and the switch to foggy removes it.
        mHost.send("SPAWN_OBJECT", "rainbow");
        assertFalse(mHost.renderables(R.drawable.rainbow).isEmpty());

        mHost.send("CHANGE_WEATHER", "foggy");
        assertEquals("foggy", weather());
        assertTrue(mHost.renderables(R.drawable.rainbow).isEmpty());
        assertEquals(Arrays.asList(Layer.ID_SKY, Layer.ID_NONE, Layer.ID_NONE, Layer.ID_GROUND_02,
                Layer.ID_NONE, Layer.ID_GROUND_01, Layer.ID_NONE, Layer.ID_LEAVES,
                Layer.ID_WEATHER_CLOUD, Layer.ID_WEATHER_FOG, Layer.ID_WEATHER_FOG, Layer.ID_GRASS,
                Layer.ID_NONE), mHost.layerIds());
        // After 3100 ms the sky and fog colours have reached foggy day.
        mHost.run(3100);
        assertTrue(reached(R.color.sky, DAY, android.R.attr.state_enabled));
        assertTrue(reached(R.color.fog, DAY, android.R.attr.state_enabled));

        // A weather broadcast without its extra is dropped.
        mHost.sendBroadcast(new Intent(StateReceiver.ACTION_CHANGE_WEATHER));
        assertEquals("foggy", weather());
        assertEquals(android.R.attr.state_enabled, mHost.model().getWeather());
    }

    @Test
    public void theWeatherAlarmChangesTheWeatherAndIsArmedAgain() throws Exception {
        show(false);
        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm is taken off the list, which is then empty as asserted. It
        // fires on elapsed realtime, 12 to 23 whole hours ahead, since the division truncates.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long hours = (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 3600000;
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertTrue(hours >= 12 && hours <= 23);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Firing the alarm picks a weather from weather_list and schedules exactly one alarm
        // again.
        alarm.operation.send();
        mHost.settle();
        assertTrue(Arrays.asList(mContext.getResources().getStringArray(R.array.weather_list))
                .contains(weather()));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void setTouchIsStoredAndReadAtTheNextVisibilityChange() throws Exception {
        WallpaperHost.setLocalTime(22, 0);
        show(false);
        Intent setTouch = new Intent(StateReceiver.ACTION_SET_TOUCH);
        setTouch.putExtra(StateReceiver.EXTRA_BOOL_VALUE, true);
        // The flag is stored at once but is not applied until the next visibility change, so the
        // tap that follows leaves the hour alone.
        mHost.sendBroadcast(setTouch);
        assertTrue(prefs().getBoolean(mContext.getString(R.string.prefs_toggle_time), false));

        int time = mHost.model().getTimeOfDay();
        mHost.touch(10, 10, 10, 10);
        assertEquals(time, mHost.model().getTimeOfDay());
        mHost.setVisibility(false);
        mHost.setVisibility(true);
        mHost.touch(10, 10, 10, 10);
        // With the stored flag now in force, a tap moves night to day.
        assertEquals(DAY, mHost.model().getTimeOfDay());
    }

    @Test
    public void spawnedObjectsAppearAtOnceAndLeaveInTime() throws Exception {
        show(false);
        // With every animal gone, the 3100 ms run lets the fades finish, so the sprite count and
        // renderable count are a steady baseline.
        deleteAllAnimals();
        mHost.run(3100);
        int sprites = mHost.lastFrameSprites();
        int renderables = mHost.model().getAllRenderables().size();

        // An unknown object name adds nothing to the scene.
        mHost.send("SPAWN_OBJECT", "unicorn");
        assertEquals(renderables, mHost.model().getAllRenderables().size());

        // The next frame holds the owl, with no other redraw asked for.
        mHost.send("SPAWN_OBJECT", "owl");
        assertEquals(1, mHost.renderables(R.drawable.owl).size());
        // The owl's sprite shows up in the last frame right after the spawn, one more than the
        // baseline.
        assertEquals(sprites + 1, mHost.lastFrameSprites());

        mHost.send("SPAWN_OBJECT", "spider");
        Renderable spider = mHost.renderables(R.drawable.spider).get(0);
        mHost.run(1100);
        // After 1100 ms the spider's bottom rests at the screen height minus its own height.
        assertEquals(mHost.model().getScreenHeight() - spider.getHeight(), spider.getBottom(), 0.01f);

        mHost.send("SPAWN_OBJECT", "duckling");
        // The main clock moves on 2 h 1 min. The scroll then asks for a frame, in which the owl,
        // spider and ducklings are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
        mHost.scroll(0f);
        mHost.settle();
        assertTrue(mHost.renderables(R.drawable.owl).isEmpty());
        assertTrue(mHost.renderables(R.drawable.spider).isEmpty());
        assertTrue(mHost.renderables(R.drawable.duckling).isEmpty());
    }

    @Test
    public void deleteObjectRemovesEveryInstanceAndUnloadsItsTexture() throws Exception {
        show(false);
        mHost.send("SPAWN_OBJECT", "duckling");
        List<Renderable> ducklings = mHost.renderables(R.drawable.duckling);
        // One spawn gives at least three ducklings, and deleting them removes all of them and
        // resets their shared texture to NO_ID.
        assertTrue(ducklings.size() >= 3);

        mHost.send("DELETE_OBJECT", "duckling");
        assertTrue(mHost.renderables(R.drawable.duckling).isEmpty());
        assertEquals(Texture.NO_ID, ducklings.get(0).getTexture().getTexId());
    }

    @Test
    public void spawnRandomObjectSpawnsTheMissingGroups() throws Exception {
        show(false);
        deleteAllAnimals();
        assertTrue(present(WATER).isEmpty() && present(GROUND).isEmpty() && present(TREE).isEmpty());

        // The broadcast carries an id:1 data URI. After every animal has been deleted, it brings
        // back one kind from each group.
        Intent spawn = new Intent(StateReceiver.ACTION_SPAWN_RANDOM_OBJ, Uri.parse("id:1"));
        mHost.sendBroadcast(spawn);
        assertEquals(1, present(WATER).size());
        assertEquals(1, present(GROUND).size());
        assertEquals(1, present(TREE).size());
    }

    @Test
    public void hidingStopsTheClockAndFramesAndDestroyingReleasesEverything() throws Exception {
        WallpaperHost.setLocalTime(12, 0);
        show(false);
        mHost.run(3100);
        mHost.setVisibility(false);

        // Hidden, a fade gets its first frame only and the hour goes unnoticed.
        mHost.send("CHANGE_WEATHER", "snowy");
        mHost.run(3100);
        assertFalse(reached(R.color.sky, DAY, android.R.attr.state_window_focused));
        WallpaperHost.setLocalTime(18, 0);
        mHost.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(DAY, mHost.model().getTimeOfDay());

        Model model = mHost.model();
        Texture sky = mHost.renderables(R.drawable.sky).get(0).getTexture();
        // Detaching empties the model, unloads the textures and unregisters both receivers. The
        // weather alarm stays scheduled until the service itself is destroyed.
        mHost.detach();
        assertTrue(model.getAllRenderables().isEmpty());
        assertEquals(Texture.NO_ID, sky.getTexId());
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver instanceof StateReceiver
                    || receiver.broadcastReceiver instanceof TimeReceiver);
        }

        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        mHost.service.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void settingsShowTheAcknowledgementsDialog() {
        // The settings screen opens the acknowledgements dialog, with the header string as its
        // title and the license text as its content.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Dialog dialog = WallpaperHost.clickAcknowledgements(settings);
        assertEquals(mContext.getString(R.string.EVERCHLWP_APP_OSS_HEADER),
                ((ShadowDialog) Shadow.extract(dialog)).getTitle().toString());
        assertEquals(mContext.getString(R.string.license), WallpaperHost.text(dialog).toString());
    }
}
