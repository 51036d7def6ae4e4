/*
 * Shows one fixed web page in a full-screen WebView.
 */
package pl.caldezo.android.callbee;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The shop page, opened by the contact screen's shop button.
 */
public class BrowserActivity extends AppCompatActivity {

    static final String URL = "https://app.example/shop/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a plain WebViewClient, links open inside this WebView rather than in an outside
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is off by default in a WebView, so it is turned on here to let the page's
        // scripts run.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(URL);
    }
}
