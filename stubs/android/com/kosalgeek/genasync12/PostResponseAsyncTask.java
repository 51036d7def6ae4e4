// Stand-in for GenAsync (com.kosalgeek.genasync12), which no registry here serves: POSTs the map
// form-encoded to the URL given to execute, and hands the body to processFinish, or the failure to
// the exceptions handler, on the main thread.
package com.kosalgeek.genasync12;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostResponseAsyncTask extends AsyncTask<String, Void, String> {
    private final HashMap<String, String> postData;
    private final AsyncResponse response;
    private EachExceptionsHandler exceptionsHandler;
    private Exception failure;

    /**
     * The context is ignored, so no loading dialog shows while the POST runs, whereas GenAsync's
     * task shows one by default.
     */
    public PostResponseAsyncTask(Context context, HashMap<String, String> postData, AsyncResponse response) {
        this.postData = postData;
        this.response = response;
    }

    public void setEachExceptionsHandler(EachExceptionsHandler exceptionsHandler) {
        this.exceptionsHandler = exceptionsHandler;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (failure == null) {
            response.processFinish(result);
        } else if (exceptionsHandler != null) {
            if (failure instanceof MalformedURLException) {
                exceptionsHandler.handleMalformedURLException((MalformedURLException) failure);
            } else if (failure instanceof ProtocolException) {
                exceptionsHandler.handleProtocolException((ProtocolException) failure);
            } else if (failure instanceof UnsupportedEncodingException) {
                exceptionsHandler.handleUnsupportedEncodingException((UnsupportedEncodingException) failure);
            } else if (failure instanceof IOException) {
                exceptionsHandler.handleIOException((IOException) failure);
            }
        }
    }
}
