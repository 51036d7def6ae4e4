// Stand-in for the PJSUA2 SIP stack (org.pjsip.pjsua2), which no registry serves: only the members
// SetPJSUA2, MyAccount and MyCall call. There is no PBX behind it; see Account and Call.
package org.pjsip.pjsua2;

/**
 * A call through a registered account is answered at once: it reaches CONFIRMED with one active
 * audio stream, reported through onCallState and onCallMediaState. delete() hangs up.
 */
public class Call {
    private final Account account;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private AudioMedia audio;

    public Call(Account account, int callId) {
        this.account = account;
    }

    public void makeCall(String destinationUri, CallOpParam prm) throws Exception {
        if (account == null || !account.getInfo().getRegIsActive()) {
            throw new Exception("account not registered");
        }
        if (!destinationUri.startsWith("sip:")) {
            throw new Exception("invalid URI " + destinationUri);
        }
        // Both states are reported synchronously inside makeCall, and EARLY and CONNECTING are
        // skipped, whereas PJSUA2 returns at once and reports each state later from its own
        // thread.
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        audio = new AudioMedia();
        onCallMediaState(new OnCallMediaStateParam());
    }

    public CallInfo getInfo() throws Exception {
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (audio != null) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
        return new CallInfo(state, media);
    }

    public Media getMedia(long index) {
        return index == 0 ? audio : null;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void delete() {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            audio = null;
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    private void setState(pjsip_inv_state state) {
        this.state = state;
        onCallState(new OnCallStateParam());
    }
}
