/*
 * A pjsua2 Call on a MyAccount that handles the call's audio. onCallState plays a busy tone when
 * the call disconnects. onCallMediaState turns the speaker off and, for each active audio stream,
 * records the "call" status in the database and in Globals. It then raises the levels and connects
 * the call to the speaker and the microphone to the call. mute cuts or restores only the
 * microphone-to-call link. Errors go to ACRA.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import org.acra.ACRA;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

class MyCall extends Call {

    SetUserTime ut = SetUserTime.getInstance();
    /**
     * Holds the last active audio stream that onCallMediaState connected. mute uses its own local
     * copy instead.
     */
    AudioMedia audioMedia;
    Globals g =Globals.getInstance();

    public MyCall(MyAccount acc, int call_id) {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {

        CallInfo ci = null;

        try {
            ci = getInfo();

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Volume 100 is the top of the 0 to 100 range, on the voice-call stream. The busy
                // tone lasts 3000 ms.
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                tone.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
    }


    public void mute(boolean muted) {
        CallInfo ci = null;

        try {
            ci = getInfo();
        } catch (Exception e) {
            // If the call info cannot be read, mute does nothing.
            return;
        }

        for (int i = 0; i < ci.getMedia().size(); ++i) {
            Media m = getMedia(i);
            CallMediaInfo cmi = ci.getMedia().get(i);
            // Only audio media that exist and are active are touched. Other streams are skipped.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)  {

                AudioMedia audioMedia;

                audioMedia = AudioMedia.typecastFromMedia(m);

                try {
                    AudDevManager mgr = Endpoint.instance().audDevManager();

                    // Stop or resume sending microphone audio to the call
                    if (muted) {
                        // Only the microphone-to-call link is removed, so the remote side is still
                        // heard.
                        mgr.getCaptureDevMedia().stopTransmit(audioMedia);
                    } else {
                        mgr.getCaptureDevMedia().startTransmit(audioMedia);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {


        try {

            CallInfo ci = getInfo();
            AudioManager audioManager = (AudioManager) CallBeeApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            // The speaker is turned off so the call uses the earpiece.
            audioManager.setSpeakerphoneOn(false);

            for (int i = 0; i < ci.getMedia().size(); ++i) {
                Media m = getMedia(i);
                CallMediaInfo cmi = ci.getMedia().get(i);
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)  {

                    //Update user status in database
                    ut.setStatus("call",g.getFileName(),g.getGlobalListId(),g.getGlobalProjectCurrentViewName(),"0",g.getFileNameLong());
                    // This runs on every media-state event with active audio, so the status is
                    // written again each time.
                    g.setGlobalUserStatus("call");

                    audioMedia = AudioMedia.typecastFromMedia(m);

                    try {
                        AudDevManager mgr = Endpoint.instance().audDevManager();

                        try {
                            // Both directions are multiplied by 1.5. If this fails, the error is
                            // reported and the audio is still connected.
                            audioMedia.adjustRxLevel(1.5f);
                            audioMedia.adjustTxLevel(1.5f);
                        } catch (Exception e) {
                            ACRA.getErrorReporter().handleException(e);
                        }

                        // Two links make two-way audio: call to speaker and microphone to call.
                        audioMedia.startTransmit(mgr.getPlaybackDevMedia());
                        mgr.getCaptureDevMedia().startTransmit(audioMedia);
                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                } else {
                    // Statuses other than active audio are left alone.
                    if (m != null){
                        switch (cmi.getStatus()) {
                            case PJSUA_CALL_MEDIA_NONE:
                                break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
    }
}
