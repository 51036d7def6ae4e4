/*
 * Runs the settings screen on translation rows written straight into a fresh database, then checks
 * that the language it stores wins over the locale held in Globals at the next log-in; a second
 * test shows that an empty table gives no buttons. The third test calls the survey request builder
 * directly and reads back the JSON object it puts under the response parameter.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.network.Request;
import com.instabug.survey.a.b;
import com.instabug.survey.a.c;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 20, the language choice, and job 23, a survey response added to a request. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Drops the helper that OpenHelperManager keeps in a static field, so getHelper in each
        // test builds one for this test's application instead of reusing the last test's database.
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void aChosenLocaleIsStoredAndTheNextLogInUsesIt() throws Exception {
        RuntimeExceptionDao<SFAppTranslation, Integer> translations = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getSfAppTranslationRuntimeDao();
        // Three rows in two languages; the screen is expected to offer one button per distinct
        // language, so two, with en first.
        translations.create(new SFAppTranslation(1, "Ustawienia", "title", "pl", "Ustawienia"));
        translations.create(new SFAppTranslation(2, "Ustawienia", "title", "en", "Settings"));
        translations.create(new SFAppTranslation(3, "Język", "label", "en", "Language"));

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        LinearLayout buttons = settings.findViewById(R.id.buttonLayout);
        assertEquals(2, buttons.getChildCount());
        Button english = (Button) buttons.getChildAt(0);
        assertEquals("en", english.getText().toString());
        // The click must finish the screen, which the next assertion checks.
        english.performClick();
        assertTrue(settings.isFinishing());

        // Set to pl before logging in, so reading en afterwards proves that the log-in loaded the
        // stored choice rather than keeping the current value.
        Globals.getInstance().setLocale("pl");
        TestApp.logIn("agent1", "");
        assertEquals("en", Globals.getInstance().getLocale());
        assertEquals("Settings", Globals.getInstance().getTranslation("Ustawienia", "en"));
    }

    @Test
    public void withNoStoredTranslationsThereIsNoLanguageToChoose() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(0, ((LinearLayout) settings.findViewById(R.id.buttonLayout)).getChildCount());
    }

    @Test
    public void aSurveyResponseIsAddedToTheRequest() throws Exception {
        // Identified first, because the name and email in the response object are expected to
        // match what identifyUser was given, while value and responded_at echo the arguments
        // passed in unchanged.
        InstabugCore.identifyUser("agent1", "anna@mail.example");
        Request request = new Request();
        com.instabug.survey.network.a.a.a(request, new c(new b("5", 1765800000L)));
        JSONObject response = (JSONObject) request.getParameters().get("response");
        assertEquals("5", response.getString("value"));
        assertEquals(1765800000L, response.getLong("responded_at"));
        assertEquals("agent1", response.getString("name"));
        assertEquals("anna@mail.example", response.getString("email"));
    }
}
