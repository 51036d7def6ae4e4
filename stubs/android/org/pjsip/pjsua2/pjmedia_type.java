// Stand-in for the PJSUA2 SIP stack (org.pjsip.pjsua2), which no registry serves: only the members
// SetPJSUA2, MyAccount and MyCall call. There is no PBX behind it; see Account and Call.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    /**
     * PJSUA2 also has PJMEDIA_TYPE_APPLICATION and PJMEDIA_TYPE_UNKNOWN.
     */
    PJMEDIA_TYPE_NONE, PJMEDIA_TYPE_AUDIO, PJMEDIA_TYPE_VIDEO
}
