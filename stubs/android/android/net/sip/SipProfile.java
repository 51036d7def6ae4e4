// Stand-in for android.net.sip.SipProfile, which Android 15's framework jar no longer holds: only
// the members SetPJSUA2 calls.
package android.net.sip;

import java.text.ParseException;

/**
 * Keeps only a user name and a domain; Android's SipProfile also holds port, protocol and
 * password, and is Parcelable.
 */
public class SipProfile {
    private final String userName;
    private final String domain;

    private SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public static class Builder {
        private final String userName;
        private final String serverDomain;

        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || userName.isEmpty() || serverDomain == null || serverDomain.isEmpty()
                    || userName.matches(".*[\\s@:].*") || serverDomain.matches(".*[\\s@].*")) {
                throw new ParseException("invalid SIP address: " + userName + "@" + serverDomain, 0);
            }
            this.userName = userName;
            this.serverDomain = serverDomain;
        }

        public SipProfile build() {
            return new SipProfile(userName, serverDomain);
        }
    }
}
