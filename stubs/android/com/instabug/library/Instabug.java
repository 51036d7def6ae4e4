// Stand-in for the Instabug bug-reporting service, which no registry here serves: invoke() would
// open its report screen; here it counts the reports asked for.
package com.instabug.library;

public class Instabug {
    private static int invocations;

    public static void invoke() {
        invocations++;
    }

    public static int getInvocations() {
        return invocations;
    }
}
