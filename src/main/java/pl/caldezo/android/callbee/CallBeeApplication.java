/*
 * Sets up process-wide services before any activity runs, and keeps the application context in a
 * static field for later lookup.
 */
package pl.caldezo.android.callbee;

import android.app.Application;
import android.content.Context;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Holds the application context for the classes that have none of their own, and starts ACRA,
 * which every ACRA.getErrorReporter() call relies on, and the audio converter, which every
 * recording's conversion relies on.
 */
@ReportsCrashes(customReportContent = {ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE})
public class CallBeeApplication extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA.init runs in attachBaseContext, which comes before onCreate, so crashes during the
        // rest of start-up are already reported.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so the static field holds no
        // activity; getAppContext returns null until this line has run.
        context = getApplicationContext();
        // The converter load runs once per process; a failure is only reported to ACRA, and
        // start-up goes on.
        AndroidAudioConverter.load(this, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception error) {
                ACRA.getErrorReporter().handleException(error);
            }
        });
    }

    public static Context getAppContext() {
        return context;
    }
}
