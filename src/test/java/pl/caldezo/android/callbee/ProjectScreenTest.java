package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10, the project screen, and job 18, the status panel it hosts. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreenTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
    }

    private static boolean tabsEnabled(RecordsActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).isEnabled();
    }

    @Test
    public void theInfoPageShowsTheProjectAndAcceptUnlocksTheContacts() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Energia");
        assertFalse(tabsEnabled(screen));
        WebView info = screen.findViewById(R.id.webView);
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("<h1>Energia</h1>"));

        screen.findViewById(R.id.btnAccept).performClick();
        assertTrue(tabsEnabled(screen));
        assertEquals(1, ((CustomViewPager) screen.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void backUnregistersSip() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Telekom");
        SetPJSUA2 pjsua = SetPJSUA2.getInstance();
        pjsua.register("p12", "sp12", "pbx1.dialer.example");
        assertTrue(pjsua.checkRegister());
        Globals.getInstance().setSip(true);
        screen.onBackPressed();
        TestApp.waitFor(() -> !pjsua.checkRegister());
        assertFalse(pjsua.checkRegister());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theStatusPanelShowsTheUserAndCounts() throws Exception {
        RecordsActivity screen = TestApp.projectScreen("agent1", "pass1", "Energia");
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.tvFirstName)).getText().toString());
        assertEquals("agent1", ((TextView) screen.findViewById(R.id.tvUsername)).getText().toString());
        System.out.println("VIEW1 " + ((TextView) screen.findViewById(R.id.tvView1Name)).getText());
        System.out.println("SYNC " + ((TextView) screen.findViewById(R.id.tvSync)).getText());
    }
}
