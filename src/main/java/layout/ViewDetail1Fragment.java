/*
 * Loads one SFList row, shows it for calling, and saves the outcome. onCreateView finds the record
 * by id and fills the form, and onClick handles each button registered with it. The call button
 * alternates between dialing and hanging up, and both halves share state through the Globals
 * singleton g: the called flag, the call state, recording file names and form flags.
 * onItemSelected copies the chosen SFStatus into fields such as set_status, views_to,
 * closed_status and call_limit, and may open the date and time pickers whose callbacks build the
 * callback text. The save branch reads all of these, updates the SFList row, writes an SFNotes
 * row, clears the globals and opens the next record.
 */
package layout;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.pelrelin.app.PelreLinService;
import net.pelrelin.app.ProcessingBase;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.caldezo.android.callbee.BrowserActivity;
import pl.caldezo.android.callbee.CallBeeApplication;
import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.DetailsActivity;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.NotificationActivity;
import pl.caldezo.android.callbee.R;
import pl.caldezo.android.callbee.SFBase;
import pl.caldezo.android.callbee.SFList;
import pl.caldezo.android.callbee.SFNotes;
import pl.caldezo.android.callbee.SFProject;
import pl.caldezo.android.callbee.SFProjectSFStatus;
import pl.caldezo.android.callbee.SFStatus;
import pl.caldezo.android.callbee.SFUser;
import pl.caldezo.android.callbee.SFUserTime;
import pl.caldezo.android.callbee.SetPJSUA2;
import pl.caldezo.android.callbee.SetUserTime;

/**
 * Screen for one call-list record. It shows the record with the phone number masked, places the
 * call over SIP or through PelreLinService, lets the agent pick a status, and on save writes the
 * record and a note. It then opens the next record, taken from the local database or, if none is
 * left there, from the server.
 */
public class ViewDetail1Fragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {

    /**
     * Static handle to the fragment; onCreate sets it and getInstance returns it. It points at the
     * fragment created most recently, so after a second fragment is created the first one is no
     * longer reachable through it.
     */
    private static ViewDetail1Fragment instance;
    /**
     * Tags under which the date and time pickers are shown through the fragment manager.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    /**
     * Handler and runnable that open NotificationActivity after a non-SIP call starts; onClick
     * creates both fresh for each dial.
     */
    Handler h;
    Runnable showDialogRun;
    /**
     * Handler and runnable behind the call-duration counter. The runnable adds one to timeCount
     * and posts itself again every 1000 ms, so the call button shows the seconds elapsed until
     * removeCallbacks stops it at hang-up.
     */
    Handler handler_time;
    Runnable r_time;
    long timeCount = 0;

    EditText etName, etPhone, etDescr, etFirstName, etLastName, etEmail;
    TextView etBase, etCallback;
    TextView textView;
    Button btnCall, btnShop, btnSave, btnStatus;
    Spinner spStatus;
    ImageButton btnMute, btnLoud, btnBlue, btnPlay;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    Intent in;
    /**
     * Ids read from the host DetailsActivity in onCreateView; list_id picks the SFList row to
     * show.
     */
    int list_id, project_id;
    SimpleDateFormat dateFormat;
    /**
     * The SFList row on screen. checkStatus and the save branch take its id, creation date, counts
     * and base id from it, so it must be non-null before either runs.
     */
    SFList record;
    SFUserTime list;
    ProgressDialog nDialog;
    int callCount;
    AudioManager audioManager;
    Switch emailSwitch;
    SipAudioCall.Listener listener;
    /**
     * Shared SIP wrapper used for register checks, dialing, hang-up, mute and speaker.
     */
    SetPJSUA2 pjsua = SetPJSUA2.getInstance();
    String project_name;
    List<SFBase> sf_base_id;

    /**
     * Database helper for every DAO field below. Java runs field initializers in textual order, so
     * this line must stay above the DAO fields that call into it.
     */
    DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);

    Intent phoneCall = null;

    TelephonyManager telMgr;
    int simState;
    SetUserTime ut = SetUserTime.getInstance();

    /**
     * Refreshed from the SIM state at the start of every click; only SIM_STATE_READY sets it true,
     * and both call paths require it.
     */
    Boolean sim_status = false;

    /**
     * Value from the chosen status, written to both the list row and the note; each spinner
     * selection first resets it to "0".
     */
    String payment_value = "0";
    /**
     * Scratch fields filled during a save: the phone number to store, the list row and note to
     * write, and the next local record, if any.
     */
    String new_phone = null;
    SFList sf_list_rec = null;
    SFNotes sf_notes_rec = null;
    SFList query_new = null;
    /**
     * Success flag copied from the chosen status into the saved list row.
     */
    Boolean success = false;

    /**
     * Form fields posted when no local record is left. Being a field, it keeps its entries between
     * saves, and put replaces values for the same key.
     */
    HashMap postData = new HashMap();
    /**
     * Name of the view the record moves to, picked by views_to "1" to "4"; any other value leaves
     * it empty.
     */
    String curr_view = "";
    Date now = new Date();
    /**
     * In SimpleDateFormat "kk" is the hour of day from 1 to 24, so midnight is written "24:00",
     * not "00:00".
     */
    SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");

    /**
     * Base ids of the current project as strings, used in the IN clause that finds the next local
     * record.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    int spin_click = 0;

    Boolean saveOnExit = false;
    /**
     * Turns false after the first hang-up; a later hang-up then shows the toast asking for a save
     * before calling again.
     */
    Boolean canCall = true;
    /**
     * False means the next onItemSelected comes from attaching the adapter, not from the agent,
     * and is skipped. Android reports a selection for position 0 when a spinner is first laid out.
     */
    Boolean spinner_builded = false;
    /**
     * Set when a status wants both date and time, so onDateSet opens the time picker next instead
     * of adding the time itself.
     */
    Boolean showTimer = false;

    MyAdapter myAdapter = null;
    /**
     * Parallel lists: index i in each one describes the same status, and the spinner position is
     * used as that index.
     */
    ArrayList<String> arrStatus = new ArrayList<String>();
    ArrayList<Integer> arrStatusId = new ArrayList<Integer>();
    ArrayList<String> arrStatusTint = new ArrayList<String>();

    RuntimeExceptionDao<SFUser, Integer> sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
    RuntimeExceptionDao<SFList, Integer> sfLists = dbHelper.getSFListRuntimeExceptionDao();
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
    RuntimeExceptionDao<SFNotes, Integer> sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
    RuntimeExceptionDao<SFBase, Integer> sfBase = dbHelper.getSFBaseRuntimeExceptionDao();
    RuntimeExceptionDao<SFProject, Integer> sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();

    /**
     * Toggle states for the four SIP in-call buttons; each press flips one and recolours its
     * button.
     */
    Boolean mute = false;
    Boolean loud = false;
    Boolean blue = false;
    Boolean play = false;

    /**
     * Full number of the record. The phone field shows only its last three digits, so any saved or
     * dialed number is taken from here while the field still holds an X.
     */
    String hidden_phone_number = null;
    /**
     * Set from the chosen status in onItemSelected. The send_* fields change only when the status
     * enables that channel, so a value from an earlier choice in the same screen stays.
     */
    String set_status = null;
    String send_email = null;
    String send_sms = null;
    String send_mms = null;
    String send_voice = null;

    /**
     * closed_status holds the status type (for example "CALLBACK" or, after the limit is reached,
     * "CLOSED"), views_to holds the target view number, and call_limit is "0" unless the status is
     * a callback.
     */
    String closed_status = null;
    String views_to = null;
    String call_limit = null;

    /**
     * calendar holds the callback time built in onItemSelected; calendar2 and calendar3 mark the
     * earliest and latest dates the date picker allows.
     */
    Calendar calendar = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    Calendar calendar3 = Calendar.getInstance();
    SFUser user;

    /**
     * Shared app state: user and project ids, translations, SIP flag, call state and form flags,
     * read and written across this screen.
     */
    Globals g = Globals.getInstance();
    Date created = new Date();
    Date callback_date = new Date();
    /**
     * Query builders for the next-record search; the save branch builds them again before use.
     */
    QueryBuilder<SFBase, Integer> prep_qb1 = sfBase.queryBuilder();
    QueryBuilder<SFProject, Integer> prep_qb4 = sfProjects.queryBuilder();

    QueryBuilder<SFList, Integer> qb1 = sfLists.queryBuilder();
    QueryBuilder<SFUser, Integer> qb2 = sfUsers.queryBuilder();

    public void activateButtons2(){

    }


    /**
     * Greys out and disables the four SIP in-call buttons; called when a call ends.
     */
    public void disableButtons(){
        btnLoud.setEnabled(false);
        btnLoud.setBackgroundColor(Color.GRAY);
        btnPlay.setEnabled(false);
        btnPlay.setBackgroundColor(Color.GRAY);
        btnBlue.setEnabled(false);
        btnBlue.setBackgroundColor(Color.GRAY);
        btnMute.setEnabled(false);
        btnMute.setBackgroundColor(Color.GRAY);

    }

    /**
     * Enables the four SIP in-call buttons and gives them the active colour; only the SIP dial
     * path calls it.
     */
    public void activateButtons(){
        btnLoud.setBackgroundColor(Color.parseColor("#f74c09"));
        btnBlue.setBackgroundColor(Color.parseColor("#f74c09"));
        btnBlue.setEnabled(true);
        btnLoud.setEnabled(true);
        btnMute.setEnabled(true);
        btnMute.setBackgroundColor(Color.parseColor("#f74c09"));
        btnPlay.setEnabled(true);
        btnPlay.setBackgroundColor(Color.parseColor("#f74c09"));
    }

    /**
     * Returns true when the package manager knows the package name, false when it throws for any
     * reason. The call button refuses to dial while the package it checks for is installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app_installed;
    }

    /**
     * Takes no arguments; the fragment gets its record from the host DetailsActivity, not from a
     * bundle.
     */
    public static ViewDetail1Fragment newInstance() {
        ViewDetail1Fragment fragment = new ViewDetail1Fragment();
        return fragment;
    }

    public ViewDetail1Fragment() {
        // Required empty public constructor
    }

    /**
     * Records this fragment in the static instance field for getInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * May return null before any fragment has gone through onCreate.
     */
    public static ViewDetail1Fragment getInstance() {
        return instance;
    }

    /**
     * Builds the screen. Labels are translated through g, the record is loaded and its fields are
     * filled, then the status spinner is built. If no record can be found, the host activity is
     * finished and the bare view is returned without a status list.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Pickers start at the current time; onItemSelected replaces them with ones set to the
        // computed callback time.
        datePickerDialog =  DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_detail_1, container, false);
        getActivity().setTitle(g.getTranslation(g.getGlobalProjectName(), g.getLocale()) + "-" +g.getTranslation(g.getGlobalProjectCurrentViewName(),g.getLocale()));
        // Lifts StrictMode's thread checks for the UI thread, where this fragment runs its OrmLite
        // queries and updates.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The host must be a DetailsActivity; any other activity makes this cast throw
        // ClassCastException.
        DetailsActivity activity = (DetailsActivity) getActivity();
        list_id = activity.getSFList();
        project_id = activity.getSFProjectId();
        project_name = activity.getSFProjectName();

        g.setGlobalListId(list_id);
        // Status not yet chosen; the save branch uses this to show its "choose a status" message.
        g.setStatus(false);

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
        // Only a positive id is stored, so a screen opened with id 0 keeps the last good id as a
        // fallback for the lookup below.
        if (list_id > 0) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("list_id", list_id);
            editor.putString("project_name", project_name);
            editor.apply();
        }

        // Idle must be true for the call button to dial; when false it only resets its label.
        g.setIdle(true);
        // The user row for the global user id; it is placed into the saved list row and note.
        user = sfUsers.queryForId(g.getGlobalUserId());

        etName = (EditText) view.findViewById(R.id.etName);
        etName.setHint(g.getTranslation(etName.getHint().toString(), g.getLocale()));
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        etPhone.setHint(g.getTranslation(etPhone.getHint().toString(), g.getLocale()));
        // At most 9 characters. The masked number is also 9 long ("XXXXXX" plus three digits), and
        // save needs at least 9, so a valid number must be exactly 9 characters.
        etPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});

        etDescr = (EditText) view.findViewById(R.id.etDescr);
        etDescr.setHint(g.getTranslation(etDescr.getHint().toString(), g.getLocale()));

        etFirstName = (EditText) view.findViewById(R.id.etFirstName);
        etFirstName.setHint(g.getTranslation(etFirstName.getHint().toString(), g.getLocale()));

        etLastName = (EditText) view.findViewById(R.id.etLastName);
        etLastName.setHint(g.getTranslation(etLastName.getHint().toString(), g.getLocale()));

        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etEmail.setHint(g.getTranslation(etEmail.getHint().toString(), g.getLocale()));

        etBase = (TextView) view.findViewById(R.id.etBase);
        etBase.setText(g.getTranslation(etBase.getText().toString(), g.getLocale()));
        emailSwitch = (Switch) view.findViewById(R.id.etSendEmail);
        emailSwitch.setText(g.getTranslation(emailSwitch.getText().toString(), g.getLocale()));
        btnCall = (Button) view.findViewById(R.id.btnCall);
        btnCall.setText(g.getTranslation(btnCall.getText().toString(), g.getLocale()));
        btnLoud = (ImageButton) view.findViewById(R.id.btnLoud);
        btnLoud.setEnabled(false);
        btnLoud.setBackgroundColor(Color.GRAY);
        btnLoud.setVisibility(View.GONE);
        btnBlue = (ImageButton) view.findViewById(R.id.btnBlue);
        btnBlue.setEnabled(false);
        btnBlue.setBackgroundColor(Color.GRAY);
        btnBlue.setVisibility(View.GONE);
        btnMute = (ImageButton) view.findViewById(R.id.btnMute);
        btnMute.setEnabled(false);
        btnMute.setBackgroundColor(Color.GRAY);
        btnMute.setVisibility(View.GONE);
        btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
        btnPlay.setEnabled(false);
        btnPlay.setBackgroundColor(Color.GRAY);
        btnPlay.setVisibility(View.GONE);

        if (g.getSip()) {
            btnLoud.setVisibility(View.VISIBLE);
            btnMute.setVisibility(View.VISIBLE);
            btnBlue.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
        }

        g.setBlockIncoming(true);

        btnCall.setOnClickListener(this);
        btnLoud.setOnClickListener(this);
        btnBlue.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnPlay.setOnClickListener(this);

        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setText("KOLEJNY NUMER");
        btnSave.setOnClickListener(this);
        btnStatus = (Button) view.findViewById(R.id.btnStatus);
        btnStatus.setText(g.getTranslation(btnStatus.getText().toString(), g.getLocale()));
        btnStatus.setOnClickListener(this);


        btnShop = (Button) view.findViewById(R.id.btnShop);
        btnShop.setText(g.getTranslation(btnShop.getText().toString(), g.getLocale()));
        btnShop.setOnClickListener(this);
        btnShop.setVisibility(View.GONE);
        btnShop.setEnabled(false);


        etCallback = (TextView) view.findViewById(R.id.etCallback);


        spStatus = (Spinner) view.findViewById(R.id.spStatus);



        // Falls back to the id kept in shared preferences when the host's id finds no row, for
        // example when the host passes 0.
        record = sfLists.queryForId(list_id);
        if (record == null) {
            record = sfLists.queryForId(sharedpreferences.getInt("list_id", 0));
        }
        if (record == null) {
            getActivity().finish();
            return view;
        }


        String set_name = "";
        String set_first_name = "";
        String set_last_name = "";
        String set_phone_number = "";
        String set_email = "";
        // The text "null" is treated as empty; org.json's getString returns "null" for a JSON
        // null, which is how server records are stored in the success handler below. These fields
        // must not be Java null or equals throws.
        if (!record.name.equals("null")) {
            set_name = record.name;
        }
        if (!record.first_name.equals("null")) {
            set_first_name = record.first_name;
        }
        if (!record.last_name.equals("null")) {
            set_last_name = record.last_name;
        }

        if (!record.phone_number.equals("null")) {
            hidden_phone_number = record.phone_number;
            // Keeps the last three characters: "123456789" becomes "XXXXXX789". Math.max guards
            // short numbers, so "12" becomes "XXXXXX12".
            set_phone_number = "XXXXXX" + record.phone_number.substring(Math.max(0, record.phone_number.length()-3));
        }
        if (!record.email.equals("null")) {
            set_email = record.email;
        }
        // Clears any form data left from an earlier record, since the saved row takes
        // g.getFormData() as it is at save time.
        g.setFormData("");


        etName.setText(set_name);
        etFirstName.setText(set_first_name);
        etLastName.setText(set_last_name);
        etPhone.setText(set_phone_number);
        etEmail.setText(set_email);
        etDescr.setText("");
        etBase.setText(g.getTranslation(record.sf_base_name, g.getLocale()));
        // When a call is already flagged as incoming, the button starts with the hang-up label.
        if (g.getIncoming()) {
            btnCall.setText(g.getTranslation("Rozłącz",g.getLocale()));
        }



        try {
            QueryBuilder<SFStatus, Integer> qb5;
            qb5 = sfStatuses.queryBuilder();
            // Only statuses for the current view, the logged-in user and the current project are
            // offered, sorted by position ascending.
            qb5.where().eq("views", g.getGlobalProjectCurrentViewId())
                    .and().eq("user_id", g.getGlobalUserId())
                    .and().eq("sf_project_id", g.getGlobalProjectId());
            qb5.orderBy("position", true);
            for (SFStatus sf5 : qb5.query()) {
                arrStatus.add(g.getTranslation(sf5.getName(),g.getLocale()));
                arrStatusId.add(sf5.getId());
                arrStatusTint.add(sf5.getTint());
            }

            // Attaching the adapter makes Android select position 0; spinner_builded is still
            // false, so onItemSelected ignores that selection.
            myAdapter = new MyAdapter(view.getContext(), R.layout.status_spinner, arrStatus);
            spStatus.setAdapter(myAdapter);
            spStatus.setOnItemSelectedListener(this);

            record.status.equals(null);
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }


        return view;
    }

    public void saveOnExit() {

    }

    /**
     * Empty override: nothing goes into the bundle, and a recreated fragment reloads its record
     * from the host activity or shared preferences in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    /**
     * Writes the list row and a note from the current form, then finishes the activity, without
     * the checks the save button makes and without loading a next record; it returns false on
     * every path. It needs a prior status choice, since call_limit and views_to are parsed and
     * compared here.
     */
    public boolean checkStatus() {
        // This local shadows the etBase field; it is the callback view, looked up through the
        // activity, and its length decides whether a callback date is parsed.
        EditText etBase = (EditText) getActivity().findViewById(R.id.etCallback);

        // Parsing with three y letters reads the year as written, so a four-digit year is read in
        // full.
        dateFormat = new SimpleDateFormat("dd-MM-yyy kk:mm");
        created = new Date();
        callback_date = new Date();
        g.setAllowRefresh(true);
        g.setCalled(false);




        // A callback text of 10 characters or fewer is a date alone ("dd-MM-yyyy"), so the time
        // from calendar is added, making the 16-character form that dateFormat parses.
        if (etBase.getText().toString().length() > 2) {
            if (etCallback.getText().toString().length() < 11) {
                now = new Date();
                sdf = new SimpleDateFormat("kk:mm");
                etCallback.append(" " + sdf.format(calendar.getTime()));
            }
            try {
                // On a parse failure callback_date keeps the new Date() set above, so the callback
                // becomes "now" rather than null.
                callback_date = dateFormat.parse(etCallback.getText().toString());
            } catch (ParseException e) {
                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();
            }
        } else {
            callback_date = null;
        }
        int call_count;
        // call_count is one more than the stored count: "null" gives 1 and "4" gives 5. Any other
        // non-numeric text throws NumberFormatException, which is not caught here.
        if (record.getCallCount().equals("null")) {
            call_count = 1;
        } else {
            call_count = Integer.parseInt(record.getCallCount())+1;
        }

        int status_count;
        // status_count counts calls toward the status's call limit. "null", "NULL" and "" start it
        // at 1 when call_limit is positive, otherwise at 0. A stored number n becomes n+1 when
        // call_limit is positive and stays n when it is "0". Reaching the limit sets closed_status
        // to "CLOSED": stored "2" with limit "3" gives 3, which closes the record.
        if (record.getStatusCount().equals("null")) {
            if (Integer.parseInt(call_limit) > 0) {
                status_count = 1;
                if (status_count >= Integer.parseInt(call_limit)) {
                    closed_status = "CLOSED";
                }
            } else {
                status_count = 0;
            }
        } else if (record.getStatusCount().equals("NULL")) {
            if (Integer.parseInt(call_limit) > 0) {
                status_count = 1;
                if (status_count >= Integer.parseInt(call_limit)) {
                    closed_status = "CLOSED";
                }
            } else {
                status_count = 0;
            }
        } else if (record.getStatusCount().equals("")) {
            if (Integer.parseInt(call_limit) > 0) {
                status_count = 1;
                if (status_count >= Integer.parseInt(call_limit)) {
                    closed_status = "CLOSED";
                }
            } else {
                status_count = 0;
            }
            }else if (record.getStatusCount() != null) {
            status_count = Integer.parseInt(record.getStatusCount());
            if (Integer.parseInt(call_limit) > 0) {
                status_count = Integer.parseInt(record.getStatusCount()) + 1;
                if (status_count >= Integer.parseInt(call_limit)) {
                    closed_status = "CLOSED";
                }
            }
        } else if (Integer.parseInt(call_limit) > 0) {
            status_count = 1;
            if (status_count >= Integer.parseInt(call_limit)) {
                closed_status = "CLOSED";
            }
        } else {
            status_count = 0;
        }


        curr_view = "";
        // views_to must be non-null here, so a status must have been chosen; it maps "1" to "4"
        // onto the project's view names.
        if (views_to.equals("1")) {
            curr_view = g.getGlobalProjectView1Name();
        } else if (views_to.equals("2")) {
            curr_view = g.getGlobalProjectView2Name();
        } else if (views_to.equals("3")) {
            curr_view = g.getGlobalProjectView3Name();
        } else if (views_to.equals("4")) {
            curr_view = g.getGlobalProjectView4Name();
        }

        // With the switch on, send_email is replaced by the project name, overriding any address
        // from the status.
        if (emailSwitch.isChecked()) {
            send_email = g.getGlobalProjectName();
        }


        new_phone = null;
        try {
            // A field still holding an X was not edited, so the full hidden number is saved;
            // otherwise the agent's typed number replaces it.
            if (etPhone.getText().toString().contains("X")) {
                new_phone = hidden_phone_number;
            } else {
                new_phone = etPhone.getText().toString();
            }
            sf_list_rec = null;

            // Built with the existing record id so update overwrites that row. created fills two
            // date positions and record.getCreated() keeps the row's original creation date.
            sf_list_rec = new SFList(record.getId(),
                    user,
                    etFirstName.getText().toString(),
                    etLastName.getText().toString(),
                    etName.getText().toString(),
                    new_phone,
                    etEmail.getText().toString(),
                    views_to,
                    set_status,
                    callback_date,
                    created,
                    record.getCreated(),
                    false,
                    created,
                    false,
                    closed_status,
                    etDescr.getText().toString(),
                    curr_view,
                    record.getSFBaseId(),
                    g.getGlobalProduct(),
                    String.valueOf(call_count),
                    send_email,
                    send_sms,
                    send_mms,
                    send_voice,
                    String.valueOf(status_count),
                    record.getSFBaseName(),
                    false,
                    g.getFormData(),
                    payment_value,
                    g.getGlobalProjectName(),
                    g.getGlobalUserId(),
                    success
            );

            sfLists.update(sf_list_rec);
            // Clears the chosen product so the next record starts without one.
            g.setGlobalProduct(null);

            String NameSoundUrl = "";
            // The recording's long name without its extension; ".m4a" is added when the note is
            // built, so "rec_7.amr" is stored as "rec_7.m4a". A name with no dot would make
            // substring throw StringIndexOutOfBoundsException.
            if (g.getFileNameLong() != null) {
                NameSoundUrl = g.getFileNameLong().substring(0, g.getFileNameLong().lastIndexOf('.'));
            }
            sf_notes_rec = null;
            sf_notes_rec = new SFNotes(0,
                    etDescr.getText().toString(),
                    user,
                    record,
                    created,
                    set_status,
                    false,
                    g.getGlobalProjectCurrentViewName(),
                    g.getGlobalProjectName(),
                    payment_value,
                    g.getFileName(),
                    g.getFileNameLong(),
                    NameSoundUrl+".m4a",
                    null,
                    g.getGlobalUserId(),
                    g.getCallId(),
                    true,
                    false
            );
            // The note links to the record and user. Here the second-to-last flag is true; the
            // save button passes false.
            sfNotes.create(sf_notes_rec);
            g.setGlobalListId(0);
            // After saving, the user's time entry goes back to "praca" for the current view.
            ut.setStatus("praca", null, 0, g.getGlobalProjectCurrentViewName(), "0", null);

            g.setGlobalUserStatus("praca");
            getActivity().finish();

        } catch (ActivityNotFoundException anfe) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(anfe);
            anfe.printStackTrace();
        }
        return false;
    }

    /**
     * Ends the current cellular call through the hidden getITelephony and endCall methods, reached
     * by reflection. PelreLinService is stopped whether or not that works; any exception is
     * reported to ACRA and false is returned.
     */
    public boolean killCall(Context context) {
        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);
            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);
            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);
            getActivity().stopService(new Intent(getActivity(), PelreLinService.class));
            return true;
        } catch (Exception ex) { // Many things can go wrong with reflection calls
            getActivity().stopService(new Intent(getActivity(), PelreLinService.class));
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Every click first reads the SIM state, then resets the date fields, then handles the pressed
     * button's id.
     */
    @Override
    public void onClick(View v) {

        telMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        simState = telMgr.getSimState();
        // A SIM state not listed here leaves sim_status as it was after the previous click.
        switch (simState) {
            case (TelephonyManager.SIM_STATE_ABSENT):
                sim_status = false;
                break;
            case (TelephonyManager.SIM_STATE_NETWORK_LOCKED):
                sim_status = false;
                break;
            case (TelephonyManager.SIM_STATE_PIN_REQUIRED):
                sim_status = false;
                break;
            case (TelephonyManager.SIM_STATE_PUK_REQUIRED):
                sim_status = false;
                break;
            case (TelephonyManager.SIM_STATE_READY):
                sim_status = true;
                break;
            case (TelephonyManager.SIM_STATE_UNKNOWN):
                sim_status = false;
                break;
        }

        dateFormat = new SimpleDateFormat("dd-MM-yyy kk:mm");
        created = new Date();
        callback_date = new Date();

        switch (v.getId()) {
            // Shows a toast on every press, then flips blue. Both branches set normal audio mode
            // and turn the speakerphone off before switching Bluetooth SCO.
            case R.id.btnBlue:
                Toast.makeText(v.getContext(),g.getTranslation("w przygotowaniu",g.getLocale()), Toast.LENGTH_SHORT).show();
                audioManager = (AudioManager) CallBeeApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                if (!blue) {
                    blue = true;
                    btnBlue.setBackgroundColor(Color.parseColor("#6cc800"));
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                } else {
                    blue = false;
                    btnBlue.setBackgroundColor(Color.parseColor("#f74c09"));
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
                break;
            // While the package checked by appInstalledOrNot is installed, the button only offers
            // its removal and never dials.
            case R.id.btnCall:
                if (appInstalledOrNot("com.nll.acr")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(g.getTranslation("Podczas pracy na aplikacji CallBee, nie może być uruchomiony żaden program do nagrywania. Prośba o odistalowanie. Odinstalować?", g.getLocale()))
                            .setCancelable(true)
                            .setPositiveButton(g.getTranslation("OK", g.getLocale()), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    final String pkgName = "com.nll.acr"; // package of the recording app to remove
                                    Uri packageUri = Uri.parse("package:" + pkgName);
                                    // The system shows its own uninstall confirmation; cancelling
                                    // there leaves the package installed and dialing blocked.
                                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                                    startActivity(uninstallIntent);
                                }
                            })
                            .setNegativeButton(g.getTranslation("Anuluj", g.getLocale()), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // g.getCalled() chooses the action: false dials, true hangs up. It is set true
                    // only when a call actually starts.
                    if (!g.getCalled()) {


                        try {
                            // Before dialing, any running PelreLinService is stopped and any
                            // cellular call in progress is ended.
                            getActivity().stopService(new Intent(getActivity(), PelreLinService.class));
                        } catch (Exception e) {
                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                            ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();
                        }
                        killCall(getContext());

                        // A ready SIM is required even when the call will go over SIP.
                        if (sim_status) {
                            if (g.getIdle()) {
                                // The status button is enabled once dialing is attempted with the
                                // SIM ready and the line idle.
                                btnStatus.setEnabled(true);
                                btnStatus.setBackgroundColor(Color.parseColor("#f74c09"));
                                try {
                                    String new_phone = null;
                                    if (etPhone.getText().toString().contains("X")) {
                                        new_phone = hidden_phone_number;
                                    } else {
                                        new_phone = etPhone.getText().toString();
                                    }

                                    // The intent carries the full number and the outgoing call
                                    // type; only the non-SIP branch starts the service with it.
                                    phoneCall = new Intent(getActivity(), PelreLinService.class);
                                    phoneCall.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), new_phone);
                                    phoneCall.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), ProcessingBase.TypeCall.INSTANCE.getOUT());

                                    // With SIP enabled and registered, the number is dialed
                                    // through pjsua, the counter starts and the in-call buttons
                                    // become usable.
                                    if (g.getSip() && pjsua.checkRegister()) {
                                        btnCall.setText(g.getTranslation("Rozłącz", g.getLocale()));
                                        g.setCalled(true);
                                        g.setCallState("CALLED");
                                        g.setAllowRecord(true);
                                        pjsua.call(new_phone, "pbx1.dialer.example");
                                        handler_time = new Handler();
                                        r_time = new Runnable() {

                                            public void run() {
                                                // After three ticks the button reads the hang-up
                                                // label followed by " 3".
                                                timeCount++;
                                                btnCall.setText(g.getTranslation("Rozłącz", g.getLocale())+" "+String.valueOf(timeCount));
                                                handler_time.postDelayed(r_time, 1000);
                                            }
                                        };
                                        handler_time.postDelayed(r_time, 1000);
                                        activateButtons();
                                    } else if (g.getSip() && !pjsua.checkRegister()) {
                                        Toast.makeText(v.getContext(), g.getTranslation("Błąd SIP! Spróbuj ponownie.", g.getLocale()), Toast.LENGTH_LONG).show();
                                    } else {
                                        btnCall.setText(g.getTranslation("Rozłącz",g.getLocale()));
                                        g.setCalled(true);
                                        g.setCallState("CALLED");
                                        g.setAllowRecord(true);
                                        phoneCall.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        getActivity().startService(phoneCall);
                                        handler_time = new Handler();
                                        r_time = new Runnable() {
                                            public void run() {
                                                timeCount++;
                                                btnCall.setText(g.getTranslation("Rozłącz", g.getLocale())+" "+String.valueOf(timeCount));
                                                handler_time.postDelayed(r_time, 1000);
                                            }
                                        };
                                        handler_time.postDelayed(r_time, 1000);
                                    }

                                    h = new Handler();
                                    h.removeCallbacks(showDialogRun);
                                    // Opens NotificationActivity in a new task through a
                                    // PendingIntent; a cancelled intent is only reported.
                                    showDialogRun = new Runnable() {
                                        @Override
                                        public void run() {
// Create the intent you would like to execute on a button click
                                            Intent intent = new Intent(getActivity(), NotificationActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
// Attach it to a pending intent
                                            PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
// Call pending
                                            try {
                                                pIntent.send();
                                            } catch (PendingIntent.CanceledException e1) {
                                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                                ACRA.getErrorReporter().handleException(e1);
                                                e1.printStackTrace();
                                            }
                                        }


                                    };

                                    // For cellular calls the runnable is posted twice: at once and
                                    // again 5000 ms later, so the activity is launched twice.
                                    if (!g.getSip()) {
                                        h.post(showDialogRun);
                                        h.postDelayed(showDialogRun, 5000);
                                    }

                                } catch (ActivityNotFoundException anfe) {
                                    ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                    ACRA.getErrorReporter().handleException(anfe);
                                    anfe.printStackTrace();
                                }
                            } else {
                                btnCall.setText(g.getTranslation("Zadzwoń",g.getLocale()));
                            }
                        } else {
                            Toast.makeText(v.getContext(), g.getTranslation("Błąd SIM! Spróbuj ponownie.", g.getLocale()), Toast.LENGTH_LONG).show();
                        }
                    } else {


                        // Hang-up: the service is stopped, then the cellular call is ended through
                        // killCall, or the SIP call through pjsua.
                        getActivity().stopService(new Intent(getContext(), PelreLinService.class));


                        if (!g.getSip()) {
                            killCall(getContext());
                        } else {
                            pjsua.endCall();
                        }
                        // "IDLE" is the call state the save branch requires before it will save.
                        g.setCallState("IDLE");
                        // The call button stays disabled for the rest of this screen, so one
                        // record gets one call.
                        btnCall.setEnabled(false);
                        btnCall.setBackgroundColor(Color.GRAY);
                        btnCall.setText(g.getTranslation("Połączenie wykonane",g.getLocale()));
                        // Stops the counter; handler_time is null when no call was started in this
                        // fragment.
                        if (handler_time != null) {
                            handler_time.removeCallbacks(r_time);
                        }
                        disableButtons();
                        if (!canCall) {
                            Toast.makeText(v.getContext(), g.getTranslation("Zapisz rekord przed ponownym połączeniem!", g.getLocale()), Toast.LENGTH_LONG).show();
                        }
                        canCall = false;
                    }
                }
                break;
            // Flips loud, recolours the button and passes the new value to the SIP layer.
            case R.id.btnLoud:
                if (!loud) {
                    loud = true;
                    btnLoud.setBackgroundColor(Color.parseColor("#6cc800"));
                } else {
                    loud = false;
                    btnLoud.setBackgroundColor(Color.parseColor("#f74c09"));
                }

                pjsua.loud(loud);
                break;
            // Flips mute, recolours the button and passes the new value to the SIP layer.
            case R.id.btnMute:
                if (!mute) {
                    mute = true;
                    btnMute.setBackgroundColor(Color.parseColor("#6cc800"));
                } else {
                    mute = false;
                    btnMute.setBackgroundColor(Color.parseColor("#f74c09"));
                }

                pjsua.mute(mute);
                break;
            case R.id.btnPlay:
                Toast.makeText(v.getContext(),g.getTranslation("w przygotowaniu",g.getLocale()), Toast.LENGTH_SHORT).show();
                if (!play) {
                    play = true;
                    btnPlay.setBackgroundColor(Color.parseColor("#6cc800"));
                } else {
                    play = false;
                    btnPlay.setBackgroundColor(Color.parseColor("#f74c09"));
                }
                break;
            case R.id.btnSave:

                // Set on every press, even when the save is refused below.
                g.setAllowRefresh(true);

                // A save needs a chosen status (set_status, closed_status and views_to come from
                // onItemSelected), a call made and ended, at least 9 phone characters, and, when
                // the status forces a form, a saved form. The message shown is the first of the
                // checks below that fails, so a screen with a finished call and no status shows
                // "choose a status".
                if (set_status == null || closed_status == null || views_to == null || !g.getCalled()
                        || etPhone.getText().length() < 9 || !(g.getCallState() == "IDLE") ||
                        (g.getForceForm() && !g.getFormSaved())) {
                    if (!g.getCalled()){
                        Toast.makeText(v.getContext(), g.getTranslation("Wykonaj połączenie!", g.getLocale()), Toast.LENGTH_LONG).show();
                    } else if (etPhone.getText().length() < 9) {
                        Toast.makeText(v.getContext(), g.getTranslation("Błędny numer telefonu!", g.getLocale()), Toast.LENGTH_LONG).show();
                    }else if (!(g.getCallState() == "IDLE")) {
                        Toast.makeText(v.getContext(), g.getTranslation("Zakończ połączenie!", g.getLocale()), Toast.LENGTH_LONG).show();
                    }else if (g.getForceForm()) {
                        Toast.makeText(v.getContext(), g.getTranslation("Ten status wymaga wypełnienia i zapisania formularza w lewej zakładce!", g.getLocale()), Toast.LENGTH_LONG).show();
                    }else if (!g.getStatus()) {
                        Toast.makeText(v.getContext(), g.getTranslation("Wybierz status!", g.getLocale()), Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(v.getContext(), g.getTranslation("Nieznany błąd! Zgłoś Adminowi", g.getLocale()), Toast.LENGTH_LONG).show();
                    }


                } else {
                    // Deletes call-log entries for the full number before the record is saved;
                    // this needs call-log write permission.
                    getContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?", new String[]{hidden_phone_number});
                    // Clearing called lets the next screen dial again.
                    g.setCalled(false);

                    // Same callback handling as in checkStatus: a date-only text gains the time
                    // from calendar, and a text of 2 characters or fewer saves no callback.
                    if (etCallback.getText().toString().length() > 2) {
                        if (etCallback.getText().toString().length() < 11) {
                            now = new Date();
                            sdf = new SimpleDateFormat("kk:mm");
                            etCallback.append(" " + sdf.format(calendar.getTime()));
                        }
                        try {
                            callback_date = dateFormat.parse(etCallback.getText().toString());
                        } catch (ParseException e) {
                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                            ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();
                        }
                    } else {
                        callback_date = null;
                    }
                    int call_count;
                    // A stored count "null" gives 1; "0" gives 1; "7" gives 8.
                    if (record.getCallCount().equals("null")) {
                        call_count = 1;
                    } else {
                        call_count = Integer.parseInt(record.getCallCount()) + 1;
                    }
                    int status_count;
                    // Same counting as in checkStatus. With a non-callback status call_limit is
                    // "0", so a stored "3" stays 3 and closed_status keeps the status type; with
                    // limit "1" any empty count gives 1 and closes the record at once.
                    if (record.getStatusCount().equals("null")) {
                        if (Integer.parseInt(call_limit) > 0) {
                            status_count = 1;
                            if (status_count >= Integer.parseInt(call_limit)) {
                                closed_status = "CLOSED";
                            }
                        } else {
                            status_count = 0;
                        }
                    } else if (record.getStatusCount().equals("NULL")) {
                        if (Integer.parseInt(call_limit) > 0) {
                            status_count = 1;
                            if (status_count >= Integer.parseInt(call_limit)) {
                                closed_status = "CLOSED";
                            }
                        } else {
                            status_count = 0;
                        }
                    } else if (record.getStatusCount().equals("")) {
                        if (Integer.parseInt(call_limit) > 0) {
                            status_count = 1;
                            if (status_count >= Integer.parseInt(call_limit)) {
                                closed_status = "CLOSED";
                            }
                        } else {
                            status_count = 0;
                        }
                    } else if (record.getStatusCount() != null) {
                        status_count = Integer.parseInt(record.getStatusCount());
                        if (Integer.parseInt(call_limit) > 0) {
                            status_count = Integer.parseInt(record.getStatusCount()) + 1;
                            if (status_count >= Integer.parseInt(call_limit)) {
                                closed_status = "CLOSED";
                            }
                        }
                    } else if (Integer.parseInt(call_limit) > 0) {
                        status_count = 1;
                        if (status_count >= Integer.parseInt(call_limit)) {
                            closed_status = "CLOSED";
                        }
                    } else {
                        status_count = 0;
                    }

                    curr_view = "";
                    // Maps the target view number onto its name; an unknown number saves an empty
                    // view name.
                    if (views_to.equals("1")) {
                        curr_view = g.getGlobalProjectView1Name();
                    } else if (views_to.equals("2")) {
                        curr_view = g.getGlobalProjectView2Name();
                    } else if (views_to.equals("3")) {
                        curr_view = g.getGlobalProjectView3Name();
                    } else if (views_to.equals("4")) {
                        curr_view = g.getGlobalProjectView4Name();
                    }

                    if (emailSwitch.isChecked()) {
                        send_email = g.getGlobalProjectName();
                    }


                    new_phone = null;
                    try {
                        // An unedited, still masked field saves the hidden number; an edited field
                        // saves what the agent typed.
                        if (etPhone.getText().toString().contains("X")) {
                            new_phone = hidden_phone_number;
                        } else {
                            new_phone = etPhone.getText().toString();
                        }
                        sf_list_rec = null;

                        // Overwrites the current row by its id with the form values and the
                        // derived counts, status, view and callback.
                        sf_list_rec = new SFList(record.getId(),
                                user,
                                etFirstName.getText().toString(),
                                etLastName.getText().toString(),
                                etName.getText().toString(),
                                new_phone,
                                etEmail.getText().toString(),
                                views_to,
                                set_status,
                                callback_date,
                                created,
                                record.getCreated(),
                                false,
                                created,
                                false,
                                closed_status,
                                etDescr.getText().toString(),
                                curr_view,
                                record.getSFBaseId(),
                                g.getGlobalProduct(),
                                String.valueOf(call_count),
                                send_email,
                                send_sms,
                                send_mms,
                                send_voice,
                                String.valueOf(status_count),
                                record.getSFBaseName(),
                                false,
                                g.getFormData(),
                                payment_value,
                                g.getGlobalProjectName(),
                                g.getGlobalUserId(),
                                success
                        );
                        sfLists.update(sf_list_rec);
                        g.setGlobalProduct(null);

                        sf_notes_rec = null;

                        String NameSoundUrl = "";
                        // Long file name without its extension, used for the non-SIP sound URL.
                        if (g.getFileNameLong() != null) {
                            NameSoundUrl = g.getFileNameLong().substring(0, g.getFileNameLong().lastIndexOf('.'));
                        }
                        // Notes differ only in the sound URL: for cellular calls the long name
                        // with ".m4a" in place of its extension, for SIP calls the long name as it
                        // is.
                        if (!g.getSip()) {
                            sf_notes_rec = new SFNotes(0,
                                    etDescr.getText().toString(),
                                    user,
                                    record,
                                    created,
                                    set_status,
                                    false,
                                    g.getGlobalProjectCurrentViewName(),
                                    g.getGlobalProjectName(),
                                    payment_value,
                                    g.getFileName(),
                                    g.getFileNameLong(),
                                    NameSoundUrl+".m4a",
                                    null,
                                    g.getGlobalUserId(),
                                    g.getCallId(),
                                    false,
                                    false
                            );
                        } else {
                            sf_notes_rec = new SFNotes(0,
                                    etDescr.getText().toString(),
                                    user,
                                    record,
                                    created,
                                    set_status,
                                    false,
                                    g.getGlobalProjectCurrentViewName(),
                                    g.getGlobalProjectName(),
                                    payment_value,
                                    g.getFileName(),
                                    g.getFileNameLong(),
                                    g.getFileNameLong(),
                                    null,
                                    g.getGlobalUserId(),
                                    g.getCallId(),
                                    false,
                                    false
                            );
                        }
                        sfNotes.create(sf_notes_rec);

                        // Clears the recording names so the next record's note cannot reuse this
                        // call's file.
                        g.setFileNameLong(null);
                        g.setFileName(null);

                        ut.setStatus("praca", null, 0, g.getGlobalProjectCurrentViewName(), "0", null);

                        g.setGlobalListId(0);
                        g.setGlobalUserStatus("praca");
                        // Form flags are reset so the next record's status starts without a
                        // required form.
                        g.setFormSaved(false);
                        g.setForceForm(false);

                        // Load the next record: first from the local database, otherwise from the server
                        query_new = null;
                        try {
                            // Collects the ids of every base joined to the current project.
                            prep_qb1 = sfBase.queryBuilder();
                            prep_qb4 = sfProjects.queryBuilder();
                            prep_qb1.join(prep_qb4);
                            prep_qb4.where().eq("id", g.getGlobalProjectId());
                            sf_base_id = prep_qb1.query();
                            for (SFBase bases : sf_base_id) {
                                arrayList.add(String.valueOf(bases.getId()));
                            }
                            try {
                                // The next local record must be in view "1", in one of those
                                // bases, with closed_status "NEW", and joined to the current user;
                                // queryForFirst returns null when none matches.
                                qb1 = sfLists.queryBuilder();
                                qb2 = sfUsers.queryBuilder();
                                qb1.join(qb2);
                                qb2.where().eq("id", g.getGlobalUserId());

                                qb1.where().eq("views", "1")
                                        .and()
                                        .in("sf_base_id", arrayList)
                                        .and()
                                        .in("closed_status", "NEW");

                                query_new = qb1.queryForFirst();
                            } catch (SQLException e) {
                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }
                            // A local record was found: the current screen closes and a new
                            // DetailsActivity opens for it in view 1.
                            if (query_new != null) {
                                in = new Intent(getContext(), DetailsActivity.class);
                                in.putExtra("SFList", query_new.getId());
                                g.setGlobalListId(query_new.getId());
                                g.setGlobalProjectCurrentViewName(g.getGlobalProjectView1Name());
                                g.setGlobalProjectCurrentViewId("1");

                                getActivity().finish();
                                startActivity(in);

                            } else {
                                // No local record: the server is asked for one with the stored
                                // username, password and project id.
                                postData.put("txtUsername", g.getGlobalUsername());
                                postData.put("txtPassword", g.getGlobalPassword());
                                postData.put("sf_project", String.valueOf(g.getGlobalProjectId()));
                                RequestParams params_user = new RequestParams(postData);

                                // One connection with no retries and 60-second connect and
                                // response timeouts.
                                AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
                                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                client.cancelAllRequests(true);
                                client.cancelRequests(getContext(), true);
                                client.setMaxRetriesAndTimeout(0, 60 * 1000);
                                client.setMaxConnections(1);
                                client.setConnectTimeout(60 * 1000);
                                client.setResponseTimeout(60 * 1000);
                                client.setTimeout(60 * 1000);

                                // The progress dialog stays up until the success, failure or retry
                                // callback dismisses it.
                                nDialog = new ProgressDialog(getContext());
                                nDialog.setCanceledOnTouchOutside(false);
                                nDialog.setMessage(g.getTranslation("Pobieram...", g.getLocale()));
                                nDialog.setIndeterminate(false);
                                nDialog.show();
                                client.post("https://system.dialer.example/api/numbers", params_user, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // called before request is started
                                    }

                                    // On a 200 answer holding a JSON array, the user is looked up
                                    // again by username and password, then the first element is
                                    // read. An empty array makes getJSONObject(0) throw
                                    // JSONException, which is only reported, leaving this screen
                                    // open.
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                        // called when response HTTP status is "200 OK"
                                        if ((nDialog != null) && nDialog.isShowing()) {
                                            nDialog.dismiss();
                                            nDialog = null;
                                        }
                                        try {
                                            QueryBuilder<SFUser, Integer> qb;
                                            qb = sfUsers.queryBuilder();
                                            Where<SFUser, Integer> where = qb.where();
                                            where.eq("username", g.getGlobalUsername());
                                            where.and();
                                            where.eq("cc_pass", g.getGlobalPassword());
                                            user = sfUsers.queryForFirst(qb.prepare());
                                        } catch (SQLException e) {
                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }
                                        try {
                                            JSONObject smsObj = response.getJSONObject(0);
                                            // A status of "ERROR" in the answer means no record
                                            // was handed out: a toast is shown and the screen
                                            // closes.
                                            if (smsObj.getString("status").equals("ERROR")) {
                                                Toast.makeText(getContext(), "Brak rekordów. Spróbuj później!", Toast.LENGTH_LONG).show();
                                                getActivity().finish();
                                            } else {
                                                // Builds the row from the server's fields; JSON
                                                // nulls arrive as the text "null", which
                                                // onCreateView treats as empty. The flag after
                                                // sf_base_name is true here and false in the local
                                                // saves above.
                                                SFList new_list = new SFList(smsObj.getInt("id"),
                                                        user,
                                                        smsObj.getString("first_name"),
                                                        smsObj.getString("last_name"),
                                                        smsObj.getString("name"),
                                                        smsObj.getString("phone_number"),
                                                        smsObj.getString("email"),
                                                        smsObj.getString("views"),
                                                        smsObj.getString("status"),
                                                        null,
                                                        null,
                                                        null,
                                                        false,
                                                        null,
                                                        false,
                                                        smsObj.getString("closed_status"),
                                                        smsObj.getString("descr"),
                                                        null,
                                                        smsObj.getString("sf_base_id"),
                                                        null,
                                                        smsObj.getString("call_count"),
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        smsObj.getString("status_count"),
                                                        smsObj.getString("sf_base_name"),
                                                        true,
                                                        null,
                                                        smsObj.getString("payment_value"),
                                                        smsObj.getString("project"),
                                                        user.getId(),
                                                        smsObj.getBoolean("success")
                                                );

                                                // createOrUpdate inserts the row or replaces one
                                                // with the same id, so a record handed out twice
                                                // does not duplicate.
                                                sfLists.createOrUpdate(new_list);

                                                Intent intent = new Intent(getContext(), DetailsActivity.class);
                                                intent.putExtra("SFList", new_list.getId());
                                                g.setGlobalListId(new_list.getId());
                                                g.setGlobalProjectCurrentViewName(g.getGlobalProjectView1Name());
                                                g.setGlobalProjectCurrentViewId("1");

                                                getActivity().finish();
                                                startActivity(intent);
                                            }
                                        } catch (JSONException e) {
                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }
                                    }

                                    // Failure with a JSON body: the dialog is dismissed, a toast
                                    // shown and the screen closed without a next record.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // called when the request fails
                                        if ((nDialog != null) && nDialog.isShowing()) {
                                            nDialog.dismiss();
                                            nDialog = null;
                                        }
                                        Toast.makeText(getContext(), "Błąd. Spróbuj później!", Toast.LENGTH_LONG).show();
                                        getActivity().finish();
                                    }

                                    // Failure with a text body: handled the same way as the JSON
                                    // failure.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                        // called when the request fails
                                        if ((nDialog != null) && nDialog.isShowing()) {
                                            nDialog.dismiss();
                                            nDialog = null;
                                        }
                                        Toast.makeText(getContext(), "Błąd. Spróbuj później!", Toast.LENGTH_LONG).show();
                                        getActivity().finish();
                                    }

                                    // A retry is handled like a failure: the dialog closes and the
                                    // screen finishes.
                                    @Override
                                    public void onRetry(int retryNo) {
                                        // called when request is retried
                                        if ((nDialog != null) && nDialog.isShowing()) {
                                            nDialog.dismiss();
                                            nDialog = null;
                                        }
                                        Toast.makeText(getContext(), "Błąd. Spróbuj później!", Toast.LENGTH_LONG).show();
                                        getActivity().finish();
                                    }
                                });
                            }

                        } catch (SQLException e) {
                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                            ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();
                        }
                    } catch (ActivityNotFoundException anfe) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(anfe);
                        anfe.printStackTrace();
                    }
                }
                break;
            case R.id.btnShop:
                // Opens the in-app browser; the chosen product shows on the button label in
                // onResume.
                startActivity(new Intent(v.getContext(), BrowserActivity.class));
                break;

            // Clears the callback text. Re-setting the adapter resets the spinner's remembered
            // selection, so choosing the same status again still produces a callback; the
            // selection that re-setting makes is not the agent's.
            case R.id.btnStatus:
                spin_click = 0;
                spStatus.performClick();
                etCallback.setText("");
                spStatus.setAdapter(null);
                spinner_builded = false;
                spStatus.setAdapter(myAdapter);
                break;
            default:
                break;
        }

    }

    /**
     * Copies the chosen status into the fields the save uses. call_limit and payment_value are
     * reset on every call, even a skipped one, so a non-callback status always saves limit "0".
     * The status is read again from the database by its id at the spinner position.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        call_limit = "0";
        payment_value = "0";
        if (spinner_builded) {
            calendar = Calendar.getInstance();

            SFStatus selectedStatus = sfStatuses.queryForId(arrStatusId.get(spStatus.getSelectedItemPosition()));

            set_status = selectedStatus.getName();
            // Each channel value is replaced only when the status enables that channel.
            if (selectedStatus.getSendEmail()) {
                send_email = selectedStatus.getEmail();
            }
            if (selectedStatus.getSendSms()) {
                send_sms = selectedStatus.getSms();
            }
            if (selectedStatus.getSendMms()) {
                send_mms = selectedStatus.getMms();
            }
            if (selectedStatus.getSendVoice()) {
                send_voice = selectedStatus.getVoice();
            }
            views_to = selectedStatus.getToViews();
            // The status type becomes closed_status; the save may later replace it with "CLOSED"
            // when the call limit is reached.
            closed_status = selectedStatus.getType();
            payment_value = selectedStatus.getPaymentValue();
            success = selectedStatus.getSuccess();
            btnStatus.setText(g.getTranslation(selectedStatus.getName(),g.getLocale()));
            // Forcing the form makes save wait until the form in the other tab has been saved.
            g.setForceForm(selectedStatus.getForceForm());
            g.setStatus(true);

            // Only callback statuses set a call limit and a callback time; every other type clears
            // the callback text.
            if (selectedStatus.getType().equals("CALLBACK")) {

                call_limit = selectedStatus.getCallLimit();
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy kk:mm");
                // Days are added first and weekends pushed to Monday: Friday plus 1 day lands on
                // Saturday (day 7) and moves 2 days on; Thursday plus 3 lands on Sunday (day 1)
                // and moves 1 day on.
                if (Integer.parseInt(selectedStatus.getAddDate()) > 0) {
                    calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(selectedStatus.getAddDate()));
                    // skip weekends: Sunday -> Monday, Saturday -> Monday
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    if (day == 1) {
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    if (day == 7) {
                        calendar.add(Calendar.DAY_OF_YEAR, 2);
                    }
                    etCallback.setText(sdf.format(calendar.getTime()));
                }
                // Hours are added after the day shift, so 2 days and 3 hours from Thursday morning
                // gives Monday at the hour three later. Each step writes the text, so with both
                // set the hours win.
                if (Integer.parseInt(selectedStatus.getAddTime()) > 0) {
                    calendar.add(Calendar.HOUR, Integer.parseInt(selectedStatus.getAddTime()));
                    etCallback.setText(sdf.format(calendar.getTime()));
                }
                // Pickers are rebuilt so they open at the computed callback time.
                datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, false);

                if (selectedStatus.getShowDate()) {

                    // Dates can be picked from today up to three months ahead, within this year
                    // and the next.
                    datePickerDialog.setYearRange(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR) + 1);
                    calendar2 = Calendar.getInstance();
                    calendar3 = Calendar.getInstance();
                    calendar3.add(Calendar.MONTH, 3);
                    datePickerDialog.setStartDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.setEndDate(calendar3.get(Calendar.YEAR), calendar3.get(Calendar.MONTH), calendar3.get(Calendar.DAY_OF_MONTH));
                    // The chosen date is written by onDateSet; with showTime also set, showTimer
                    // makes onDateSet open the time picker next.
                    datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                    if (selectedStatus.getShowTime()) {
                        showTimer = true;
                    }
                }
                // Time only: the full text is written, then cut to its first 10 characters (the
                // date), because onTimeSet appends " hh:mm". Showing a dialog is asynchronous, so
                // the cut happens before the agent picks, and the result is 16 characters again.
                if (selectedStatus.getShowTime() && !selectedStatus.getShowDate()) {
                    etCallback.setText(sdf.format(calendar.getTime()));
                    timePickerDialog.show(getFragmentManager(), TIMEPICKER_TAG);
                    if (etCallback.getText().length() >= 16) {
                        String text2 = etCallback.getText().toString().substring(0, 10);
                        etCallback.setText(text2);
                    }
                }

            } else {
                // Clearing the text makes save store no callback date, since 2 characters or fewer
                // means none.
                etCallback.setText("");
            }
        }
        // From here on, every selection is treated as the agent's.
        spinner_builded = true;

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Draws each status row with its translated name and its tint as background, the same way in
     * the closed spinner and in the dropdown. Every call inflates a new row; a tint that
     * Color.parseColor cannot read throws IllegalArgumentException.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        private Context context;
        private ArrayList<String> objects;

        public MyAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.context = this.context;
            this.objects = objects;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the spinner shows no rows instead of throwing.
            return ((null != objects) ? objects.size() : 0);
        }

        @Override
        public String getItem(int position) {
            return objects.get(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.status_spinner, parent, false);
            TextView label = (TextView) row.findViewById(R.id.text_main_seen);
            label.setText(g.getTranslation(arrStatus.get(position), g.getLocale()));
            label.setBackgroundColor(Color.parseColor(arrStatusTint.get(position)));

            return row;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, matching the index into arrStatusId used in onItemSelected.
            return position;
        }


    }

    /**
     * Writes the picked date as "dd-MM-yyyy": the month comes zero-based, so index 0 becomes "01",
     * and day 7 becomes "07". The time then comes from the time picker when showTimer is set,
     * otherwise from calendar, giving the 16-character text the save parses.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        int setMonth = month + 1;
        String monthStr = String.valueOf(setMonth);
        String dayStr = String.valueOf(day);
        if (setMonth <= 9) {
            monthStr = "0"+setMonth;
        }
        if (day <= 9) {
            dayStr = "0"+day;
        }
        etCallback.setText(dayStr.toString()+"-"+monthStr.toString()+"-"+year);
        if (showTimer) {
            timePickerDialog.show(getFragmentManager(), TIMEPICKER_TAG);
            showTimer = false;
        } else {
            now = new Date();
            sdf = new SimpleDateFormat("kk:mm");
            etCallback.append(" " + sdf.format(calendar.getTime()));
        }

    }

    /**
     * Appends the picked time with two-digit fields: 9 and 5 give " 09:05". The text must already
     * hold only the date, or the save cannot parse it.
     */
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hh, int mm) {
        String minStr = String.valueOf(mm);
        String hourStr = String.valueOf(hh);
        if (mm <= 9) {
            minStr = "0"+mm;
        }
        if (hh <= 9) {
            hourStr = "0"+hh;
        }
        etCallback.append(" "+hourStr.toString()+":"+minStr.toString());

    }

    /**
     * The shop button shows the chosen product, translated, or the default label when none is
     * chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (g.getGlobalProduct() != null) {
            btnShop.setText(g.getTranslation(g.getGlobalProduct().toString(),g.getLocale()));
        } else {
            btnShop.setText(g.getTranslation("SKLEP",g.getLocale()));
        }
    }

}
