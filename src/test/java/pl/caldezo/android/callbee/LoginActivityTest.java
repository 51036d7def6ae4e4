/*
 * Checks that the launcher activity runs under CallBeeApplication and shows its username field,
 * password field and a visible login button. It also checks that getAppContext is non-null once
 * the activity is set up.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherOpensWithItsFields() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CallBeeApplication);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(CallBeeApplication.getAppContext());
        assertNotNull((EditText) activity.findViewById(R.id.etUsername));
        assertNotNull((EditText) activity.findViewById(R.id.etPassword));
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
    }
}
