// Stand-in for Firebase Performance's URL instrumentation, which no registry here serves: it hands
// the connection back as it is.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    /**
     * No request timings are recorded, unlike Firebase Performance's wrapped connection.
     */
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
