// Stand-in for Instabug's survey answer, which no registry here serves: d() is the value given,
// e() when it was given (seconds since the epoch).
package com.instabug.survey.a;

public class b {
    private final String value;
    private final long respondedAt;

    public b(String value, long respondedAt) {
        this.value = value;
        this.respondedAt = respondedAt;
    }

    public String d() {
        return value;
    }

    public long e() {
        return respondedAt;
    }
}
