package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the polling Sync service (lastsyncs, androids, then users). */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void theSyncServicePollsLastSyncAndroidsAndUsers() throws Exception {
        TestApp.startBackend();
        ListActivity list = TestApp.projectList("agent1", "pass1");
        RuntimeExceptionDao<SFList, Integer> lists = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFListRuntimeExceptionDao();
        lists.deleteById(1003);
        assertNull(lists.queryForId(1003));
        Robolectric.buildService(Sync.class).create().startCommand(0, 1);
        try {
            TestApp.waitFor(() -> lists.queryForId(1003) != null);
            assertEquals("Oddzwonić", lists.queryForId(1003).status);
        } finally {
            // The service's timer polls for the life of the process: later tests run without it.
            Globals.getInstance().setAllowSync(false);
        }
    }
}
