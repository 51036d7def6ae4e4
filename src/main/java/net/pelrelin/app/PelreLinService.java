/*
 * Started with an outgoing-call intent, the service starts a WAV recording at 8000 Hz mono 16-bit,
 * writes the call status to SetUserTime and Globals, then dials the number. When the service is
 * destroyed, it stops the recording and runs Utils.compress. The recorder field carries the
 * recording from the start command to onDestroy.
 */
package net.pelrelin.app;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

import net.pelrelin.library.recorder.WavRecorder;

import org.acra.ACRA;

import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.SetUserTime;

/**
 * A GSM call with recording: started with the number, it records to a WAV file under
 * Utils.getDefaultPath, writes the "call" user-time row and places the call. Stopped at hang-up,
 * it ends the recording and has the pending recordings converted.
 */
public class PelreLinService extends ProcessingBase {

    Globals g = Globals.getInstance();
    SetUserTime ut = SetUserTime.getInstance();
    WavRecorder recorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other start does nothing, including a restart with a null intent, and
        // START_NOT_STICKY keeps the system from restarting the service.
        if (intent == null || !TypeCall.INSTANCE.getOUT().equals(intent.getStringExtra(IntentKey.INSTANCE.getTYPE_CALL()))) {
            return START_NOT_STICKY;
        }
        String phoneNumber = intent.getStringExtra(IntentKey.INSTANCE.getPHONE_NUMBER());
        String path = Utils.getDefaultPath(this);
        new File(path).mkdirs();
        Utils.makeFileName(phoneNumber);
        // The path and the file name are joined with no separator added, and only after
        // makeFileName has run with the number.
        g.setFileNameLong(path + g.getFileName());
        try {
            // The mono 16-bit settings match the only format that WavRecorder's header describes.
            recorder = new WavRecorder(audioSource(), 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, g.getFileNameLong());
            recorder.start();
            ut.setStatus("call", g.getFileName(), g.getGlobalListId(), g.getGlobalProjectCurrentViewName(), "0", g.getFileNameLong());
            g.setGlobalUserStatus("call");
        } catch (Exception e) {
            // A failure skips only the recording: the error goes to ACRA with the username, and
            // the call below is still placed.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
        }
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        // A service has no activity task of its own, so the dialer must start in a new one.
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(call);
        return START_NOT_STICKY;
    }

    /** The user's rec_source, a MediaRecorder.AudioSource number; the microphone without one. */
    private int audioSource() {
        try {
            // rec_source is held as a string; a value that does not parse, null included, falls
            // back to the microphone.
            return Integer.parseInt(g.getGlobalRecSource());
        } catch (NumberFormatException e) {
            return MediaRecorder.AudioSource.MIC;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recorder is null when none was made, so stop and compress run only after a
        // recording; clearing it keeps a second onDestroy from stopping it again.
        if (recorder != null) {
            recorder.stop();
            recorder = null;
            Utils.compress(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
