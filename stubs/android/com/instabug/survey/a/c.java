// Stand-in for Instabug's survey response model, which no registry here serves: b() is the
// answer that com.instabug.survey.network.a.a reads.
package com.instabug.survey.a;

public class c {
    private final b answer;

    public c(b answer) {
        this.answer = answer;
    }

    public b b() {
        return answer;
    }
}
