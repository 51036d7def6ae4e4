/*
 * Robolectric tests of the payout button on the project list and of the push token that the list
 * reports, each run against the backend that setUp starts. A payout is checked in three places:
 * the balance string in Globals, the pending payout row in the local database, and the user record
 * that TestApp.backendUser reads from the backend. The request and the token report finish
 * asynchronously, so the tests poll with TestApp.waitFor before asserting the final values.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: a payout request, and the push token the project list sends. */
@RunWith(RobolectricTestRunner.class)
public class PayoutTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
    }

    @Test
    public void aPayoutIsStoredZeroesTheBalanceAndReachesTheBackend() throws Exception {
        ListActivity list = TestApp.projectList("agent1", "pass1");
        // agent1 holds a balance of 125.50. The click stores exactly one pending payout of that
        // amount and sets the balance string to 0.
        list.findViewById(R.id.cash2).performClick();
        assertEquals("0", Globals.getInstance().getPaymentValue());
        List<SFUserPayout> payouts = OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFUserPayoutRuntimeDao().queryForEq("status", "w realizacji");
        assertEquals(1, payouts.size());
        assertEquals("125.50", payouts.get(0).payment_value);
        // The confirming toast appears only after the request completes, so it is polled for. The
        // assertion that follows repeats the check so that a mismatch reports the actual text.
        TestApp.waitFor(() -> "Kwota przekazana do realizacji".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Kwota przekazana do realizacji", ShadowToast.getTextOfLatestToast());

        JSONObject user = TestApp.backendUser("agent1", "pass1");
        assertEquals("0", user.getString("payment_value"));
        JSONArray held = user.getJSONArray("sf_user_payout");
        boolean found = false;
        // The backend's payout array may hold other entries, so any entry that matches both the
        // pending status and 125.50 counts.
        for (int i = 0; i < held.length(); i++) {
            found |= "w realizacji".equals(held.getJSONObject(i).getString("status")) && "125.50".equals(held.getJSONObject(i).getString("payment_value"));
        }
        assertTrue(found);
    }

    @Test
    public void nothingToPayOnlyTellsSo() throws Exception {
        // agent2 has nothing to pay out, so the click only shows a toast and stores no pending
        // payout.
        ListActivity list = TestApp.projectList("agent2", "pass2");
        list.findViewById(R.id.cash2).performClick();
        assertEquals("Nie ma nic do wypłaty :(", ShadowToast.getTextOfLatestToast());
        assertTrue(OpenHelperManager.getHelper(list, DatabaseHelper.class).getSFUserPayoutRuntimeDao().queryForEq("status", "w realizacji").isEmpty());
    }

    @Test
    public void theProjectListSendsThePushToken() throws Exception {
        // The token is read before the list opens, so it is the value the list is expected to
        // send.
        String token = FirebaseInstanceId.getInstance().getToken();
        TestApp.projectList("agent2", "pass2");
        // An exception while reading the backend user counts as not matched yet, so polling
        // continues instead of ending the test.
        TestApp.waitFor(() -> {
            try {
                return token.equals(TestApp.backendUser("agent2", "pass2").optString("token"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(token, TestApp.backendUser("agent2", "pass2").getString("token"));
        // The manifest must route the Firebase instance-id event in this package to
        // FirebaseIDService. Only the first resolved service is checked.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage("pl.caldezo.android.callbee"), 0);
        assertNotNull(services);
        assertEquals(FirebaseIDService.class.getName(), services.get(0).serviceInfo.name);
    }
}
