/*
 * Robolectric tests of the project list after logging in as agent1: what each project row shows,
 * which rows open the project screen, and what each drawer entry starts. The position helper finds
 * rows by project name, so the tests do not depend on adapter order. The drawer helper clicks an
 * entry and returns the activity Intent it started from Robolectric's record, which each read
 * consumes.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.instabug.library.Instabug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the project list and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {

    ListActivity list;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        list = TestApp.projectList("agent1", "pass1");
    }

    /**
     * Returns the adapter position of the named project. If the project is not listed, it throws
     * an AssertionError carrying the name.
     */
    private int position(String project) {
        ListView projects = list.findViewById(R.id.lvRecords);
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            if (((SFProject) projects.getAdapter().getItem(i)).getName().equals(project)) {
                return i;
            }
        }
        throw new AssertionError(project);
    }

    private static int drawable(View row, int id) {
        // Reads the drawable resource id that the row's ImageView was created from, through
        // Robolectric's shadow of the drawable.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowLevelAndProfitAndOpenOnlyInsideTheirHours() {
        ListView projects = list.findViewById(R.id.lvRecords);
        View energy = projects.getAdapter().getView(position("Energia"), null, projects);
        assertEquals("Projekt Energia", ((TextView) energy.findViewById(R.id.tvDescr)).getText().toString());
        assertEquals(R.drawable.ic_chat_black_24dp, drawable(energy, R.id.im2));
        assertEquals(R.drawable.ic_chat_bubble_outline_black_24dp, drawable(energy, R.id.im3));
        assertEquals(R.drawable.ic_star_black_24dp, drawable(energy, R.id.im6));

        // Energia opens RecordsActivity and stores its project id 10 in Globals. Ubezpieczenia is
        // outside its hours, so nothing starts and an AlertDialog is shown instead.
        projects.performItemClick(null, position("Energia"), 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(10, Globals.getInstance().getGlobalProjectId());

        projects.performItemClick(null, position("Ubezpieczenia"), 0);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private Intent drawer(int entry) {
        ListView drawer = list.findViewById(R.id.navList);
        // Drawer entries sit one place further down the list, so entry n is clicked at position n
        // + 1. For example, entry 5 clicks position 6.
        drawer.performItemClick(null, entry + 1, 0);
        // getNextStartedActivity removes what it returns, so each call reports only what this
        // click started, or null if the click started nothing.
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void drawerEntriesDoWhatTheirLabelsSay() {
        assertEquals(ProfileActivity.class.getName(), drawer(0).getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), drawer(1).getComponent().getClassName());
        assertEquals(PaymentActivity.class.getName(), drawer(2).getComponent().getClassName());
        assertEquals(StatsActivity.class.getName(), drawer(3).getComponent().getClassName());
        assertEquals(MessageActivity.class.getName(), drawer(4).getComponent().getClassName());
        // Entry 5 opens a chooser wrapping an ACTION_SEND intent, and entry 6 opens the app's
        // store page.
        Intent share = drawer(5);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals("market://details?id=pl.caldezo.android.callbee", drawer(6).getDataString());
        // Entries 7 and 8 start no activity. Entry 7 raises Instabug's invocation count by one,
        // and entry 8 only shows a toast.
        int reports = Instabug.getInvocations();
        assertNull(drawer(7));
        assertEquals(reports + 1, Instabug.getInvocations());
        assertNull(drawer(8));
        assertEquals("W przygotowaniu", ShadowToast.getTextOfLatestToast());
        // The last entry finishes the list activity instead of starting another one.
        drawer(9);
        assertTrue(list.isFinishing());
    }
}
