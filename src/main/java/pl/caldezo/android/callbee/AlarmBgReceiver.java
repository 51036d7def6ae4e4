/*
 * Each broadcast from the alarm runs one background sync.
 */
package pl.caldezo.android.callbee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that BgService sets: each time, AsyncBg syncs the stored users. AsyncBg
 * cancels the alarm once the app is gone and nothing was left to send.
 */
public class AlarmBgReceiver extends BroadcastReceiver {

    /**
     * BgService uses the same request code, so its PendingIntent stays one, and setting the alarm
     * again replaces it instead of adding another.
     */
    public static final int REQUEST_CODE = 3578599;

    @Override
    public void onReceive(Context context, Intent intent) {
        new AsyncBg(context).execute();
    }
}
