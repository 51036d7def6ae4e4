// Stand-in for Instabug's network request, which no registry here serves: it collects the
// parameters a request will send.
package com.instabug.library.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public Request addParameter(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
