/*
 * Singleton that drives one PJSUA2 SIP endpoint and account. register builds the endpoint, a UDP
 * transport on port 5060 and a digest-authenticated account on a worker thread and blocks until
 * that thread ends. call dials a generated SIP URI through that account. endCall logs a "dispo"
 * status and deletes the call. unregister tears down the account and then the endpoint in the
 * background, and a later register waits for that teardown. The fields ep, acc and call carry
 * state between these methods, so call needs a prior register, and endCall and mute need a prior
 * call.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.media.AudioManager;
import android.net.sip.SipProfile;

import java.text.ParseException;

import net.pelrelin.app.Utils;

import org.acra.ACRA;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class SetPJSUA2 {

    Globals g = Globals.getInstance();
    SetUserTime ut = SetUserTime.getInstance();
    private static SetPJSUA2 instance;
    /**
     * Requires the application context to exist when getInstance first runs.
     */
    AudioManager mAudioManager = (AudioManager) CallBeeApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    Endpoint ep;
    AccountConfig acfg;
    AccountInfo ai;
    EpConfig epConfig;
    TransportConfig sipTpConfig;
    MyAccount acc;
    MyCall call;
    Thread registerThread;
    Thread unregisterThread;
    AuthCredInfo cred;
    SipProfile destination = null;

    static {
        // Runs once when the class is first initialised, so the native library is loaded before
        // any Endpoint is built.
        System.loadLibrary("pjsua2");
    }

    private SetPJSUA2() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SetPJSUA2 getInstance() {
        if (instance == null) {
            instance = new SetPJSUA2();
        }
        return instance;
    }

    /**
     * Errors inside the worker thread go to ACRA and are swallowed, so register returns normally
     * even when acc was never created, and checkRegister then reports false.
     */
    public void register(final String username, final String password, final String server) {
        registerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A teardown still running from unregister() ends before the new setup starts.
                    if (unregisterThread != null) {
                        unregisterThread.join();
                    }
                    // PJSUA2 needs libCreate, then libInit, then the transport, then libStart
                    // before an account can be created on it.
                    ep = new Endpoint();
                    ep.libCreate();
                    epConfig = new EpConfig();
                    ep.libInit(epConfig);
                    sipTpConfig = new TransportConfig();
                    sipTpConfig.setPort(5060);
                    ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
                    ep.libStart();
                    acfg = new AccountConfig();
                    acfg.setIdUri("sip:" + username + "@" + server);
                    acfg.getRegConfig().setRegistrarUri("sip:" + server);
                    // The realm "*" matches any realm in a digest challenge, and data type 0 marks
                    // the last argument as a plain-text password.
                    cred = new AuthCredInfo("digest", "*", username, 0, password);
                    acfg.getSipConfig().getAuthCreds().add(cred);
                    acc = new MyAccount();
                    acc.create(acfg);
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        });
        registerThread.start();
        try {
            // Joining makes register synchronous for its caller, which blocks until setup ends or
            // fails.
            registerThread.join();
        } catch (InterruptedException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
    }

    public void call(final String username, final String server) {

        String randomNumber = Utils.makeRandNumber();
        Utils.makeFileName(username);
        // The call id is the user part that gets dialed: username "101" with random "42" gives
        // "10100042".
        g.setCallId(username + "000" + randomNumber);

        try {
            // SipProfile.Builder throws ParseException on a malformed user or server, and that is
            // handled by the outer catch.
            destination = new SipProfile.Builder(username + "000" + randomNumber, server).build();
            // Uses the account built by register; if registration failed, acc is null here.
            call = new MyCall(acc, 0);
            CallOpParam prm = new CallOpParam(true);
            try {
                call.makeCall(destination.getUriString(), prm);

            } catch (Exception e) {
                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();
            }
        } catch (ParseException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
    }

    public void endCall() {
        // Arguments map to action "dispo", no record name, the current list id as the record id,
        // the current project view name as the status, payment "0" and no file name.
        ut.setStatus("dispo", null, g.getGlobalListId(), g.getGlobalProjectCurrentViewName(), "0", null);
        g.setGlobalUserStatus("dispo");
        call.delete();
    }


    public boolean checkRegister() {
        if (acc != null) {
            // isReg comes from MyAccount, and a null acc means registration was never done or was
            // torn down.
            return acc.isReg;
        }
        return false;
    }

    public void unregister() {
        // Returns at once; the account is deleted before the endpoint is destroyed, and each is
        // nulled so that checkRegister reports false and register rebuilds both.
        unregisterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (acc != null) {
                    try {
                        acc.setRegistration(false);
                        acc.delete();
                        acc = null;
                    } catch (Exception e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }

                } //end if
                if (ep != null) {
                    try {
                        ep.libDestroy();
                        ep.delete();
                        ep = null;
                    } catch (Exception e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        unregisterThread.start();
    }

    public void loud(boolean loudOn) {
        // Switches the device speakerphone, whether or not a call is active.
        mAudioManager.setSpeakerphoneOn(loudOn);
    }

    public void mute (boolean muteOn){
        call.mute(muteOn);
    }

}
