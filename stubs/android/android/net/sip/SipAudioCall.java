// Stand-in for android.net.sip.SipAudioCall, which Android 15's framework jar no longer holds:
// ViewDetail1Fragment only declares a field of its Listener type.
package android.net.sip;

public class SipAudioCall {
    /**
     * Has no callback methods, unlike Android's Listener, which declares onCallEnded and others.
     */
    public static class Listener {
    }
}
