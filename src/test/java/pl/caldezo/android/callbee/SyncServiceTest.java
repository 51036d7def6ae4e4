/*
 * Logs in, prepares local state that the backend should change, starts the Sync service and waits
 * until one polling round shows its effects. A deleted list row comes back with its status, a
 * recording given to SetUserTime arrives in the FTP folder byte for byte, and a note without a
 * date keeps no date. Counting Volley NetworkDispatcher threads then checks that the service runs
 * one request queue and that destroying the service stops it.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkDispatcher;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.nio.file.Files;

import net.pelrelin.app.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 5: the polling Sync service (lastsyncs, androids, then users). */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void theSyncServicePollsLastSyncAndroidsAndUsers() throws Exception {
        TestApp.startBackend();
        ListActivity list = TestApp.projectList("agent1", "pass1");
        DatabaseHelper db = OpenHelperManager.getHelper(list, DatabaseHelper.class);
        RuntimeExceptionDao<SFList, Integer> lists = db.getSFListRuntimeExceptionDao();
        // Removing row 1003 first makes its return prove that the sync wrote it.
        lists.deleteById(1003);
        assertNull(lists.queryForId(1003));
        File recording = new File(Utils.getDefaultPath(list), "Energia_agent1_1002_501000002_20261215110000.wav");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), "RIFF recording".getBytes());
        SetUserTime.getInstance().setStatus("call", recording.getName(), 1002, "Nowe", "0", recording.getPath());
        File uploaded = new File("target/ftp/web/web/recordings/" + recording.getName());
        // Earlier runs leave the upload in place; deleting it makes exists() below prove this
        // run's upload.
        uploaded.delete();

        ServiceController<Sync> service = Robolectric.buildService(Sync.class).create().startCommand(0, 1);
        try {
            TestApp.waitFor(() -> lists.queryForId(1003) != null && uploaded.exists());
            assertEquals("Oddzwonić", lists.queryForId(1003).status);
            assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(uploaded.toPath()));
            // A note without a date keeps none, not the date of the note before it.
            assertNull(db.getSFNotesRuntimeExceptionDao().queryForEq("note", "Prosi o kontakt mailowy").get(0).created);
            // A Volley RequestQueue with the default pool runs four NetworkDispatcher threads, so
            // 4 means exactly one queue running in this JVM.
            assertEquals(4, volleyDispatchers());
            service.destroy();
            TestApp.waitFor(() -> volleyDispatchers() == 0);
            // waitFor returns after its time limit without failing, so the count is asserted again
            // here.
            assertEquals(0, volleyDispatchers());
        } finally {
            // A timer left by a failed run polls for the life of the process: later tests run without it.
            Globals.getInstance().setAllowSync(false);
        }
    }

    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
