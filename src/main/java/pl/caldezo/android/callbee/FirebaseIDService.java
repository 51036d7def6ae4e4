/*
 * Receives Firebase instance-ID token refresh callbacks, and in onTokenRefresh reads the current
 * registration token from FirebaseInstanceId into a local variable.
 */
package pl.caldezo.android.callbee;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    Globals globals = Globals.getInstance();

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String token = FirebaseInstanceId.getInstance().getToken();
    }

    private void sendRegistrationToServer(String token) {
    }
}
