/*
 * Robolectric tests of logging in against the backend that setUp starts before each test: the
 * credentials check, the full sync it triggers and the project list it opens. TestApp.logIn
 * returns the Intent of the next screen, or null when the login stops, and the tests use that to
 * tell success from refusal. Two tests then run later syncs with TestApp.sync. Another writes an
 * old-schema database file before DatabaseHelper first opens it.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: log in, full sync, the project list. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
    }

    @Test
    public void logInSyncsAndListsTheUsersProjects() throws Exception {
        Intent next = TestApp.logIn("agent1", "pass1");
        // A successful login hands over to ListActivity. The same Intent then builds the list, so
        // it starts as it would after a real login.
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        ListActivity list = Robolectric.buildActivity(ListActivity.class, next).setup().get();
        ListView projects = list.findViewById(R.id.lvRecords);
        List<String> names = new ArrayList<>();
        // Names are collected and compared with containsAll, so the order of projects in the
        // adapter is not asserted.
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            names.add(((SFProject) projects.getAdapter().getItem(i)).getName());
        }
        assertEquals(3, names.size());
        assertTrue(names.containsAll(List.of("Energia", "Ubezpieczenia", "Telekom")));
        assertEquals("125.50 PLN", ((TextView) list.findViewById(R.id.payment_value)).getText().toString());
        // The user id lives in the app's user preferences file. Because 0 is returned when the key
        // is absent, reading 7 shows that the login stored the id.
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("pl.caldezo.android.callbee.user", 0).getInt("user_id", 0));
        // A note without a date keeps none, not the date of the note before it.
        assertNull(OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFNotesRuntimeExceptionDao().queryForEq("note", "Prosi o kontakt mailowy").get(0).created);
    }

    @Test
    public void wrongPasswordEndsInTheErrorDialog() throws Exception {
        // A refused password yields no next screen and ends in an AlertDialog that is showing.
        assertNull(TestApp.logIn("agent1", "wrong"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnythingIsSent() throws Exception {
        // An empty password is stopped locally: a toast appears and no AlertDialog is ever
        // created.
        assertNull(TestApp.logIn("agent1", ""));
        assertEquals("Podaj login i hasło", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aLaterSyncSendsAnUnsentRowAndGetsItBack() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class, TestApp.logIn("agent1", "pass1")).setup().get();
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        RuntimeExceptionDao<SFList, Integer> lists = db.getSFListRuntimeExceptionDao();
        // Record 1002 gets a new status and is flagged as unsent, which marks it for upload by the
        // next sync.
        SFList record = lists.queryForId(1002);
        record.status = "Odmowa";
        record.send = false;
        lists.update(record);
        // A status the server no longer has is dropped by the sync's replacement.
        RuntimeExceptionDao<SFUserStatus, Integer> statuses = db.getSFUserStatusRuntimeExceptionDao();
        statuses.createOrUpdate(new SFUserStatus("99", "Urlop", db.getSFProjectRuntimeExceptionDao().queryForId(10), 7));
        // No sync recorded yet: the unsent row is sent all the same.
        list.getSharedPreferences("pl.caldezo.android.callbee.user", 0).edit().remove("last_sync").commit();

        TestApp.sync(list, "agent1", "pass1");
        assertTrue(statuses.queryForEq("name", "Urlop").isEmpty());
        // The local row is deleted before the second sync, so its status can come back only from
        // the server copy that the first sync uploaded.
        lists.deleteById(1002);
        TestApp.sync(list, "agent1", "pass1");

        assertEquals("Odmowa", lists.queryForId(1002).status);
    }

    @Test
    public void aDatabaseOfAnOlderSchemaWithoutTheJoinTablesIsRebuilt() throws Exception {
        // The test relies on this being the file name DatabaseHelper opens, so the helper meets
        // this old file instead of creating a new one.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("callbee_sdk_23.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE sfgroup (id INTEGER PRIMARY KEY, name VARCHAR)");
        // Setting user version 60, with only a group table and no join tables, gives the helper an
        // older schema to open. The join-table count must then read 0 and a login must still
        // succeed.
        old.setVersion(60);
        old.close();

        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        assertEquals(0, db.getSFProjectsfStatusRuntimeExceptionDao().countOf());
        assertNotNull(TestApp.logIn("agent1", "pass1"));
    }
}
