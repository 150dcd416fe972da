package com.sonyericsson.androidapp.everchwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Receive internal commands to update the model or the renderers. Turns broadcast intents into
 * one handler message each: what is the given id, arg1 a STATE_* code and obj the payload.
 */
public class StateReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "Everchanging";
    private static final boolean DEBUG_MODE = false;

    public static final String URI_SCHEME_ID = "id";

    public static final String ACTION_CHANGE_WEATHER = "com.sonyericsson.androidapp.everchwallpaper.CHANGE_WEATHER";
    public static final String ACTION_SET_TOUCH = "com.sonyericsson.androidapp.everchwallpaper.SET_TOUCH";
    public static final String ACTION_SPAWN_RANDOM_OBJ = "com.sonyericsson.androidapp.everchwallpaper.SPAWN_RANDOM_OBJECT";
    public static final String ACTION_SPAWN_OBJECT = "com.sonyericsson.androidapp.everchwallpaper.SPAWN_OBJECT";
    public static final String ACTION_DELETE_OBJECT = "com.sonyericsson.androidapp.everchwallpaper.DELETE_OBJECT";
    public static final String EXTRA_INT_VALUE = "com.sonyericsson.androidapp.everchwallpaper.extra.INT_VALUE";
    public static final String EXTRA_STRING_VALUE = "com.sonyericsson.androidapp.everchwallpaper.extra.STRING_VALUE";
    public static final String EXTRA_BOOL_VALUE = "com.sonyericsson.androidapp.everchwallpaper.extra.BOOL_VALUE";
    public static final int STATE_WEATHER = 1;
    public static final int STATE_TOUCH = 2;
    public static final int STATE_SPAWN_OBJECT = 3;
    public static final int STATE_DELETE_OBJECT = 4;
    public static final int STATE_SPAWN_RANDOM_OBJECT = 5;
    private final Handler mHandler;
    private final int mMsgId;

    /**
     * Create a state receiver to receive and handle update commands
     * @param handler
     *            the handler to delegate the handling of commands to
     * @param msgId
     *            what msgId to pass to the handler when doing the delegation
     */
    public StateReceiver(final Handler handler, final int msgId) {
        this.mHandler = handler;
        this.mMsgId = msgId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The message is taken from the pool; it is sent only for the five known actions.
        final Message msg = Message.obtain();
        msg.what = mMsgId;

        // A weather change without a string extra is dropped and no message is sent.
        if (ACTION_CHANGE_WEATHER.equals(action)) {
            final String weather = intent.getStringExtra(EXTRA_STRING_VALUE);
            if (null != weather) {
                msg.arg1 = STATE_WEATHER;
                msg.obj = weather;

                // arg2 stays 0 from the pool unless the flag is true, so the handler sees 1 or 0.
                if (intent.getBooleanExtra(EXTRA_BOOL_VALUE, false)) {
                    msg.arg2 = 1;
                }

                mHandler.sendMessage(msg);
            }
        } else if (ACTION_SET_TOUCH.equals(action)) {
            final boolean toggleTime = intent.getBooleanExtra(EXTRA_BOOL_VALUE, false);

            msg.arg1 = STATE_TOUCH;
            // The boolean is autoboxed, so the handler receives a Boolean in obj.
            msg.obj = toggleTime;
            mHandler.sendMessage(msg);
        } else if (ACTION_SPAWN_OBJECT.equals(action)) {
            msg.arg1 = STATE_SPAWN_OBJECT;
            // No null check here: obj is null when the intent carries no string extra.
            msg.obj = intent.getStringExtra(EXTRA_STRING_VALUE);
            mHandler.sendMessage(msg);
        } else if (ACTION_DELETE_OBJECT.equals(action)) {
            msg.arg1 = STATE_DELETE_OBJECT;
            msg.obj = intent.getStringExtra(EXTRA_STRING_VALUE);
            mHandler.sendMessage(msg);
        } else if (ACTION_SPAWN_RANDOM_OBJ.equals(action)) {
            msg.arg1 = STATE_SPAWN_RANDOM_OBJECT;
            mHandler.sendMessage(msg);
        }
    }
}
