// Stand-in for Instabug's core, which no registry here serves: the identified user, null until
// one is identified.
package com.instabug.library.core;

public class InstabugCore {
    private static String username, userEmail;

    public static void identifyUser(String username, String userEmail) {
        InstabugCore.username = username;
        InstabugCore.userEmail = userEmail;
    }

    public static String getUsername() {
        return username;
    }

    public static String getUserEmail() {
        return userEmail;
    }
}
