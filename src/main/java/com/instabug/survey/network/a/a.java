/*
 * Packs the given response's values and the current Instabug user's name and email into one JSON
 * object and adds it to the request as "response".
 */
package com.instabug.survey.network.a;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.network.Request;
import com.instabug.survey.a.c;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    /**
     * Adds the survey response to the request parameters.
     *
     * @param request  initial Request
     * @param response survey response model.
     */
    public static void a(Request request, c response) throws JSONException {
        JSONObject responseObject = new JSONObject();
        // Android's JSONObject.put drops a key whose value is null, so a missing name or email is
        // simply omitted.
        responseObject.put("value", response.b().d())
                .put("responded_at", response.b().e())
                .put("name", InstabugCore.getUsername())
                .put("email", InstabugCore.getUserEmail());
        request.addParameter("response", responseObject);
    }
}
