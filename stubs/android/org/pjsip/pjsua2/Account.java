// Stand-in for the PJSUA2 SIP stack (org.pjsip.pjsua2), which no registry serves: only the members
// SetPJSUA2, MyAccount and MyCall call. There is no PBX behind it; see Account and Call.
package org.pjsip.pjsua2;

/**
 * An account registers as soon as it is created, when its config has an id URI, a registrar URI
 * and at least one credential; onRegState then reports the outcome.
 */
public class Account {
    private AccountConfig config;
    private boolean registered;

    public void create(AccountConfig config) throws Exception {
        this.config = config;
        setRegistration(true);
    }

    public void setRegistration(boolean renew) throws Exception {
        if (config == null) {
            throw new Exception("account not created");
        }
        registered = renew && !config.getIdUri().isEmpty()
                && !config.getRegConfig().getRegistrarUri().isEmpty()
                && !config.getSipConfig().getAuthCreds().isEmpty();
        // This is called synchronously inside create or setRegistration, whereas PJSUA2 calls it
        // later from its own thread, once the registrar answers.
        onRegState(new OnRegStateParam());
    }

    public AccountInfo getInfo() throws Exception {
        if (config == null) {
            throw new Exception("account not created");
        }
        return new AccountInfo(registered);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void delete() {
        registered = false;
        config = null;
    }
}
