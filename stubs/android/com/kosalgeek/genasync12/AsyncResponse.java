// Stand-in for GenAsync (com.kosalgeek.genasync12), which no registry here serves: receives the
// body of a POST.
package com.kosalgeek.genasync12;

public interface AsyncResponse {
    void processFinish(String result);
}
