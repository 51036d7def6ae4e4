/*
 * Robolectric tests of call recording: a GSM call started from a contact screen, the WAV recorder
 * on its own, and the conversion and upload of pending recordings during a sync. setUp starts the
 * backend and TestApp.microphone before every test. Each recording is tracked by an SFUserTime row
 * keyed by its full file path. The row helper looks that row up through times, so a test must
 * assign times before calling row. Conversion turns a path ending in .wav into the same path
 * ending in .m4a, and the row's file_status records how conversion and upload went.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import net.pelrelin.app.PelreLinService;
import net.pelrelin.app.Utils;
import net.pelrelin.library.recorder.WavRecorder;
import net.pelrelin.library.recorder.base.CodeError;
import net.pelrelin.library.recorder.base.RecorderException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Jobs 15, 3 and 22: a GSM call with recording, the recordings' conversion and upload, the recorder. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * DAO for the time-log rows. Each test assigns it once it has a Context with which to open
     * DatabaseHelper.
     */
    RuntimeExceptionDao<SFUserTime, Integer> times;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        TestApp.microphone();
    }

    private SFUserTime row(String fileNameLong) {
        // Returns the first row stored for the full path. If no row has that path yet, get(0)
        // throws.
        return times.queryForEq("filename_long", fileNameLong).get(0);
    }

    @Test
    public void aGsmCallIsRecordedAndTheRecordingConvertedAfterHangUp() throws Exception {
        layout.View1Fragment contacts = TestApp.contacts("agent1", "pass1", "Energia");
        ((ListView) contacts.getView().findViewById(R.id.lvRecords)).performItemClick(null, 1, 0);
        DetailsActivity details = TestApp.contactScreen(shadowOf(contacts.getActivity()).getNextStartedActivity());
        times = OpenHelperManager.getHelper(details, DatabaseHelper.class).getSFUserTimeRuntimeExceptionDao();

        details.findViewById(R.id.btnCall).performClick();
        Intent started = shadowOf(details).getNextStartedService();
        // The call click may start other services first, so started services are taken in order
        // until the one for PelreLinService appears.
        while (!PelreLinService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(details).getNextStartedService();
        }
        // The service is created and given start id 1 by hand, because Robolectric only records
        // services that an activity starts and does not run them.
        ServiceController<PelreLinService> service = Robolectric.buildService(PelreLinService.class, started).create().startCommand(0, 1);
        Intent dialled = shadowOf(service.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        assertEquals("tel:501000002", dialled.getDataString());
        String wav = Globals.getInstance().getFileNameLong();
        Thread.sleep(500); // the recording thread creates the file
        // The WAV must lie under the app's default recording path, carry the dialled number
        // between underscores, exist on disk, and have a time-log row with action call.
        assertTrue(wav.startsWith(Utils.getDefaultPath(details)) && wav.contains("_501000002_") && new File(wav).exists());
        assertEquals("call", row(wav).action);

        // A second click and the destroyed service end the call. Idling the main looper lets the
        // conversion finish, so the WAV is gone and the .m4a row is COMPRESSED with a non-empty
        // file.
        details.findViewById(R.id.btnCall).performClick();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(wav).exists());
        String m4a = wav.replace(".wav", ".m4a");
        assertEquals("COMPRESSED", row(m4a).file_status);
        assertTrue(new File(m4a).length() > 0);
    }

    /**
     * Records from the microphone into dir/name at 8000 Hz, mono, 16-bit PCM for the given number
     * of seconds, and leaves the recorder stopped.
     */
    private static File wav(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        WavRecorder recorder = new WavRecorder(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, file.getPath());
        recorder.start();
        Thread.sleep(seconds * 1000L);
        recorder.stop();
        return file;
    }

    @Test
    public void theRecorderWritesAWavRefusesABufferItCantHaveAndStopsAfterAFailedStart() throws Exception {
        File file = wav(Files.createTempDirectory("rec").toFile(), "a.wav", 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] riff = new byte[4];
            in.readFully(riff);
            assertEquals("RIFF", new String(riff));
            // A standard 44-byte WAV header stores the data size as a little-endian int at offset
            // 40, so the big-endian readInt is byte-reversed and must equal the file length minus
            // 44. One second at 8000 two-byte samples would give 16000 bytes, and the test only
            // requires more than 8000.
            in.seek(40);
            int data = Integer.reverseBytes(in.readInt());
            assertEquals(file.length() - 44, data);
            assertTrue(data > 8000);
        }
        try {
            // With a channel configuration of 1000, the constructor must throw ERROR_BUFFER_SIZE
            // before any start.
            new WavRecorder(MediaRecorder.AudioSource.MIC, 8000, 1000, AudioFormat.ENCODING_PCM_16BIT, file.getPath());
            fail();
        } catch (RecorderException e) {
            assertEquals(CodeError.ERROR_BUFFER_SIZE, e.getCode());
        }

        WavRecorder unstartable = new WavRecorder(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, file.getPath());
        unstartable.getAudioRecord().stop(); // the microphone is released before the start
        try {
            unstartable.start();
            fail();
        } catch (RecorderException e) {
            assertEquals(CodeError.ERROR_INITIALIZE_RECORDER, e.getCode());
        }
        // stop runs on another thread with five seconds to finish, so a stop that blocks after the
        // failed start shows up as a live thread instead of hanging the test.
        Thread stop = new Thread(unstartable::stop);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void aSyncConvertsAndUploadsPendingRecordingsAndMarksTheOnesItCant() throws Exception {
        ListActivity list = TestApp.projectList("agent1", "pass1");
        times = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFUserTimeRuntimeExceptionDao();
        File dir = new File(Utils.getDefaultPath(list));
        dir.mkdirs();
        // The first recording is a real one-second WAV, while the second path gets a row but never
        // a file on disk.
        String good = wav(dir, "Energia_agent1_1002_501000002_20261215100000.wav", 1).getPath();
        String missing = new File(dir, "Energia_agent1_1003_501000003_20261215100500.wav").getPath();
        // Each setStatus call stores a call row for a record id with its full WAV path, which the
        // sync then picks up for conversion.
        SetUserTime.getInstance().setStatus("call", "a.wav", 1002, "Nowe", "0", good);
        SetUserTime.getInstance().setStatus("call", "b.wav", 1003, "Nowe", "0", missing);

        TestApp.sync(list, "agent1", "pass1");
        String goodM4a = good.replace(".wav", ".m4a");
        // Upload completes in the background, so the test polls until both rows are flagged
        // uploaded.
        TestApp.waitFor(() -> row(goodM4a).uploaded && row(missing.replace(".wav", ".m4a")).uploaded);
        assertEquals("COMPRESSED", row(goodM4a).file_status);
        // The converted file must reach the FTP directory under target and be deleted locally,
        // while the row of the missing WAV is marked as not found.
        assertTrue(new File("target/ftp/web/web/recordings/" + new File(goodM4a).getName()).length() > 0);
        assertFalse(new File(goodM4a).exists());
        assertEquals("FTP FILE NOT FOUND", row(missing.replace(".wav", ".m4a")).file_status);
    }

    @Test
    public void aConversionThatFailsIsMarked() throws Exception {
        ListActivity list = TestApp.projectList("agent1", "pass1");
        times = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFUserTimeRuntimeExceptionDao();
        File broken = new File(Utils.getDefaultPath(list), "broken.wav");
        broken.getParentFile().mkdirs();
        // A .wav file holding plain text gives the converter input it cannot decode.
        Files.write(broken.toPath(), "not audio".getBytes());
        SetUserTime.getInstance().setStatus("call", "broken.wav", 1002, "Nowe", "0", broken.getPath());
        // compress is called directly instead of through a sync, and the main looper is idled so
        // that the failure status is stored before it is read.
        Utils.compress(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("COMPRESS FAIL", row(broken.getPath().replace(".wav", ".m4a")).file_status);
    }
}
