/*
 * Robolectric tests of the project screen RecordsActivity and the status panel it hosts, plus a
 * few small activities. setUp starts the backend for each test, and the TestApp helpers log in
 * before opening a screen. The project screen starts on an info page with its further tabs
 * disabled until the project is accepted, which tabsEnabled detects by reading the second tab
 * view. The panel tests cover per-project record counts, writing a work status to the local time
 * log, a manual sync, and a back press that unregisters SIP before the screen finishes.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 10, the project screen; job 18, the status panel it hosts; job 21. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreenTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
    }

    private static boolean tabsEnabled(RecordsActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        // A TabLayout's first child holds the tab views, so its child 1 is the second tab. Its
        // enabled state shows whether the pages past the info page are unlocked.
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).isEnabled();
    }

    @Test
    public void theInfoPageShowsTheProjectAndAcceptUnlocksTheContacts() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Energia");
        assertFalse(tabsEnabled(screen));
        WebView info = screen.findViewById(R.id.webView);
        // The info page is loaded as HTML data and must contain the project name as its heading.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("<h1>Energia</h1>"));

        // Accepting enables the tabs and moves the pager to page 1, the first page after the info
        // page.
        screen.findViewById(R.id.btnAccept).performClick();
        assertTrue(tabsEnabled(screen));
        assertEquals(1, ((CustomViewPager) screen.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void backUnregistersSip() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Telekom");
        // Registering SIP and setting the SIP flag gives the back press a registration to undo.
        SetPJSUA2 pjsua = SetPJSUA2.getInstance();
        pjsua.register("p12", "sp12", "pbx1.dialer.example");
        assertTrue(pjsua.checkRegister());
        Globals.getInstance().setSip(true);
        screen.onBackPressed();
        // The unregistration completes asynchronously, so the test polls for it.
        TestApp.waitFor(() -> !pjsua.checkRegister());
        assertFalse(pjsua.checkRegister());
        // Advancing the main looper by two seconds lets delayed work run, and the screen is
        // expected to be finishing only after that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theStatusPanelShowsTheUserWritesTheWorkStatusAndSyncs() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Energia");
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.tvFirstName)).getText().toString());
        // Energia's bases hold three records in the first state and one in the callback state.
        assertEquals("Nowe: 3", ((TextView) screen.findViewById(R.id.tvView1Name)).getText().toString());
        assertEquals("Oddzwonić: 1", ((TextView) screen.findViewById(R.id.tvView2Name)).getText().toString());

        NoDefaultSpinner workStatus = screen.findViewById(R.id.spUserStatus);
        // After choosing position 1, the main looper must be idled before the button label changes
        // and the matching time-log row exists.
        workStatus.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Przerwa", ((TextView) screen.findViewById(R.id.btnUserStatus)).getText().toString());
        assertFalse(OpenHelperManager.getHelper(screen, DatabaseHelper.class).getSFUserTimeRuntimeExceptionDao().queryForEq("action", "Przerwa").isEmpty());

        // Clearing earlier toasts keeps an old success toast from satisfying the wait that
        // follows.
        ShadowToast.reset();
        screen.findViewById(R.id.btnUserSync).performClick();
        TestApp.waitFor(() -> "Zsynchronizowano!".equals(ShadowToast.getTextOfLatestToast()));
        // The sync label must show a dd-MM-yyyy date followed by more text. The (?s) flag lets the
        // final .* run across line breaks.
        assertTrue(((TextView) screen.findViewById(R.id.tvSync)).getText().toString().matches("(?s)Ostatnia synchronizacja:\\s+\\d\\d-\\d\\d-\\d{4} .*"));

        // Each project counts the records of its own bases only.
        RecordsActivity other = TestApp.projectScreen("agent1", "pass1", "Telekom");
        assertEquals("Nowe: 1", ((TextView) other.findViewById(R.id.tvView1Name)).getText().toString());
        assertEquals("Oddzwonić: 0", ((TextView) other.findViewById(R.id.tvView2Name)).getText().toString());
    }

    @Test
    public void theStatusPanelWithoutAStoredUserStillShowsTheWorkStatuses() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Energia");
        // With the stored user id removed, a fresh RecordsActivity built from the same Intent must
        // still offer all three work statuses.
        screen.getSharedPreferences("pl.caldezo.android.callbee.user", 0).edit().remove("user_id").commit();
        RecordsActivity again = Robolectric.buildActivity(RecordsActivity.class, screen.getIntent()).setup().get();
        assertEquals(3, ((NoDefaultSpinner) again.findViewById(R.id.spUserStatus)).getAdapter().getCount());
    }

    @Test
    public void theTrampolineTheRecordPrototypeAndTheShop() throws Exception {
        TestApp.projectList("agent1", "pass1");
        // NotificationActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
        DetailActivity record = Robolectric.buildActivity(DetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("SFList", 1002)).setup().get();
        assertEquals("Ewa Zielińska", ((TextView) record.findViewById(R.id.etName)).getText().toString());
        BrowserActivity shop = Robolectric.setupActivity(BrowserActivity.class);
        // The shop's WebView is the first child of the content view, and the test checks the URL
        // it last loaded.
        WebView page = (WebView) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://app.example/shop/", shadowOf(page).getLastLoadedUrl());
    }
}
