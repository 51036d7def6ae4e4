/*
 * Helpers the tests call in order. startBackend resets shared state and makes sure the backend
 * process is listening. logIn drives the launcher and returns the intent it started; projectList,
 * projectScreen, contacts and contactScreen each build the next screen from the intent the one
 * before started, because Robolectric does not open started activities by itself. waitFor is how
 * every step lets background threads and the main looper finish, backend and backendUser read the
 * backend directly, and microphone feeds a synthetic tone to ShadowAudioRecord.
 */
package pl.caldezo.android.callbee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * What the tests share: the backend stand-in, started once as its own process, a fresh database
 * and call state per test, and the screens as the app reaches them, from the log-in on.
 */
final class TestApp {

    /**
     * Synchronized so that two callers in one JVM cannot both find the ports free and start two
     * processes.
     */
    static synchronized void startBackend() throws Exception {
        OpenHelperManager.setHelper(null);
        // The app's state as a new process starts with it: no call marked, none running.
        Globals.getInstance().setCalled(false);
        Globals.getInstance().setCallState("IDLE");
        // A backend that is already listening, whether started by an earlier test in this JVM or
        // from elsewhere, is reused; only the state above is reset.
        if (listening(443)) {
            return;
        }
        // Runs stub.backend.Backend in a new JVM on the test classpath, with the data file and the
        // output folder as arguments, logging to target/backend.log.
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stub.backend.Backend", "stubs/backend/data.json", "target")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        // Polls up to 200 times at 100 ms, about 20 s, for both the HTTPS and the FTP port; if
        // they never open it returns anyway, and later requests fail.
        for (int i = 0; i < 200 && !(listening(443) && listening(21)); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The user as the backend stand-in holds it now (its /api/users answer). */
    static JSONObject backendUser(String username, String password) throws Exception {
        return backend("https://sync.example/api/users", username, password).getJSONObject(0);
    }

    /** The backend stand-in's answer at that address to the user's credentials alone. */
    static JSONArray backend(String url, String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("txtUsername=" + username + "&txtPassword=" + password).getBytes("UTF-8"));
        // The whole answer is read as UTF-8 and must be a JSON array, or JSONException is thrown.
        return new JSONArray(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Runs the main looper, its clock too, until done holds, for up to 30 s of background work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the paused main looper's clock by 100 ms, so posted and delayed work
        // runs, and sleeps 100 ms of real time so background threads can progress. After 300
        // rounds, the 30 s limit, it returns without failing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // One last idle runs whatever was posted while the condition was becoming true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a sync as the status panel does, with the activity as its context, to its end. */
    static void sync(Activity activity, String username, String password) throws InterruptedException {
        Async task = new Async(activity);
        task.execute(username, password);
        // AsyncTask marks itself FINISHED only after onPostExecute has run on the main thread, so
        // the wait also covers the task's main-thread work.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The device's microphone: a 440 Hz tone at the rate a recorder of 8 kHz, 16-bit mono reads it. */
    static void microphone() {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            long samples;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // 8000 samples a second at 2 bytes each is 16000 bytes a second, so a
                    // 3200-byte read sleeps 200 ms, pacing reads like a live device; an interrupt
                    // returns 0 bytes.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Writes 16-bit little-endian samples and leaves an odd last byte untouched;
                // samples persists across reads, so the wave continues without a jump.
                for (int i = offset; i + 1 < offset + size; i += 2, samples++) {
                    // The amplitude is 8000 of 32767. For example, sample 5 is
                    // 8000·sin(2π·440·5/8000) ≈ 7901.5, which the cast truncates to 7901 = 0x1EDD,
                    // stored as 0xDD and then 0x1E.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000.0));
                    buffer[i] = (byte) sample;
                    buffer[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    /** The fragment of that class the activity shows. */
    static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    /** Opens a project, accepts its info page and returns the contact list of view 1. */
    static layout.View1Fragment contacts(String username, String password, String project) throws InterruptedException {
        RecordsActivity screen = projectScreen(username, password, project);
        screen.findViewById(R.id.btnAccept).performClick();
        // Runs the main-looper work the accept press posted, so any fragments it adds are present
        // when searched.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(screen, layout.View1Fragment.class);
    }

    /** The contact screen a started intent opens. */
    static DetailsActivity contactScreen(Intent intent) {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** Logs in and opens a project from the list, as a tap on its row does. */
    static RecordsActivity projectScreen(String username, String password, String project) throws InterruptedException {
        ListActivity list = projectList(username, password);
        android.widget.ListView projects = list.findViewById(R.id.lvRecords);
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            if (((SFProject) projects.getAdapter().getItem(i)).getName().equals(project)) {
                // Every row with that name is clicked; getNextStartedActivity below takes the
                // earliest intent started.
                projects.performItemClick(null, i, 0);
            }
        }
        Intent opened = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(RecordsActivity.class, opened).setup().get();
    }

    /** Logs in and opens the project list that the log-in starts. */
    static ListActivity projectList(String username, String password) throws InterruptedException {
        return Robolectric.buildActivity(ListActivity.class, logIn(username, password)).setup().get();
    }

    /** Logs in through the launcher and returns the intent it starts (null when it starts none). */
    static Intent logIn(String username, String password) throws InterruptedException {
        // Set before the activity is created, so LoginActivity finds the overlay permission
        // granted.
        ShadowSettings.setCanDrawOverlays(true);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Waits until no ProgressDialog is showing; if none has been shown yet, this holds at
        // once.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
