/*
 * Schedules a repeating wake-up alarm that broadcasts to AlarmBgReceiver every five minutes,
 * starting at once.
 */
package pl.caldezo.android.callbee;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started and stopped with ListActivity: while it runs, an alarm fires AlarmBgReceiver every few
 * minutes, which syncs the stored users in the background.
 */
public class BgService extends Service {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    static final long INTERVAL = 5 * 60 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, AlarmBgReceiver.REQUEST_CODE,
                new Intent(this, AlarmBgReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP with the current time fires the first sync right away and wakes the device;
        // another start replaces the alarm, because the PendingIntent is equal.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, pendingIntent);
        // START_STICKY has the system restart the service after it is killed, which sets the alarm
        // again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
