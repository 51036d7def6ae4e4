/*
 * Checks SIP calls from the contact screen. setUp logs in, opens a project, requires SIP to be on
 * and the PJSUA2 account to be registered, then builds the contact screen from the intent the
 * new-call button starts. The tests press buttons and read the PJSUA2 endpoint, the audio manager,
 * Globals and the SFUserTime rows to see what each press changed.
 */
package pl.caldezo.android.callbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 16: SIP calls through the project's account. */
@RunWith(RobolectricTestRunner.class)
public class SipTest {

    DetailsActivity details;
    RuntimeExceptionDao<SFUserTime, Integer> times;
    /**
     * The singleton the app itself uses, so the call and registration state read through it are
     * the app's own.
     */
    SetPJSUA2 pjsua = SetPJSUA2.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        layout.View1Fragment contacts = TestApp.contacts("agent1", "pass1", "Telekom");
        // Asserted here so that a missing SIP setting or registration fails in setUp, not later as
        // a call that does not connect.
        assertTrue(Globals.getInstance().getSip());
        assertTrue(pjsua.checkRegister());
        contacts.getView().findViewById(R.id.btnCallNew).performClick();
        details = TestApp.contactScreen(shadowOf(contacts.getActivity()).getNextStartedActivity());
        times = OpenHelperManager.getHelper(details, DatabaseHelper.class).getSFUserTimeRuntimeExceptionDao();
    }

    @Test
    public void aCallConnectsMutesUsesTheSpeakerAndHangsUp() throws Exception {
        details.findViewById(R.id.btnCall).performClick();
        assertTrue(Globals.getInstance().getCallId().startsWith("501000021000"));
        assertEquals(1, times.queryForEq("action", "call").size());
        // The capture device feeding the call's audio media means the microphone is connected; the
        // mute press below must break exactly that link.
        assertTrue(Endpoint.instance().audDevManager().getCaptureDevMedia().isTransmittingTo(pjsua.call.audioMedia));

        details.findViewById(R.id.btnMute).performClick();
        assertFalse(Endpoint.instance().audDevManager().getCaptureDevMedia().isTransmittingTo(pjsua.call.audioMedia));
        details.findViewById(R.id.btnLoud).performClick();
        assertTrue(((AudioManager) details.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // The same button ends the call: the state returns to IDLE and a dispo row joins the call
        // row.
        details.findViewById(R.id.btnCall).performClick();
        assertEquals("IDLE", Globals.getInstance().getCallState());
        assertEquals(1, times.queryForEq("action", "dispo").size());
    }

    @Test
    public void withoutRegistrationTheCallIsRefused() throws Exception {
        pjsua.unregister();
        // Unregistering completes in the background, so the test waits until checkRegister reports
        // false before pressing call.
        TestApp.waitFor(() -> !pjsua.checkRegister());
        details.findViewById(R.id.btnCall).performClick();
        assertEquals("Błąd SIP! Spróbuj ponownie.", ShadowToast.getTextOfLatestToast());
        // startBackend reset the called flag to false, so false here means the refused press never
        // marked a call.
        assertFalse(Globals.getInstance().getCalled());
    }
}
