/*
 * Shows the current project's stored form HTML in a JavaScript-enabled WebView, found in the local
 * ORMLite database by the project id held in the Globals singleton. Tapping save runs the page's
 * saveForm() script. The page answers through JavaScriptInterface.sendData, which writes the
 * result and a saved flag into Globals. A CountDownTimer started by the same tap polls that flag
 * and, once it is set, unlocks touch and switches DetailsActivity to page 1. Globals is the only
 * channel between the script callback and the timer.
 */
package layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;

import org.acra.ACRA;

import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.DetailsActivity;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.R;
import pl.caldezo.android.callbee.SFProject;
import pl.caldezo.android.callbee.SFUser;
import pl.caldezo.android.callbee.SetUserTime;

public class FormFragment extends Fragment implements View.OnClickListener {
    WebView webView;
    Globals globals = Globals.getInstance();
    DatabaseHelper dbHelper;
    View rootView;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    SFUser user;
    SetUserTime setUserTime = SetUserTime.getInstance();
    Thread workerThread;
    String url = "https://app.example/shop/";

    AVLoadingIndicatorView avi;
    JavaScriptInterface JSInterface;

    Button saveForm;

    /**
     * Created in onCreateView, started by the save button, and cancelled in onDestroyView or once
     * a save is seen.
     */
    CountDownTimer waitTimer;

    public static FormFragment newInstance() {
        FormFragment fragment = new FormFragment();

        return fragment;
    }

    public FormFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Opens a connection wrapped by Firebase Performance instrumentation, with the given connect
     * timeout in milliseconds. Returns true only if connect() succeeds; any failure is reported to
     * ACRA with the username and yields false.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try {
            URL myUrl = new URL(url);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(myUrl.openConnection());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (UnknownHostException e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_form, container, false);

        dbHelper = OpenHelperManager.getHelper(rootView.getContext(), DatabaseHelper.class);
        SharedPreferences sp = getActivity().getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
        // The launching intent's "indicator" extra picks the loading animation, which stays
        // visible until the page finishes loading.
        String indicator = getActivity().getIntent().getStringExtra("indicator");
        avi = (AVLoadingIndicatorView) rootView.findViewById(R.id.avi);
        avi.setIndicator(indicator);
        avi.show();

        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        // Reads the stored user id, falling back to 0 when none was saved; queryForId gives null
        // if no row has that id.
        user = sfUsers.queryForId(sp.getInt("user_id", 0));

        saveForm = (Button) rootView.findViewById(R.id.btnSaveForm);
        saveForm.setOnClickListener(this);

        // Runs for at most 60000 ms, ticking every 300 ms, so the flag is checked up to 200 times.
        // onFinish does nothing, so without a save the fragment stays put.
        waitTimer = new CountDownTimer(60000, 300) {
            @Override
            public void onTick(long l) {
                // Both conditions are needed: sendData clears forceForm before it sets formSaved,
                // so a successful save passes this check on the next tick.
                if (globals.getFormSaved() && !globals.getForceForm()) {
                    ((DetailsActivity) getActivity()).getEnableTouch();
                    ((DetailsActivity) getActivity()).setChangePage(1, true);
                    // Clearing the flag before cancel() keeps a later timer run from acting on
                    // this same save.
                    globals.setFormSaved(false);
                    cancel();
                }
            }

            @Override
            public void onFinish() {
            }
        };

        try {
            QueryBuilder<SFProject, Integer> builder = sfProjects.queryBuilder();
            builder.where().eq("id", globals.getGlobalProjectId());
            List<SFProject> projects = builder.query();

            webView = (WebView) rootView.findViewById(R.id.webView);
            // 50 * 1024 * 1024 = 52,428,800 bytes.
            webView.getSettings().setAppCacheMaxSize(50 * 1024 * 1024); // 50MB
            webView.getSettings().setAppCachePath(rootView.getContext().getApplicationContext().getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            // Alpha 0 makes the WebView transparent so the layout behind it shows through.
            webView.setBackgroundColor(0x00000000);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    avi.hide();

                }
            });

            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            JSInterface = new JavaScriptInterface(rootView.getContext());
            // Page scripts reach sendData as Android.sendData(...).
            webView.addJavascriptInterface(JSInterface, "Android");

            for (SFProject project : projects) {
                // Each load replaces the previous page, so if several rows match, the last one
                // remains; the asset base URL resolves relative links to bundled files.
                webView.loadDataWithBaseURL("file:///android_asset/", project.getForm(), "text/html", "utf-8", null);
            }

        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the polling so no tick reaches the activity after the view is gone.
        waitTimer.cancel();
        super.onDestroyView();
    }

    public final void backTab() {
        ((DetailsActivity) getActivity()).getEnableTouch();
        ((DetailsActivity) getActivity()).setChangePage(1, true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveForm) {
            // The javascript: URL runs the page's saveForm(); its result arrives later through
            // sendData, which the timer started next waits on.
            webView.loadUrl("javascript:saveForm()");
            waitTimer.start();
        }
    }

    public class JavaScriptInterface {
        private Context context;

        public JavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void sendData(String data) {
            // The stored form data is first reset to a single space, then overwritten with
            // whatever string the page sent.
            globals.setFormData(" ");

            // The string "false" means the page rejected the form: the user is asked to fill it
            // in, but the saved flag stays unset so the timer keeps polling.
            if (data.equals("false")) {
                Toast.makeText(rootView.getContext(), "Uzupełnij formularz", Toast.LENGTH_LONG).show();
                globals.setFormData(data);
            } else {
                Toast.makeText(rootView.getContext(), "Zapisane", Toast.LENGTH_LONG).show();
                globals.setFormData(data);
                globals.setForceForm(false);
                globals.setFormSaved(true);

            }
        }
    }
}
