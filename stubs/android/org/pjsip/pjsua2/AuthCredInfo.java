// Stand-in for the PJSUA2 SIP stack (org.pjsip.pjsua2), which no registry serves: only the members
// SetPJSUA2, MyAccount and MyCall call. There is no PBX behind it; see Account and Call.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String scheme, realm, username, data;
    final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
