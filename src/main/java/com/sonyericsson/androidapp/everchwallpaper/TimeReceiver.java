package com.sonyericsson.androidapp.everchwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Receive time broadcasts and hand them on to the wallpaper engine: one handler message each,
 * what is the given id and arg1 a TIME_* code.
 */
public class TimeReceiver extends BroadcastReceiver {

    public static final int TIME_TICK = 1;
    public static final int TIME_CHANGED = 2;
    private final Handler mHandler;
    private final int mMsgId;

    /**
     * Create a time receiver
     * @param handler
     *            the handler to delegate the handling of time changes to
     * @param msgId
     *            what msgId to pass to the handler when doing the delegation
     */
    public TimeReceiver(final Handler handler, final int msgId) {
        this.mHandler = handler;
        this.mMsgId = msgId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final Message msg = Message.obtain();
        msg.what = mMsgId;

        if (Intent.ACTION_TIME_TICK.equals(action)) {
            msg.arg1 = TIME_TICK;
            mHandler.sendMessage(msg);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            msg.arg1 = TIME_CHANGED;
            mHandler.sendMessage(msg);
        }
    }
}
