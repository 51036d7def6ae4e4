/*
 * A pjsua2 Account that tracks whether its SIP registration is active. On each registration change
 * it reads the account info into isReg and reports failures to ACRA.
 */
package pl.caldezo.android.callbee;

import org.acra.ACRA;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.OnRegStateParam;

class MyAccount extends Account {


    Globals g = Globals.getInstance();
    /**
     * Starts false and keeps the last value read. It is left unchanged when getInfo throws.
     */
    Boolean isReg = false;

    @Override
    public void onRegState(OnRegStateParam prm) {
        AccountInfo ai = null;
        try {
            ai = getInfo();
            isReg = ai.getRegIsActive();
        } catch (Exception e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
    }
}
