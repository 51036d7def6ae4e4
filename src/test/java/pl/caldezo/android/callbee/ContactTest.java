/*
 * Robolectric tests of the contact flow, run against a fake backend with agent1 viewing the
 * Energia project. They cover filtering the list, phone masking after the page is rebuilt, the
 * status button and the date picker, the calling and saving rules of the contact screen, fetching
 * new numbers, adding a contact, and the form and notes tabs. Records are picked by row position,
 * with row 1 being record 1002, and the helpers open and read screens through Robolectric shadows.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import layout.FormFragment;
import layout.View1Fragment;
import layout.ViewDetail1Fragment;
import layout.ViewDetail2Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 14 and 17: a contact list, new numbers, a new contact, the contact screen and a disposition. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    View1Fragment contacts;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        // Opens the Energia project's contact list as agent1, against the fake backend.
        contacts = TestApp.contacts("agent1", "pass1", "Energia");
    }

    /**
     * Clicks the row at that position and returns the activity intent it started, or null if none
     * was started.
     */
    private Intent open(int position) {
        ListView rows = contacts.getView().findViewById(R.id.lvRecords);
        rows.performItemClick(null, position, 0);
        return shadowOf(contacts.getActivity()).getNextStartedActivity();
    }

    @Test
    public void aFilteredRowOpensTheContactItShows() {
        ListView rows = contacts.getView().findViewById(R.id.lvRecords);
        // Unfiltered, the list has two rows, with 1008 first.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(1008, ((SFList) rows.getAdapter().getItem(0)).getId());
        ((EditText) contacts.getView().findViewById(R.id.EditText)).setText("Ewa");
        // Typing a name filters the list to one row; the intent's SFList extra is the id of the
        // filtered row, not of whatever sat at that position before.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1002, open(0).getIntExtra("SFList", 0));
    }

    @Test
    public void aShortPhoneAndASavedPageWithNoButtonStillShowTheCallbacks() {
        RuntimeExceptionDao<SFList, Integer> lists = OpenHelperManager.getHelper(contacts.getActivity(), DatabaseHelper.class).getSFListRuntimeExceptionDao();
        SFList record = lists.queryForId(1008);
        // A one-digit phone tests the masking edge: the expected text keeps the same mask with
        // just that digit at the end.
        record.phone_number = "8";
        lists.update(record);
        // Page 3 is stored in Globals before the rebuild, so the view comes back on a saved page
        // that has no next-page button.
        Globals.getInstance().setView1Page(3);
        // The view built again, as a pager does when the tab comes back into reach.
        contacts.getFragmentManager().beginTransaction().detach(contacts).commitNow();
        contacts.getFragmentManager().beginTransaction().attach(contacts).commitNow();
        // The page is reset to 0 so the later steps start from the first page.
        Globals.getInstance().setView1Page(0);

        ListView rows = contacts.getView().findViewById(R.id.lvRecords);
        // Both rows still show after the rebuild.
        assertEquals(2, rows.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, from which the masked phone is
        // read.
        assertEquals("XXXXXX8", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvPhone)).getText().toString());
        DetailsActivity details = TestApp.contactScreen(open(0));
        // The contact screen masks the number in the same way as the list row.
        assertEquals("XXXXXX8", ((EditText) details.findViewById(R.id.etPhone)).getText().toString());
    }

    @Test
    public void theStatusButtonAppliesOnlyAChosenStatusWhoseCallbackDateIsPickable() {
        // Row 1 opens record 1002.
        DetailsActivity details = TestApp.contactScreen(open(1));
        Button button = details.findViewById(R.id.btnStatus);
        String label = button.getText().toString();
        // A click before any status is chosen leaves the label unchanged and the status flag in
        // Globals false.
        button.performClick();
        // idle runs the work posted to the main looper, so every effect of the click has happened
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, button.getText().toString());
        assertFalse(Globals.getInstance().getStatus());

        Spinner statuses = details.findViewById(R.id.spStatus);
        // Choosing the callback status relabels the button and opens a date picker whose range
        // must include the current time.
        statuses.setSelection(status(statuses, "Oddzwonić"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oddzwonić", button.getText().toString());
        // The fourmob picker fragment is found by its class, and its dialog is cast to the
        // platform DatePickerDialog to read the limits.
        DatePicker picker = ((DatePickerDialog) TestApp.fragment(details, com.fourmob.datetimepicker.date.DatePickerDialog.class).getDialog()).getDatePicker();
        assertTrue(picker.getMinDate() <= System.currentTimeMillis() && System.currentTimeMillis() <= picker.getMaxDate());
    }

    /**
     * Returns the spinner position whose item equals name, and fails the test if no item matches.
     */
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
        // Row 1 is record 1002, whose masked phone is checked next.
        DetailsActivity details = TestApp.contactScreen(open(1));
        ViewDetail1Fragment data = TestApp.fragment(details, ViewDetail1Fragment.class);
        assertEquals("XXXXXX002", ((EditText) details.findViewById(R.id.etPhone)).getText().toString());

        // Saving before any call has been made is refused with a toast.
        details.findViewById(R.id.btnSave).performClick();
        assertEquals("Wykonaj połączenie!", ShadowToast.getTextOfLatestToast());

        // The first click starts the call and sets the called flag; the second ends it, leaving
        // the call state IDLE.
        details.findViewById(R.id.btnCall).performClick();
        assertTrue(Globals.getInstance().getCalled());
        details.findViewById(R.id.btnCall).performClick();
        assertEquals("IDLE", Globals.getInstance().getCallState());

        // After a call, back is blocked until a status is chosen, and save is blocked in the same
        // way.
        details.onBackPressed();
        assertEquals("Wybierz status!", ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        // The toasts are cleared so the next assert sees the save's toast, not the one from back.
        ShadowToast.reset();
        details.findViewById(R.id.btnSave).performClick();
        assertEquals("Wybierz status!", ShadowToast.getTextOfLatestToast());

        Spinner statuses = details.findViewById(R.id.spStatus);
        statuses.setSelection(status(statuses, "Odmowa"));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) details.findViewById(R.id.etDescr)).setText("Nie chce zmieniać dostawcy");
        // Saving with a status and a note stores both.
        details.findViewById(R.id.btnSave).performClick();

        SFList saved = OpenHelperManager.getHelper(details, DatabaseHelper.class).getSFListRuntimeExceptionDao().queryForId(1002);
        assertEquals("Odmowa", saved.status);
        // views is stored as a string, and this flow leaves it at "3".
        assertEquals("3", saved.views);
        List<SFNotes> notes = OpenHelperManager.getHelper(details, DatabaseHelper.class).getSFNotesRuntimeExceptionDao().queryForEq("note", "Nie chce zmieniać dostawcy");
        // Exactly one note with that text exists, so the save wrote the note once.
        assertEquals(1, notes.size());
        Intent next = shadowOf(details).getNextStartedActivity();
        // After the save, the screen opens the next record, 1001.
        assertEquals(1001, next.getIntExtra("SFList", 0));
    }

    @Test
    public void newNumbersComeLocalFirstThenFromTheBackendUntilNoneIsLeft() throws Exception {
        RuntimeExceptionDao<SFList, Integer> lists = OpenHelperManager.getHelper(contacts.getActivity(), DatabaseHelper.class).getSFListRuntimeExceptionDao();
        List<Integer> opened = new ArrayList<>();
        // Four presses for three available numbers: each opened record is deleted locally, so the
        // next press must look further, and the fourth finds none.
        for (int i = 0; i < 4; i++) {
            contacts.getView().findViewById(R.id.btnCallNew).performClick();
            // Waits for either a started screen or the no-records toast, because a number may come
            // from the backend asynchronously.
            TestApp.waitFor(() -> shadowOf(contacts.getActivity()).peekNextStartedActivity() != null
                    || "Brak rekordów. Spróbuj później!".equals(ShadowToast.getTextOfLatestToast()));
            Intent next = shadowOf(contacts.getActivity()).getNextStartedActivity();
            // A null intent means the press found no record.
            if (next != null) {
                opened.add(next.getIntExtra("SFList", 0));
                lists.deleteById(next.getIntExtra("SFList", 0));
            }
        }
        assertEquals(List.of(1001, 1006, 1007), opened);
        // The last press ends on the no-records toast with nothing opened.
        assertEquals("Brak rekordów. Spróbuj później!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAddedContactIsStoredFromTheBackendsAnswer() throws Exception {
        // The add button opens AddActivity.
        contacts.getView().findViewById(R.id.add_new).performClick();
        Intent add = shadowOf(contacts.getActivity()).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        AddActivity screen = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        // The title is built from the current project view name.
        assertEquals("Energia-Nowe", screen.getSupportActionBar().getTitle().toString());
        ((EditText) screen.findViewById(R.id.etFirstName)).setText("Jan");
        ((EditText) screen.findViewById(R.id.etLastName)).setText("Nowicki");
        ((EditText) screen.findViewById(R.id.etName)).setText("Jan Nowicki");
        // Reset so the wait below ends only on a toast from this save.
        ShadowToast.reset();
        screen.findViewById(R.id.btnSave).performClick();
        // Save answers asynchronously; without a phone it shows the missing-phone toast, and the
        // screen stays open.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Podaj numer telefonu", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.etPhone)).setText("502000111");
        // With a phone, the backend accepts the contact, the screen finishes, and the contact is
        // stored from the answer with closed_status NEW.
        screen.findViewById(R.id.btnSave).performClick();
        TestApp.waitFor(screen::isFinishing);
        assertEquals("Dodano kontakt", ShadowToast.getTextOfLatestToast());
        List<SFList> stored = OpenHelperManager.getHelper(screen, DatabaseHelper.class).getSFListRuntimeExceptionDao().queryForEq("phone_number", "502000111");
        // Exactly one row is stored with that phone, so the contact was not written twice.
        assertEquals(1, stored.size());
        assertEquals("NEW", stored.get(0).closed_status);

        // A screen left before the answer is shown stays quiet.
        ActivityController<AddActivity> left = Robolectric.buildActivity(AddActivity.class, add).setup();
        ((EditText) left.get().findViewById(R.id.etName)).setText("Jan Nowak");
        ((EditText) left.get().findViewById(R.id.etPhone)).setText("502000222");
        // The save is sent, and the screen is destroyed before the answer comes back.
        left.get().findViewById(R.id.btnSave).performClick();
        left.pause().stop().destroy();
        // The backend receiving the phone shows that the request went out.
        TestApp.waitFor(() -> {
            try {
                return TestApp.backendUser("agent1", "pass1").getJSONArray("sf_list").toString().contains("502000222");
            } catch (Exception e) {
                return false;
            }
        });
        // A real sleep followed by idling the main looper gives the late answer time to arrive and
        // its callback time to run on the destroyed screen.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The screen is still destroyed after the late answer, and the callback has not failed the
        // test.
        assertTrue(left.get().isDestroyed());
    }

    @Test
    public void theFormTabHandsItsDataOnAndTheNotesTabListsTheNotes() throws Exception {
        // Built through a controller so the screen can be destroyed later in the test.
        ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class, open(1)).setup();
        DetailsActivity details = screen.get();
        // Idling lets the tabs' fragments finish loading before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView notes = TestApp.fragment(details, ViewDetail2Fragment.class).getView().findViewById(R.id.lvRecords_view_2);
        // Record 1002 has one note, which the notes tab lists.
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("Nie odebrał", ((SFNotes) notes.getAdapter().getItem(0)).getNote());

        FormFragment form = TestApp.fragment(details, FormFragment.class);
        WebView page = form.getView().findViewById(R.id.webView);
        // The form page is loaded as data with a base URL, and it must define saveForm.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("function saveForm()"));
        // This is the object bound to JavaScript as Android; its sendData is called through
        // reflection, as a page script would call it.
        Object javascript = shadowOf(page).getJavascriptInterface("Android");
        form.getView().findViewById(R.id.btnSaveForm).performClick();
        // The save button runs saveForm in the page through a javascript: URL.
        assertEquals("javascript:saveForm()", shadowOf(page).getLastLoadedUrl());
        // The string "false" from the page means the form is not filled in, which gives the
        // fill-in toast.
        javascript.getClass().getMethod("sendData", String.class).invoke(javascript, "false");
        assertEquals("Uzupełnij formularz", ShadowToast.getTextOfLatestToast());
        // Any other string is taken as the form data and kept in Globals.
        javascript.getClass().getMethod("sendData", String.class).invoke(javascript, "{\"answer\":\"tak\"}");
        assertEquals("{\"answer\":\"tak\"}", Globals.getInstance().getFormData());
        // After setChangePage(0, false) and a second of idling, the pager is expected at item 1.
        details.setChangePage(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((CustomViewPager) details.findViewById(R.id.container)).getCurrentItem());

        // A form left unsaved, then the screen closed: when the next form is saved (the flags are
        // shared), no timer of this one is still running.
        form.getView().findViewById(R.id.btnSaveForm).performClick();
        // Leaves the form unsaved before the screen closes.
        javascript.getClass().getMethod("sendData", String.class).invoke(javascript, "false");
        screen.pause().stop().destroy();
        javascript.getClass().getMethod("sendData", String.class).invoke(javascript, "{\"answer\":\"nie\"}");
        // Idling for a second lets any pending timer run; the test passes if nothing fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
