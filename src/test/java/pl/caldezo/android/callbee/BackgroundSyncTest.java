/*
 * Robolectric tests of the background sync, run against a fake backend with a list screen logged
 * in as agent1 and the SFList table that the sync sends. They check that the list screen's service
 * schedules the alarm and that firing it pushes a locally changed status to the backend. With no
 * task in front, the sync must also cancel its alarm. Both sync classes must reject a server
 * answer that lacks a key without touching the stored users.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 4: the background sync of stored users. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    ListActivity list;
    RuntimeExceptionDao<SFList, Integer> lists;

    @Before
    public void setUp() throws Exception {
        // The fake backend starts first; projectList then opens the list screen as agent1.
        TestApp.startBackend();
        list = TestApp.projectList("agent1", "pass1");
        lists = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFListRuntimeExceptionDao();
    }

    /**
     * Reads the backend's own copy of agent1's sf_list and returns the status of the record with
     * that id, or null when the record is not there; the tests use it to see what the sync sent.
     */
    private static String backendStatus(int recordId) throws Exception {
        JSONArray records = TestApp.backendUser("agent1", "pass1").getJSONArray("sf_list");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getInt("id") == recordId) {
                return records.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    @Test
    public void theListsServiceSetsTheAlarmWhoseReceiverSyncsTheStoredUsers() throws Exception {
        // The list screen started BgService while it was being built; the test takes that start
        // intent so the service runs as the app started it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BgService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test creates the service and
        // delivers the start command.
        Robolectric.buildService(BgService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm leaves the alarm scheduled, so it can still be fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);

        SFList record = lists.queryForId(1001);
        // The new status is stored with send set to false, which is the state the sync is expected
        // to pick up.
        record.status = "Odmowa";
        record.send = false;
        lists.update(record);
        // A running task with ListActivity on top makes the app count as present, so this sync
        // must keep its alarm.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(list, ListActivity.class);
        shadowOf((ActivityManager) list.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Firing the alarm sends the broadcast, and AlarmBgReceiver then runs AsyncBg in the
        // background, hence the wait below.
        shadowOf(alarms).fireAlarm(alarm);
        // Polls until the backend shows the new status; a failed fetch counts as not yet.
        TestApp.waitFor(() -> {
            try {
                return "Odmowa".equals(backendStatus(1001));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Odmowa", backendStatus(1001));
    }

    @Test
    public void withNoTaskRunningTheAlarmSyncsAndIsCancelled() throws Exception {
        // Built without the list's intent and with no task set, so the app counts as gone.
        Robolectric.buildService(BgService.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        SFList record = lists.queryForId(1002);
        record.status = "Odmowa";
        record.send = false;
        lists.update(record);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // A cancelled alarm shows that the sync has finished; only then is the backend checked.
        TestApp.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null);
        assertEquals("Odmowa", backendStatus(1002));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void anAnswerMissingAKeyFailsAndChangesNothing() throws Exception {
        // Fetches the backend's sync answer for agent1 as a JSON array.
        JSONArray answer = TestApp.backend("https://app-server.example/api/syncs", "agent1", "pass1");
        // The first user entry gets a new first name but loses a key, so a sync that wrote
        // anything before rejecting the answer would leave the new name behind.
        answer.getJSONObject(0).put("first_name", "Ania").remove("sf_user_payout");
        // Both doInBackground calls run directly on the test thread, not through execute, while
        // this flag is on; it is cleared afterwards.
        Globals.getInstance().setIsSyncing(true);
        AsyncBg background = new AsyncBg(list);
        background.doInBackground();
        Async foreground = new Async(list);
        foreground.doInBackground("agent1", "pass1");
        Globals.getInstance().setIsSyncing(false);

        // updateDb must return false on this answer for both classes.
        assertFalse(background.updateDb(answer));
        assertFalse(foreground.updateDb(answer));
        // User 7 keeps the stored first name, so neither call wrote any part of the answer.
        assertEquals("Anna", OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFUserRuntimeExceptionDao().queryForId(7).getFirstName());
    }
}
