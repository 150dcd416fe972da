/*
 * Runs an OpenGL live wallpaper whose engine draws a time-of-day scene combined with a stored
 * weather, and adds or removes decorative objects in response to broadcasts. The service schedules
 * a one-shot weather-change broadcast on creation and cancels it on destroy, and the engine
 * schedules the next one after a repeating weather message. Receivers post messages to the
 * engine's Handler. handleMessage turns them into preference writes and Runnables queued onto the
 * GL thread, where the renderer changes scene, offset or objects before a render is requested.
 * Rendering happens on demand, and frame requests from the renderer are honoured only while the
 * engine is visible.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sonyericsson.androidapp.everchwallpaper.actors.Texture;

import java.util.Calendar;
import java.util.Random;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Everchanging wallpaper service.
 */
public class Wallpaper extends GLWallpaperService {
    private static final String LOG_TAG = "Everchanging";
    static final boolean DEBUG_MODE = false;

    /**
     * 60 * 60 * 1000 is evaluated in int arithmetic as 3,600,000, well inside int range, and then
     * widened to long.
     */
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    /**
     * The same PendingIntent is used to set and to cancel the alarm, so cancel finds the alarm
     * that addWeatherAlarm scheduled.
     */
    private PendingIntent mWeatherPending;

    @Override
    public void onCreate() {
        super.onCreate();

        // Schedule an alarm for weather change. The alarm is cancelled when the service is
        // destroyed, so weather changes are not done if the wallpaper is not active.
        Intent changeWeatherIntent = new Intent(StateReceiver.ACTION_CHANGE_WEATHER);
        // The value asks for a random weather, which handleMessage resolves through
        // getRandomWeather when the broadcast arrives.
        changeWeatherIntent.putExtra(StateReceiver.EXTRA_STRING_VALUE,
                getString(R.string.value_weather_random));
        changeWeatherIntent.putExtra(StateReceiver.EXTRA_BOOL_VALUE, true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
        // than keeping stale ones.
        mWeatherPending = PendingIntent.getBroadcast(this, 0, changeWeatherIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Arms the first change; later ones are armed from handleMessage after each repeating
        // weather message.
        addWeatherAlarm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against a destroy without a created PendingIntent.
        if (mWeatherPending != null) {
            removeWeatherAlarm();
        }
    }

    private void addWeatherAlarm() {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        final int minHours = 12;
        // Math.random() is in [0, 1), so after truncation hours ranges over 12..23; for example
        // 0.5 gives (int)(6 + 12) = 18.
        int hours = (int)(Math.random() * minHours + minHours); // 12-24 hours.
        // hours is promoted to long by the multiplication. ELAPSED_REALTIME counts from boot, and
        // this alarm type does not wake the device, so it fires once the device is awake. set
        // replaces any pending alarm for the same PendingIntent.
        long alarmTriggerTime = SystemClock.elapsedRealtime() + hours * MILLIS_PER_HOUR;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmTriggerTime, mWeatherPending);
    }

    private void removeWeatherAlarm() {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches on the intent's action and data, not its extras.
        alarmManager.cancel(mWeatherPending);
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine builds its own renderer and receivers in its constructor.
        return new EverEngine();
    }


    /**
     * Draws one wallpaper instance. Receivers feed handleMessage through mHandler, and every
     * renderer call is wrapped in queueEvent so it runs on the GL thread.
     */
    class EverEngine extends GLEngine implements Handler.Callback {
        /** Indicates that wallpaper's time was changed. */
        private static final int MSG_ID_TIME_CHANGED = 1;

        /** Lets the renderer know that a new frame should be rendered. */
        private static final int MSG_ID_REQUEST_RENDER = 2;

        /** State change, i.e. this engine should change its state, like generate an object. */
        private static final int MSG_ID_STATE_CHANGED = 3;

        /**
         * Scene boundaries in 24-hour clock: dawn from 3, day from 9, dusk from 18, night from 21
         * until 3.
         */
        private static final int START_HOUR_DAWN = 3;
        private static final int START_HOUR_DAY = START_HOUR_DAWN + 6;
        private static final int START_HOUR_DUSK = START_HOUR_DAY + 9;
        private static final int START_HOUR_NIGHT = START_HOUR_DUSK + 3;

        /**
         * Maximum movement per axis, in MotionEvent coordinates, between down and up for the
         * gesture to count as a tap.
         */
        private static final float TAP_TRESH = 30;

        /**
         * True when this wallpaper is currently visible to the user. Otherwise, this wallpaper, or
         * its renderer, is not shown and may not be updated.
         */
        private boolean mVisible = false;

        /**
         * Cached in onCreate. In preview a duckling is always spawned and scroll offsets are
         * ignored.
         */
        private boolean mIsPreview = false;

        private EverRenderer mRenderer;

        /** True if tapping the screen should cycle through the scenes of the day. */
        private boolean mToggleTimeEnabled;

        /** Currently displayed scene (see mScenes). */
        private int mCurrentScene;

        /**
         * Order used by nextScene. mCurrentScene starts at 0 (dawn) regardless of the scene on
         * screen, so the first tap always shows day.
         */
        private final int[] mScenes = {
            Texture.TIME_DAWN,
            Texture.TIME_DAY,
            Texture.TIME_DUSK,
            Texture.TIME_NIGHT
        };

        /**
         * Position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a tap.
         */
        private float mLastX;
        private float mLastY;

        /**
         * Registered only while visible, so clock ticks are not processed in the background.
         */
        private final BroadcastReceiver mTimeReceiver;
        private final IntentFilter mTimeFilter;
        /**
         * Unlike mTimeReceiver, it stays registered for the whole engine lifetime and is
         * unregistered in onDestroy.
         */
        private final BroadcastReceiver mStateReceiver;

        /**
         * Built with the engine as its callback, so handleMessage runs on the looper of the thread
         * that constructs the engine.
         */
        private final Handler mHandler = new Handler(EverEngine.this);

        public EverEngine() {
            super();

            // Set up the renderer.
            TextureManager texManager = new TextureManager(getResources());
            // The renderer posts MSG_ID_REQUEST_RENDER through mHandler when it wants another
            // frame, and handleMessage decides whether to draw it.
            mRenderer = new EverRenderer(new Model(), mHandler, MSG_ID_REQUEST_RENDER,
                    texManager);

            // Time change listener.
            mTimeReceiver = new TimeReceiver(mHandler, MSG_ID_TIME_CHANGED);
            mTimeFilter = new IntentFilter();
            mTimeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            mTimeFilter.addAction(Intent.ACTION_TIME_TICK);
            mTimeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

            // Setup state change receiver:

            // This is used for custom controlling of the wallpaper.
            mStateReceiver = new StateReceiver(mHandler, MSG_ID_STATE_CHANGED);
            IntentFilter filter = new IntentFilter();
            filter.addAction(StateReceiver.ACTION_CHANGE_WEATHER);
            filter.addAction(StateReceiver.ACTION_SET_TOUCH);
            filter.addAction(StateReceiver.ACTION_SPAWN_OBJECT);
            filter.addAction(StateReceiver.ACTION_DELETE_OBJECT);
            // The same receiver instance is registered twice, once per filter.
            registerReceiver(mStateReceiver, filter);

            // Random object spawn requests come with an "id" data scheme.
            IntentFilter randomObjectFilter = new IntentFilter();
            randomObjectFilter.addAction(StateReceiver.ACTION_SPAWN_RANDOM_OBJ);
            randomObjectFilter.addDataScheme(StateReceiver.URI_SCHEME_ID);
            // Because this filter declares a data scheme, a spawn-random broadcast only matches if
            // its data URI uses that scheme.
            registerReceiver(mStateReceiver, randomObjectFilter);

            setRenderer(mRenderer);
            // In this mode a frame is drawn only after requestRender, which is why every queued
            // renderer change below is followed by one.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            setTouchEventsEnabled(true);
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Stored here because the preview state is read later in visibility and offset
            // callbacks.
            mIsPreview = isPreview();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Each time the wallpaper becomes visible, the scene is brought back in line with the
            // clock and stored weather, and an object spawn is attempted.
            if (visible) {
                // The user is looking at our wallpaper. Register listeners to update the
                // animation. These must be unregistered when not needed.
                registerReceiver(mTimeReceiver, mTimeFilter);

                updateScene();
                spawnObjects(mIsPreview);
            } else {
                // Not visible anymore. Unregister those receivers to not to run in the background.
                unregisterReceiver(mTimeReceiver);
            }

            // Render requests are only honoured while visible (see handleMessage).
            mVisible = visible;

            // Reread on every visibility change, so a STATE_TOUCH preference write takes effect
            // the next time the wallpaper is shown.
            mToggleTimeEnabled = isTimeToggleEnabled();
        }

        /**
         * Runs on the GL thread. Renders only when spawnObjectIfPossible reports that something
         * was added, or after the preview duckling setup.
         */
        private void spawnObjects(final boolean isPreview) {
            // Spawn one exceptionally cute duckling in the preview.
            queueEvent(new Runnable() {
                public void run() {
                    if (isPreview) {
                        mRenderer.spawnObject(R.drawable.duckling);
                        mRenderer.setOffset(0.18f); // Moves it into better position (on screen).
                    }

                    if (mRenderer.spawnObjectIfPossible()) {
                        requestRender();
                    }
                }
            });
        }

        /**
         * Defaults to false, so tapping does nothing special until the preference is written.
         */
        private boolean isTimeToggleEnabled() {
            SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
            return prefs.getBoolean(getString(R.string.prefs_toggle_time), false);
        }

        /**
         * Maps the stored weather string to a Texture weather constant, defaulting to sunny when
         * the preference is missing.
         */
        private int getCurrentWeather() {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            String sunny = getString(R.string.value_weather_sunny);
            String foggy = getString(R.string.value_weather_foggy);
            String cloudy = getString(R.string.value_weather_cloudy);
            String rainy = getString(R.string.value_weather_rainy);
            String snowy = getString(R.string.value_weather_snowy);

            String currentWeather = prefs.getString(getString(R.string.prefs_current_weather),
                    sunny);
            // Sunny and any unrecognised stored value both map to WEATHER_SUNNY.
            int weatherAttribute = Texture.WEATHER_SUNNY;
            if (cloudy.equals(currentWeather)) {
                weatherAttribute = Texture.WEATHER_CLOUDY;
            } else if (foggy.equals(currentWeather)) {
                weatherAttribute = Texture.WEATHER_FOGGY;
            } else if (rainy.equals(currentWeather)) {
                weatherAttribute = Texture.WEATHER_RAINY;
            } else if (snowy.equals(currentWeather)) {
                weatherAttribute = Texture.WEATHER_SNOWY;
            }
            return weatherAttribute;
        }

        /**
         * The hour and weather are computed on the calling thread and captured as finals, so the
         * GL-thread Runnable needs no preference access.
         */
        private void updateScene() {
            // Get the scene of the current time:
            final Calendar cal = Calendar.getInstance();
            // HOUR_OF_DAY is 0..23 in the device's current time zone.
            int hour = cal.get(Calendar.HOUR_OF_DAY);

            final int sceneOfDay = getSceneOfDay(hour);
            // Get the weather stamp:
            final int weather = getCurrentWeather();

            queueEvent(new Runnable() {
                public void run() {
                    mRenderer.changeScene(sceneOfDay, weather);
                    requestRender();
                }
            });
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);

            // Preview keeps the fixed offset set by spawnObjects for the duckling.
            if (!mIsPreview) {
                // OffsetTask carries the offset value over to the GL thread.
                queueEvent(new OffsetTask(xOffset));
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // While toggling is enabled, touches are consumed here and never reach super.
            if (mToggleTimeEnabled) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastX = event.getX();
                    mLastY = event.getY();
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    float dx = Math.abs(event.getX() - mLastX);
                    float dy = Math.abs(event.getY() - mLastY);
                    // Example: down at (100, 200), up at (120, 215) gives dx 20 and dy 15, both
                    // under 30, so it is a tap. An up at (140, 200) gives dx 40, so it is not.
                    if (dx < TAP_TRESH && dy < TAP_TRESH) {
                        // User tapped the screen. Cycle through day.
                        nextScene();
                    }
                }
            } else {
                super.onTouchEvent(event);
            }
        }

        private void nextScene() {
            // Wraps from the last index to the first: 3 (night) becomes 0 (dawn).
            mCurrentScene = (mCurrentScene + 1) % mScenes.length;
            queueEvent(new Runnable() {
                public void run() {
                    mRenderer.changeScene(mScenes[mCurrentScene]);
                    requestRender();
                }
            });
        }

        /**
         * Checks for null because onDestroy sets mRenderer to null and an already queued task may
         * still run.
         */
        private class OffsetTask implements Runnable {
            private final float mXOffset;

            public OffsetTask(float xOffset) {
                mXOffset = xOffset;
            }

            @Override
            public void run() {
                if (mRenderer != null) {
                    mRenderer.setOffset(mXOffset);
                    requestRender();
                }
            }
        };

        /**
         * Examples: hour 2 gives night, 3 to 8 give dawn, 9 to 17 give day, 18 to 20 give dusk,
         * and 21 to 23 give night.
         */
        private int getSceneOfDay(int hour) {
            int scene = Texture.TIME_NIGHT;
            if (hour < START_HOUR_DAWN) {
                // Before dawn:
                scene = Texture.TIME_NIGHT;
            } else if (hour < START_HOUR_DAY) {
                // Dawn
                scene = Texture.TIME_DAWN;
            } else if (hour < START_HOUR_DUSK) {
                // Day
                scene = Texture.TIME_DAY;
            } else if (hour < START_HOUR_NIGHT) {
                // Dusk
                scene = Texture.TIME_DUSK;
            } else {
                // After dusk / night
                scene = Texture.TIME_NIGHT;
            }
            return scene;
        }

        @Override
        public void onDestroy() {
            // Undoes the registration done in the constructor. The renderer is released and nulled
            // so a late OffsetTask skips its work.
            super.onDestroy();
            unregisterReceiver(mStateReceiver);
            if (mRenderer != null) {
                mRenderer.release();
            }
            mRenderer = null;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returns true only for the three message ids this engine defines, and false for
            // anything else.
            boolean processed = false;
            if (MSG_ID_TIME_CHANGED == msg.what) {
                // Ticks arrive once a minute while visible. Only on the full hour is the scene
                // recomputed, and the one-argument changeScene leaves the weather alone.
                if (TimeReceiver.TIME_TICK == msg.arg1) {
                    final Calendar cal = Calendar.getInstance();
                    int min = cal.get(Calendar.MINUTE);
                    if (min == 0) { // min==0 at the beginning of each hour.
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        final int sceneOfDay = getSceneOfDay(hour);
                        queueEvent(new Runnable() {
                            public void run() {
                                mRenderer.changeScene(sceneOfDay);
                                requestRender();
                            }
                        });
                    }
                } else if (TimeReceiver.TIME_CHANGED == msg.arg1) {
                    // A clock or time zone change can jump across scene boundaries, so the full
                    // update including weather is run.
                    updateScene();
                }
                processed = true;
            } else if (MSG_ID_REQUEST_RENDER == msg.what) {
                // Check if the wallpaper is visible, i.e. it should be updated.
                if (mVisible) {
                    // It is time for the next frame.
                    requestRender();
                }
                // Consumed even when invisible, so a hidden wallpaper drops frame requests instead
                // of rendering.
                processed = true;
            } else if (MSG_ID_STATE_CHANGED == msg.what) {
                // Order matters: random weather is resolved first, the rainbow is removed and
                // possibly respawned, the weather is stored, and only then does updateScene read
                // it back from preferences.
                if (StateReceiver.STATE_WEATHER == msg.arg1) {
                    String newWeather = (String)msg.obj;
                    if (getString(R.string.value_weather_random).equals(newWeather)) {
                        newWeather = getRandomWeather();
                    }
                    // We now have some weather to handle.
                    // Delete old rainbow.
                    String objectRainbow = getString(R.string.object_rainbow);
                    // Queued before any new spawn, so on the GL thread the old rainbow is removed
                    // first and a new one is never deleted straight away.
                    deleteObject(objectRainbow);

                    // Randomly spawn a rainbow if wallpaper sunny or rainy:
                    if ((newWeather.equals(getString(R.string.value_weather_rainy)) ||
                            newWeather.equals(getString(R.string.value_weather_sunny)))
                            && Math.random() < 0.25) {
                        spawnObject(objectRainbow);
                    }
                    // Remember the weather.
                    SharedPreferences prefs = PreferenceManager.
                        getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.prefs_current_weather), newWeather);
                    // commit writes synchronously, so getCurrentWeather in updateScene sees the
                    // new value.
                    editor.commit();

                    // Tell renderer the new weather.
                    updateScene();

                    // Set a new alarm for the weather change if this was a repeating event.
                    if (msg.arg2 > 0) {
                        Wallpaper.this.addWeatherAlarm();
                    }
                } else if (StateReceiver.STATE_TOUCH == msg.arg1) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The object is unboxed here. isTimeToggleEnabled reads this preference on the
                    // next visibility change.
                    boolean newTouchValue = (Boolean) msg.obj;
                    editor.putBoolean(getString(R.string.prefs_toggle_time), newTouchValue);
                    editor.commit();
                } else if (StateReceiver.STATE_SPAWN_OBJECT == msg.arg1) {
                    String objectUri = (String)msg.obj;
                    // A missing object name is ignored.
                    if (objectUri != null) {
                        spawnObject(objectUri);
                    }
                } else if (StateReceiver.STATE_DELETE_OBJECT == msg.arg1) {
                    String objectUri = (String)msg.obj;
                    if (objectUri != null) {
                        deleteObject(objectUri);
                    }
                } else if (StateReceiver.STATE_SPAWN_RANDOM_OBJECT == msg.arg1) {
                    // false skips the preview duckling and only attempts a regular spawn.
                    spawnObjects(false);
                }
            }

            return processed;
        }

        private void spawnObject(String objectUri) {
            final int resId = getObjectId(objectUri);
            // Unknown names map to -1 and nothing is queued.
            if (resId != -1) {
                queueEvent(new Runnable() {
                    public void run() {
                        if (mRenderer.spawnObject(resId)) {
                            requestRender();
                        }
                    }
                });
            }
        }

        private void deleteObject(String objectUri) {
            final int resId = getObjectId(objectUri);
            // No -1 check here; the id from getObjectId is passed to deleteAll as it is.
            queueEvent(new Runnable() {
                public void run() {
                    mRenderer.deleteAll(resId);
                }
            });
        }

        /**
         * Picks a weather by cumulative percentage. With hypothetical probabilities {50, 20, 30}
         * and luckyNumber 62, the running sum is 50 (62 is not below it) and then 70 (it is), so
         * the second entry is chosen.
         */
        private String getRandomWeather() {
            String result = null;

            String[] availableWeather = getResources().getStringArray(R.array.weather_list);
            int[] probability = getResources().getIntArray(R.array.weather_probability);

            int luckyNumber = new Random().nextInt(100);

            int currentNumber = 0;
            // Stops at the shorter of the two arrays, so a surplus entry in either array is never
            // chosen.
            for (int i = 0; i < availableWeather.length && i < probability.length; i++) {
                currentNumber += probability[i];
                if (luckyNumber < currentNumber) {
                    result = availableWeather[i];
                    break;
                }
            }

            // Reached when the arrays are empty or the probabilities sum to 100 or less and
            // luckyNumber lands beyond the total; sunny is then used.
            if (result == null) {
                result = getString(R.string.value_weather_sunny);
            }

            return result;
        }

        /**
         * Matches the name against each object string resource in turn and returns its drawable
         * id, or -1 when nothing matches, including for null.
         */
        private int getObjectId(String objString) {
            int resId = -1;
            if (getString(R.string.object_deer).equals(objString)) {
                resId = R.drawable.deer;
            } else if (getString(R.string.object_duckling).equals(objString)) {
                resId = R.drawable.duckling;
            } else if (getString(R.string.object_fish).equals(objString)) {
                resId = R.drawable.fish;
            } else if (getString(R.string.object_rainbow).equals(objString)) {
                resId = R.drawable.rainbow;
            } else if (getString(R.string.object_flowers).equals(objString)) {
                resId = R.drawable.flowers;
            } else if (getString(R.string.object_lizard).equals(objString)) {
                resId = R.drawable.lizard;
            } else if (getString(R.string.object_snail).equals(objString)) {
                resId = R.drawable.snail;
            } else if (getString(R.string.object_owl).equals(objString)) {
                resId = R.drawable.owl;
            } else if (getString(R.string.object_waterlilies).equals(objString)) {
                resId = R.drawable.waterlilies;
            } else if (getString(R.string.object_monster).equals(objString)) {
                resId = R.drawable.monster;
            } else if (getString(R.string.object_frog).equals(objString)) {
                resId = R.drawable.frog;
            } else if (getString(R.string.object_turtle).equals(objString)) {
                resId = R.drawable.turtle;
            } else if (getString(R.string.object_redridinghood).equals(objString)) {
                resId = R.drawable.redridinghood;
            } else if (getString(R.string.object_footsteps).equals(objString)) {
                resId = R.drawable.footsteps;
            } else if (getString(R.string.object_mushrooms).equals(objString)) {
                resId = R.drawable.shrooms;
            } else if (getString(R.string.object_woodpecker).equals(objString)) {
                resId = R.drawable.woodpecker;
            } else if (getString(R.string.object_spider).equals(objString)) {
                resId = R.drawable.spider;
            }
            return resId;
        }
    } // End of EverEngine.
} // End of Wallpaper class.
