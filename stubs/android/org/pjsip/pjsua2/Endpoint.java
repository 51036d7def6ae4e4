// Stand-in for the PJSUA2 SIP stack (org.pjsip.pjsua2), which no registry serves: only the members
// SetPJSUA2, MyAccount and MyCall call. There is no PBX behind it; see Account and Call.
package org.pjsip.pjsua2;

public class Endpoint {
    private static Endpoint instance;
    private final AudDevManager audDevManager = new AudDevManager();
    private boolean created, started;

    public static Endpoint instance() throws Exception {
        if (instance == null) {
            throw new Exception("library not created");
        }
        return instance;
    }

    public void libCreate() throws Exception {
        if (instance != null && instance != this) {
            throw new Exception("library already created");
        }
        instance = this;
        created = true;
    }

    public void libInit(EpConfig config) throws Exception {
        if (!created) {
            throw new Exception("library not created");
        }
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        if (!created) {
            throw new Exception("library not created");
        }
        // No socket is opened, so a busy port never fails here as it does in PJSUA2, and the id is
        // always 0.
        return 0;
    }

    public void libStart() throws Exception {
        if (!created) {
            throw new Exception("library not created");
        }
        started = true;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void libDestroy() throws Exception {
        started = created = false;
        if (instance == this) {
            instance = null;
        }
    }

    public void delete() {
    }
}
