package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        TestApp.startBackend();
        list = TestApp.projectList("agent1", "pass1");
        lists = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFListRuntimeExceptionDao();
    }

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
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BgService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BgService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);

        SFList record = lists.queryForId(1001);
        record.status = "Odmowa";
        record.send = false;
        lists.update(record);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(list, ListActivity.class);
        shadowOf((ActivityManager) list.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        shadowOf(alarms).fireAlarm(alarm);
        TestApp.waitFor(() -> {
            try {
                return "Odmowa".equals(backendStatus(1001));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Odmowa", backendStatus(1001));
    }
}
