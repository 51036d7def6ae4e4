/*
 * Screen for adding a new record. It shows contact fields with translated hints and labels, and
 * the save button posts them, together with the signed-in user's credentials and the current
 * project and view, to a remote API. Before posting it checks the server synchronously; if the
 * server cannot be reached, it shows a toast and sends nothing. The asynchronous reply is parsed
 * into shared status, message and response fields. After a two-second timer, it either writes the
 * returned record to the local ORMLite table and finishes the hosting activity, or shows a toast;
 * a progress dialog held in a field covers the request until one of these paths dismisses it.
 */
package layout;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amigold.fundapter.BindDictionary;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.EachExceptionsHandler;
import com.kosalgeek.genasync12.PostResponseAsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

import pl.caldezo.android.callbee.Async;
import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.R;
import pl.caldezo.android.callbee.SFGroup;
import pl.caldezo.android.callbee.SFGroupSFProject;
import pl.caldezo.android.callbee.SFList;
import pl.caldezo.android.callbee.SFListHistory;
import pl.caldezo.android.callbee.SFNotes;
import pl.caldezo.android.callbee.SFProject;
import pl.caldezo.android.callbee.SFProjectSFStatus;
import pl.caldezo.android.callbee.SFStatus;
import pl.caldezo.android.callbee.SFUser;
import pl.caldezo.android.callbee.SFUserSFGroup;
import pl.caldezo.android.callbee.SFUserTime;
import pl.caldezo.android.callbee.SetUserTime;

/**
 * Registers itself as the click listener for every button it finds in onCreateView, so all button
 * clicks arrive in the single onClick below.
 */
public class ViewAddFragment extends Fragment implements View.OnClickListener {

    /**
     * ORMLite helper obtained through OpenHelperManager in onCreateView; the DAO fields below come
     * from it, so none of them can be used before the view is created.
     */
    DatabaseHelper dbHelper;

    private ListView lvRecords;

    /**
     * DAO handles filled in onCreateView. In this screen sfUsers loads the signed-in user and
     * sfLists stores the record the server sends back.
     */
    RuntimeExceptionDao<SFUser,Integer> sfUsers;
    RuntimeExceptionDao<SFGroup,Integer> sfGroups;
    RuntimeExceptionDao<SFList,Integer> sfLists;
    RuntimeExceptionDao<SFProject,Integer> sfProjects;
    RuntimeExceptionDao<SFStatus,Integer> sfStatuses;
    RuntimeExceptionDao<SFNotes,Integer> sfNotes;
    RuntimeExceptionDao<SFListHistory,Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime,Integer> sfUserTimes;
    RuntimeExceptionDao<SFGroupSFProject,Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus,Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFUserSFGroup,Integer> sfUsersfGroups;

    /**
     * Written by processFinish and read later in the timer's onFinish, so they live as fields
     * rather than locals that would be gone when the callback returns.
     */
    String status, message;

    /**
     * Kept so the timer's onFinish can still read the nested "id" payload after processFinish has
     * returned.
     */
    JSONObject response;
    /**
     * Reused across clicks; each save puts the same eleven keys, overwriting the previous values,
     * so a repeated save sends the current field contents.
     */
    HashMap postData = new HashMap<>();
    TextView textView;
    TextView etCallback;
    EditText etName;
    EditText etPhone;
    EditText etDescr;
    EditText etFirstName;
    EditText etLastName;
    EditText etEmail;
    Button btnCall;
    Button btnStatus;
    Button btnSave;
    Button btnShop;
    Switch swSendEmail;
    Spinner spStatus;
    SetUserTime ut = SetUserTime.getInstance();
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    int spin_click = 0;
    Boolean spinner_builded = false;
    Boolean showTimer = false;
    BindDictionary<SFList> dict = null;
    /**
     * Row of the signed-in user, loaded by id from the global state; it becomes the owner of the
     * record built from the server reply.
     */
    SFUser user;
    SFList record;
    ArrayList<SFList> arrList1;
    ArrayList<String> arrStatus = new ArrayList<String>();
    ArrayList<Integer> arrStatusId = new ArrayList<Integer>();
    ArrayList<String> arrStatusTint = new ArrayList<String>();
    ArrayList<String> arrStatusL = new ArrayList<String>();
    ArrayList<SFStatus> arrStatusObj;
    String set_status = null;
    String send_email = null;
    ArrayAdapter<String> spinnerArrayAdapter;
    String closed_status = null;
    String views_to  = null;
    String call_limit = null;
    String status_count = null;
    Calendar calendar = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    int sf_list;
    SimpleDateFormat dateFormat;
    Thread th;
    /**
     * Shared by the success callback and every exception handler; each path that dismisses it also
     * sets it to null, and the null checks stop a second dismissal.
     */
    ProgressDialog nDialog;
    SFUserTime list;
    Async task;
    /**
     * Process-wide singleton that supplies credentials, user, project and view ids, the locale and
     * translations for every label and message here.
     */
    Globals g = Globals.getInstance();

    /**
     * Creates the fragment without setting an arguments bundle.
     */
    public static ViewAddFragment newInstance() {
        ViewAddFragment fragment = new ViewAddFragment();
        return fragment;
    }

    public ViewAddFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Returns true when a TCP connection to url can be opened within timeout milliseconds, and
     * false on any exception. Nothing is sent or read, so reaching the host is the whole test, and
     * the call blocks its thread for up to timeout.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try{
            URL myUrl = new URL(url);
            // Wraps the connection with Firebase Performance instrumentation so this probe is
            // recorded like other network calls.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(myUrl.openConnection());
            // Applies only to establishing the connection. With 10000 passed from onClick, an
            // unreachable host can stall for about ten seconds before false comes back.
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (UnknownHostException e1) {
            // Attaches the current username to the crash report before sending the exception. The
            // catch-all branch below does the same for every other failure.
            ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e1);
            e1.printStackTrace();
            return false;
        } catch (Exception e) {
            ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_detail_1, container, false);
        // OpenHelperManager hands back a shared helper for the context, so every fragment using it
        // works on the same database.
        this.dbHelper = OpenHelperManager.getHelper(view.getContext(), DatabaseHelper.class);

        getActivity().setTitle(g.getTranslation(g.getGlobalProjectName(),g.getLocale())+"-"+
                g.getTranslation(g.getGlobalProjectCurrentViewName(),g.getLocale()));
        // permitAll lifts the thread policy for the main thread. That lets the blocking connect in
        // isConnectedToServer, called from onClick on the UI thread, run without a StrictMode
        // violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        this.sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();
        this.sfLists = dbHelper.getSFListRuntimeExceptionDao();
        this.sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        this.sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
        this.sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
        this.sfListsHistory = dbHelper.getSFListHistoryRuntimeExceptionDao();
        this.sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        this.sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        this.sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        this.sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();

        // queryForId returns null when no row has that id, and that null is later passed into the
        // SFList constructor.
        user = sfUsers.queryForId(g.getGlobalUserId());

        etName = (EditText) view.findViewById(R.id.etName);
        // Each hint from the layout is used as the lookup key for its translation and replaced by
        // the result; the same pattern repeats for the fields and buttons below.
        etName.setHint(g.getTranslation(etName.getHint().toString(),g.getLocale()));
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        etPhone.setHint(g.getTranslation(etPhone.getHint().toString(),g.getLocale()));
        etDescr = (EditText) view.findViewById(R.id.etDescr);
        etDescr.setHint(g.getTranslation(etDescr.getHint().toString(),g.getLocale()));
        etFirstName = (EditText) view.findViewById(R.id.etFirstName);
        etFirstName.setHint(g.getTranslation(etFirstName.getHint().toString(),g.getLocale()));
        etLastName = (EditText) view.findViewById(R.id.etLastName);
        etLastName.setHint(g.getTranslation(etLastName.getHint().toString(),g.getLocale()));
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etEmail.setHint(g.getTranslation(etEmail.getHint().toString(),g.getLocale()));

        btnCall = (Button) view.findViewById(R.id.btnCall);
        btnCall.setText(g.getTranslation(btnCall.getText().toString(),g.getLocale()));
        btnCall.setOnClickListener(this);
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setText(g.getTranslation(btnSave.getText().toString(),g.getLocale()));
        btnSave.setOnClickListener(this);
        btnStatus = (Button) view.findViewById(R.id.btnStatus);
        btnStatus.setText(g.getTranslation(btnStatus.getText().toString(),g.getLocale()));
        btnStatus.setOnClickListener(this);

        btnShop = (Button) view.findViewById(R.id.btnShop);
        btnShop.setText(g.getTranslation(btnShop.getText().toString(),g.getLocale()));
        btnShop.setOnClickListener(this);
        // Hidden and disabled, so the shop button can neither be seen nor clicked on this screen.
        btnShop.setVisibility(View.GONE);
        btnShop.setEnabled(false);

        etCallback = (TextView)view.findViewById(R.id.etCallback);
        spStatus = (Spinner) view.findViewById(R.id.spStatus);
        swSendEmail = (Switch) view.findViewById(R.id.etSendEmail);
        swSendEmail.setText(g.getTranslation(swSendEmail.getText().toString(),g.getLocale()));

        // Hides the controls this add screen does not use, leaving the contact fields and the save
        // button.
        spStatus.setVisibility(View.GONE);
        btnCall.setVisibility(View.GONE);
        etCallback.setVisibility(View.GONE);
        btnStatus.setVisibility(View.GONE);
        etDescr.setVisibility(View.GONE);
        swSendEmail.setVisibility(View.GONE);
        // Replaces the save label translated a few lines earlier with a translation of a fixed
        // key.
        btnSave.setText(g.getTranslation("DODAJ",g.getLocale()));
        record = new SFList();

        return view;
    }


    @Override
    public void onClick(View view)
    {
        dateFormat = new SimpleDateFormat("dd-MM-yyy kk:mm");
        Date d1 = new Date();
        Date d2 = new Date();
        Date date = new Date();
        Date calculatedDate = new Date();
        Date limitDate = new Date();

        // Only the save button has a branch. Clicks from the call, status or shop buttons, which
        // also route here, fall through with no action.
        if (view.getId() == R.id.btnSave){
            // Runs on the UI thread before any dialog is shown, so the screen gives no feedback
            // while this check waits up to ten seconds.
            if (isConnectedToServer("https://api-host.example",10000)){
                // Not cancelable by touching outside, so the user cannot dismiss it before the
                // request finishes.
                nDialog = new ProgressDialog(getContext());
                nDialog.setCanceledOnTouchOutside(false);
                nDialog.setMessage(g.getTranslation("Zapisuję...",g.getLocale()));
                nDialog.setIndeterminate(false);
                nDialog.show();

                // Credentials and user id go in the same form body as the record fields. Every
                // value is sent as a string, including the numeric ids converted with
                // String.valueOf.
                postData.put("txtUsername", g.getGlobalUsername());
                postData.put("txtPassword", g.getGlobalPassword());
                postData.put("txtUserId", String.valueOf(g.getGlobalUserId()));
                postData.put("name",etName.getText().toString());
                postData.put("first_name",etFirstName.getText().toString());
                postData.put("last_name",etLastName.getText().toString());
                postData.put("phone",etPhone.getText().toString());
                postData.put("email",etEmail.getText().toString());
                postData.put("view",String.valueOf(g.getGlobalProjectCurrentViewId()));
                postData.put("view_name",g.getGlobalProjectCurrentViewName());
                postData.put("project",String.valueOf(g.getGlobalProjectId()));

                // processFinish receives the raw response body. If it is not valid JSON, status
                // stays null, which leads to the generic retry toast.
                PostResponseAsyncTask task = new PostResponseAsyncTask(getActivity(), postData, new AsyncResponse() {

                    @Override
                    public void processFinish(String result) {
                        // Reset first, so a status left over from an earlier save cannot be read
                        // as the outcome of this one.
                        status = null;
                        try {
                            // Both keys are required. If "status" parses but "message" is missing,
                            // the exception is reported while status keeps the value already read.
                            response = new JSONObject(result);
                            status = response.getString("status");
                            message = response.getString("message");

                        } catch (JSONException e) {
                            ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                            ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();
                        }

                        // Waits two seconds in total; onTick is empty, so only onFinish acts on
                        // the result.
                        new CountDownTimer(2000, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }
                            public void onFinish() {
                                // A screen left in the meantime has nothing to show it on.
                                if (getActivity() == null) {
                                    return;
                                }
                                // Dismisses the dialog before any branch runs, so it closes
                                // whatever status came back.
                                if (nDialog != null && nDialog.isShowing()) {
                                    nDialog.dismiss();
                                    nDialog = null;
                                }

                                // ERROR shows the server's message and keeps the screen open. OK
                                // stores the record and finishes the activity. Any other non-null
                                // status only closes the dialog, with no toast.
                                if (status != null){
                                    if (status.equals("ERROR")){
                                        if (nDialog != null && nDialog.isShowing()) {
                                            nDialog.dismiss();
                                            nDialog = null;
                                        }
                                        Toast.makeText(getActivity(),
                                                g.getTranslation(message,g.getLocale()),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        if (status.equals("OK")){
                                            try{
                                                // The "id" field carries a JSON object encoded as a
                                                // string, which is parsed a second time here.
                                                JSONObject js = new JSONObject(response.getString("id"));
                                                // Maps the server object into the entity's
                                                // positional constructor. Local-only fields are
                                                // passed as null or false, and the owner is the user
                                                // loaded in onCreateView. If the nested object holds
                                                // "id":42, the local row gets id 42.
                                                SFList list = new SFList(js.getInt("id"), user, js.getString("first_name"), js.getString("last_name"),
                                                        js.getString("name"), js.getString("phone_number"), js.getString("email"),
                                                        js.getString("views"), js.getString("status"), null, null, null,
                                                        false, null, false,
                                                        js.getString("closed_status"), js.getString("descr"), null, js.getString("sf_base_id"), null,
                                                        js.getString("call_count"), null, null, null,
                                                        null, js.getString("status_count"), js.getString("sf_base_name"),
                                                        true, null, js.getString("payment_value"), js.getString("project"),
                                                        g.getGlobalUserId(), js.getBoolean("success"));
                                                // createOrUpdate inserts the row, or overwrites an
                                                // existing row with the same id, so repeating a save
                                                // that returns id 42 replaces row 42.
                                                sfLists.createOrUpdate(list);
                                            }catch(JSONException e){
                                                ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                                                ACRA.getErrorReporter().handleException(e);
                                                e.printStackTrace();
                                            }
                                            // These steps sit after the catch, so the toast and
                                            // finish() still happen when the nested record fails
                                            // to parse and nothing was stored.
                                            if (nDialog != null && nDialog.isShowing()) {
                                                nDialog.dismiss();
                                                nDialog = null;
                                            }
                                            Toast.makeText(getActivity(),
                                                    g.getTranslation(message,g.getLocale()),Toast.LENGTH_LONG).show();
                                            // Closes the hosting activity and returns the user to
                                            // the previous screen once the record is added.
                                            getActivity().finish();
                                        }
                                    }
                                }
                                else{
                                    // Reached when the reply was not valid JSON or lacked
                                    // "status"; the dialog has already been dismissed above.
                                    Toast.makeText(getActivity(),
                                            g.getTranslation("Błąd! Spróbuj ponownie",g.getLocale()),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }.start();
                    }
                });

                // Posts postData to this endpoint in the background; processFinish receives the
                // body on completion.
                task.execute("https://api-host.example/api/newlists");
                // The four handlers share one pattern: dismiss the dialog, show the fixed retry
                // message, and report the exception with the username attached.
                task.setEachExceptionsHandler(new EachExceptionsHandler() {
                    @Override
                    public void handleIOException(IOException e) {
                        if (nDialog != null && nDialog.isShowing()) {
                            nDialog.dismiss();
                            nDialog = null;
                        }
                        Toast.makeText(getActivity(), g.getTranslation("Błąd! Spróbuj ponownie",g.getLocale()),
                                Toast.LENGTH_LONG).show();
                        ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void handleMalformedURLException(MalformedURLException e) {
                        if (nDialog != null && nDialog.isShowing()) {
                            nDialog.dismiss();
                            nDialog = null;
                        }
                        Toast.makeText(getActivity(), g.getTranslation("Błąd! Spróbuj ponownie",g.getLocale()),
                                Toast.LENGTH_LONG).show();
                        ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void handleProtocolException(ProtocolException e) {
                        if (nDialog != null && nDialog.isShowing()) {
                            nDialog.dismiss();
                            nDialog = null;
                        }
                        Toast.makeText(getActivity(), g.getTranslation("Błąd! Spróbuj ponownie",g.getLocale()),
                                Toast.LENGTH_LONG).show();
                        ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void handleUnsupportedEncodingException(UnsupportedEncodingException e) {
                        if (nDialog != null && nDialog.isShowing()) {
                            nDialog.dismiss();
                            nDialog = null;
                        }
                        Toast.makeText(getActivity(), g.getTranslation("Błąd! Spróbuj ponownie",g.getLocale()),
                                Toast.LENGTH_LONG).show();
                        ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }
                });
            }else{
                // The dialog from an earlier save can still be showing here, so it is closed
                // before the online-only message is shown.
                if (nDialog != null && nDialog.isShowing()) {
                    nDialog.dismiss();
                    nDialog = null;
                }
                Toast.makeText(getActivity(),
                        g.getTranslation("Dodawanie rekordów aktywne tylko online!",g.getLocale()),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Adds nothing beyond the superclass; no data is reloaded when the screen comes back.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The body is empty and does not call the superclass, so nothing from this fragment or its
     * base class is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
    }
}
