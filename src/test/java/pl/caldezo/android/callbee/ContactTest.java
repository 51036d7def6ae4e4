package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import layout.View1Fragment;
import layout.ViewDetail1Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 14 and 17: a contact list, the contact screen and the disposition of a call. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    View1Fragment contacts;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        contacts = TestApp.contacts("agent1", "pass1", "Energia");
    }

    private Intent open(int position) {
        ListView rows = contacts.getView().findViewById(R.id.lvRecords);
        rows.performItemClick(null, position, 0);
        return shadowOf(contacts.getActivity()).getNextStartedActivity();
    }

    @Test
    public void aFilteredRowOpensTheContactItShows() {
        ListView rows = contacts.getView().findViewById(R.id.lvRecords);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(1008, ((SFList) rows.getAdapter().getItem(0)).getId());
        ((EditText) contacts.getView().findViewById(R.id.EditText)).setText("Ewa");
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1002, open(0).getIntExtra("SFList", 0));
    }

    private static int status(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void aCallWithAStatusIsSavedAndTheNextNumberOpens() {
        DetailsActivity details = TestApp.contactScreen(open(1));
        ViewDetail1Fragment data = TestApp.fragment(details, ViewDetail1Fragment.class);
        assertEquals("XXXXXX002", ((EditText) details.findViewById(R.id.etPhone)).getText().toString());

        details.findViewById(R.id.btnSave).performClick();
        assertEquals("Wykonaj połączenie!", ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.btnCall).performClick();
        assertTrue(Globals.getInstance().getCalled());
        details.findViewById(R.id.btnCall).performClick();
        assertEquals("IDLE", Globals.getInstance().getCallState());

        details.onBackPressed();
        assertEquals("Wybierz status!", ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        ShadowToast.reset();
        details.findViewById(R.id.btnSave).performClick();
        assertEquals("Wybierz status!", ShadowToast.getTextOfLatestToast());

        Spinner statuses = details.findViewById(R.id.spStatus);
        statuses.setSelection(status(statuses, "Odmowa"));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) details.findViewById(R.id.etDescr)).setText("Nie chce zmieniać dostawcy");
        details.findViewById(R.id.btnSave).performClick();

        SFList saved = OpenHelperManager.getHelper(details, DatabaseHelper.class).getSFListRuntimeExceptionDao().queryForId(1002);
        assertEquals("Odmowa", saved.status);
        assertEquals("3", saved.views);
        List<SFNotes> notes = OpenHelperManager.getHelper(details, DatabaseHelper.class).getSFNotesRuntimeExceptionDao().queryForEq("note", "Nie chce zmieniać dostawcy");
        assertEquals(1, notes.size());
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(1001, next.getIntExtra("SFList", 0));
    }
}
