/*
 * Robolectric tests that open the screens reached from the drawer and check what they render from
 * the rows that a login and full sync stored. Before each test, setUp starts the test backend and
 * logs in through TestApp.projectList, so every screen reads the same synced database. A test that
 * edits rows does so through the DatabaseHelper DAOs before it sets up the screen that reads them.
 * The private text helper renders one adapter row and reads a single TextView from it.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the screens the drawer opens, over the rows the sync stored. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * The project list opened by the login. Tests use it as the Context that OpenHelperManager
     * needs to reach the database.
     */
    ListActivity list;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        list = TestApp.projectList("agent1", "pass1");
    }

    /**
     * Calls the adapter directly with no recycled view, so a row can be read even when it is not
     * laid out on screen. The cast assumes that id names a TextView inside that row.
     */
    private static String text(ListView rows, int position, int id) {
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyPayoutsProfileAndStatisticsShowTheUsersRows() {
        ListView history = Robolectric.setupActivity(HistoryActivity.class).findViewById(R.id.lvRecords);
        assertEquals(2, history.getAdapter().getCount());
        assertTrue(text(history, 0, R.id.tvProject).contains("Telekom"));

        ListView payouts = Robolectric.setupActivity(PaymentActivity.class).findViewById(R.id.lvRecords);
        assertEquals(1, payouts.getAdapter().getCount());
        assertTrue(text(payouts, 0, R.id.tvPayment).contains("80.00"));

        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals("Anna Nowak", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        ListView rows = profile.findViewById(R.id.profile_list);
        // Reads the last profile row, so this check depends on the order in which the profile list
        // builds its rows.
        assertEquals("Kraków", text(rows, rows.getAdapter().getCount() - 1, R.id.tvValue));

        ListView stats = Robolectric.setupActivity(StatsActivity.class).findViewById(R.id.lvRecords);
        ListAdapter counts = stats.getAdapter();
        // The statistics rows are searched instead of indexed. The loop ORs a match over every
        // row, so the check passes when any row pairs that name with a count of 2.
        boolean twoSales = false;
        for (int i = 0; i < counts.getCount(); i++) {
            twoSales |= text(stats, i, R.id.tvName).equals("Sprzedaż") && text(stats, i, R.id.tvValue).equals("2");
        }
        assertTrue(twoSales);
    }

    @Test
    public void rowsWithoutADateAnAmountOrABodyStillShow() {
        DatabaseHelper db = OpenHelperManager.getHelper(list, DatabaseHelper.class);
        RuntimeExceptionDao<SFUserPayment, Integer> payments = db.getSFUserPaymentRuntimeExceptionDao();
        // Every stored payment loses its date and gets an empty amount, so whichever payment lands
        // at history position 0 has both values missing.
        for (SFUserPayment payment : payments.queryForAll()) {
            payment.action_date = null;
            payment.payment_value = "";
            payments.update(payment);
        }
        ListView history = Robolectric.setupActivity(HistoryActivity.class).findViewById(R.id.lvRecords);
        // A missing date renders as a single space and an empty amount as 0 with the currency
        // suffix, so the row still shows.
        assertEquals(" ", text(history, 0, R.id.tvDate));
        assertEquals("0 PLN ", text(history, 0, R.id.tvPayment));

        // Creates a message with a null body for user 7, the id that the login stores, so the
        // message screen has a row without a body to render.
        db.getSFMessagesRuntimeDao().create(new SFMessages(null, "Informacja", false, db.getSFUserRuntimeExceptionDao().queryForId(7), new Date(1000)));
        ListView messages = Robolectric.setupActivity(MessageActivity.class).findViewById(R.id.lvRecords);
        assertEquals(" ", text(messages, 0, R.id.tvMessage));
    }

    @Test
    public void aTappedMessageIsMarkedRead() {
        RuntimeExceptionDao<SFMessages, Integer> messages = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFMessagesRuntimeDao();
        SFUser user = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFUserRuntimeExceptionDao().queryForId(7);
        // Two unread messages are created at 1000 and 2000 ms. The later one is expected at
        // position 0, so the list shows the newest first.
        messages.create(new SFMessages("Nowy projekt od poniedziałku", "Informacja", false, user, new Date(1000)));
        messages.create(new SFMessages("Szkolenie w piątek", "Szkolenie", false, user, new Date(2000)));

        MessageActivity screen = Robolectric.setupActivity(MessageActivity.class);
        ListView rows = screen.findViewById(R.id.lvRecords);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Szkolenie", text(rows, 0, R.id.tvTitle));
        // Clicking position 0 with a null view and id 0 reaches the list's item-click listener.
        // Only the tapped message becomes read, and the other keeps false rather than null.
        rows.performItemClick(null, 0, 0);

        assertTrue(messages.queryForEq("title", "Szkolenie").get(0).getReaded());
        assertEquals(Boolean.FALSE, messages.queryForEq("title", "Informacja").get(0).getReaded());
    }
}
