/*
 * Shows the signed-in user's details, their current status and counts of open list rows in up to
 * three project views, and lets the user change status or start a sync. onCreateView does the
 * loading: it translates the layout labels through g, opens the ORMLite DAOs, loads the user whose
 * id is stored in preferences, and fills the status spinner with the statuses of the global
 * project. It then collects the base ids linked to that project and runs one count query per view.
 * Spinner picks reach onItemSelected, which uses spinner_builded to ignore the selection made when
 * the adapter is set. The sync button runs an Async task with the user's credentials.
 */
package layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;

import pl.caldezo.android.callbee.Async;
import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.NoDefaultSpinner;
import pl.caldezo.android.callbee.R;
import pl.caldezo.android.callbee.SFBase;
import pl.caldezo.android.callbee.SFGroup;
import pl.caldezo.android.callbee.SFGroupSFProject;
import pl.caldezo.android.callbee.SFList;
import pl.caldezo.android.callbee.SFNotes;
import pl.caldezo.android.callbee.SFProject;
import pl.caldezo.android.callbee.SFProjectSFStatus;
import pl.caldezo.android.callbee.SFStatus;
import pl.caldezo.android.callbee.SFUser;
import pl.caldezo.android.callbee.SFUserSFGroup;
import pl.caldezo.android.callbee.SFUserStatus;
import pl.caldezo.android.callbee.SFUserTime;
import pl.caldezo.android.callbee.SetUserTime;

public class UserStatusFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The status button opens the spinner and shows the chosen status; the sync button starts the
     * Async task.
     */
    Button btnUserstatus, btnUserSync;
    Globals g = Globals.getInstance();
    SetUserTime ut = SetUserTime.getInstance();
    /**
     * Reset to false just before the adapter is set, and read and then set to true in
     * onItemSelected, so only the first selection after each build is ignored.
     */
    Boolean spinner_builded = false;

    /**
     * Each label keeps its translated layout text as a prefix, and onCreateView appends a value
     * such as a name or a count after it.
     */
    TextView tvFirstName, tvLastName, tvUsername, tvPhoneNumber, tvView1Name, tvView2Name, tvView3Name, tvMessage;

    /**
     * Holds a translated heading, a line break and the "last_sync" preference text.
     */
    public TextView tvSync;
    /**
     * Looked up by the stored user_id. It stays null when no row matches, and the sync button then
     * does nothing.
     */
    SFUser user;
    HashMap postData = new HashMap();
    HashMap postData_to = new HashMap();
    Spinner spUserStatus;
    /**
     * The status spinner's adapter reads from this list. It holds translated status names in query
     * order and is cleared before each fill, so a rebuilt view shows no duplicates.
     */
    ArrayList<String> arrUserStatus = new ArrayList<>();
    ArrayAdapter<String> spinnerArrayUserAdapter;
    ProgressDialog nDialog;
    Date lastSync;
    View rootView;

    String verCode;
    String verName;

    /**
     * The most recently started sync. onClick checks its status so that only one sync runs at a
     * time.
     */
    Async task;

    /**
     * Both patterns print the literal text +0200 instead of an offset worked out from the time
     * zone. The H field is not padded, so hour 9 prints as "9".
     */
    SimpleDateFormat dateFormat, dateFormat_to;

    DatabaseHelper dbHelper;
    /**
     * Each DAO serves one table and comes from the same helper in onCreateView. QueryBuilder calls
     * still throw SQLException, so the queries below catch it.
     */
    RuntimeExceptionDao<SFUserStatus, Integer> sfUserStatus;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFBase, Integer> sfBase;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;

    List<SFList> send_sf_list;
    List<SFUserTime> send_sf_user_time;
    List<SFUserTime> send_recordings;
    SFUser send_sf_user;
    List<SFNotes> send_sf_notes;

    AlertDialog alertDialog;
    JSONArray sf_list;

    SimpleDateFormat dateFormat_new = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss");
    SimpleDateFormat dateFormat_new_2 = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss\"");

    /**
     * String forms of the SFBase ids reachable from the current project. It is filled in
     * onCreateView and used as the IN list in the three view counts.
     */
    ArrayList<String> arrayList = new ArrayList<>();

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static UserStatusFragment newInstance() {
        return new UserStatusFragment();
    }

    public UserStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Opens a connection to the URL with the given connect timeout in milliseconds and returns
     * true once connect() succeeds. No data is read. Any exception, including an unknown host, is
     * reported to ACRA with the username and gives false.
     */
    public boolean isConnectedToServer(String urlsite, int timeOut) {
        try{
            URL url = new URL(urlsite);
            URLConnection connection = (URLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setConnectTimeout(timeOut);
            connection.connect();
            return true;
        }
        catch (UnknownHostException nohost){
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(nohost);
            nohost.printStackTrace();
            return false;
        }
        catch (Exception e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onAttach (Context context)
    {
        super.onAttach(context);
    }

    /**
     * Asks PackageManager for the package by name. NameNotFoundException means the package is not
     * installed. getContext() must be non-null, so the fragment must be attached.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
            e.printStackTrace();
        }
        return app_installed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_user_status, container, false);
        // Permits everything on the calling thread, so the SQLite queries in this method can run
        // on the main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Both dialogs are built once per view with translated text, and the neutral OK button
        // only dismisses the error dialog.
        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(g.getTranslation("Zapisuję...", g.getLocale()));
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(g.getTranslation("Błąd", g.getLocale()));
        alertDialog.setMessage(g.getTranslation("Spróbuj ponownie", g.getLocale()));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dateFormat = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss'+0200\"'");
        dateFormat_to = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'+0200'");

        // The DAOs below depend on this helper, so it must be obtained first.
        dbHelper = OpenHelperManager.getHelper(rootView.getContext(), DatabaseHelper.class);
        sfUserStatus = dbHelper.getSFUserStatusRuntimeExceptionDao();
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfLists = dbHelper.getSFListRuntimeExceptionDao();
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();
        sfBase = dbHelper.getSFBaseRuntimeExceptionDao();
        sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();
        sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();

        btnUserstatus = (Button) rootView.findViewById(R.id.btnUserStatus);

        btnUserSync = (Button) rootView.findViewById(R.id.btnUserSync);
        // The button's current layout text is the key passed to g.getTranslation, and the returned
        // text replaces it.
        btnUserSync.setText(g.getTranslation(btnUserSync.getText().toString(), g.getLocale()));
        btnUserstatus.setOnClickListener(this);
        btnUserSync.setOnClickListener(this);
        // The button starts with the status held in g, so a status chosen earlier shows here again
        // after the view is rebuilt.
        btnUserstatus.setText(g.getTranslation(g.getGlobalUserStatus(), g.getLocale()));

        tvFirstName = (TextView) rootView.findViewById(R.id.tvFirstName);
        tvFirstName.setText(g.getTranslation(tvFirstName.getText().toString(), g.getLocale()));

        tvLastName = (TextView) rootView.findViewById(R.id.tvLastName);
        tvLastName.setText(g.getTranslation(tvLastName.getText().toString(), g.getLocale()));

        tvUsername = (TextView) rootView.findViewById(R.id.tvUsername);
        tvUsername.setText(g.getTranslation(tvUsername.getText().toString(), g.getLocale()));

        tvPhoneNumber = (TextView) rootView.findViewById(R.id.tvPhoneNumber);
        tvPhoneNumber.setText(g.getTranslation(tvPhoneNumber.getText().toString(), g.getLocale()));

        tvView1Name = (TextView) rootView.findViewById(R.id.tvView1Name);
        tvView1Name.setText(g.getTranslation(tvView1Name.getText().toString(), g.getLocale()));

        tvView2Name = (TextView) rootView.findViewById(R.id.tvView2Name);
        tvView2Name.setText(g.getTranslation(tvView2Name.getText().toString(), g.getLocale()));

        tvView3Name = (TextView) rootView.findViewById(R.id.tvView3Name);
        tvView3Name.setText(g.getTranslation(tvView3Name.getText().toString(), g.getLocale()));

        tvSync = (TextView) rootView.findViewById(R.id.tvSync);
        tvSync.setText(g.getTranslation(tvSync.getText().toString(), g.getLocale()));

        tvMessage = (TextView) rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(g.getTranslation(tvMessage.getText().toString(), g.getLocale()));

        // The stored user_id should match an existing SFUser row. With no stored id the lookup uses
        // 0; queryForId returns null when no row matches, and the labels then stay bare.
        final SharedPreferences prefs = getActivity().getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
        // When "last_sync" was never stored, the label shows the heading and an empty second line.
        tvSync.setText(g.getTranslation("Ostatnia synchronizacja:", g.getLocale()) + "\r\n" + prefs.getString("last_sync", ""));
        user = sfUsers.queryForId(prefs.getInt("user_id", 0));

        // append keeps the translated prefix, so a user with first name Anna shows as the prefix
        // text followed by Anna.
        if (user != null) {
            tvFirstName.append(user.getFirstName());
            tvLastName.append(user.getLastName());
            tvUsername.append(user.getUsername());
            tvPhoneNumber.append(user.getPhoneNumber());
        }
        tvView1Name.setText(g.getTranslation(g.getGlobalProjectView1Name(), g.getLocale()) + ": ");
        // The text "null" hides the label. An actual null leaves the translated layout text in
        // place. A hidden label still gets its count appended below.
        if(g.getGlobalProjectView2Name() != null) {
            if (g.getGlobalProjectView2Name().equals("null")) {
                tvView2Name.setVisibility(View.GONE);
            } else {
                tvView2Name.setText(g.getTranslation(g.getGlobalProjectView2Name(), g.getLocale()) + ": ");
            }
        }
        if(g.getGlobalProjectView3Name() != null) {
            if (g.getGlobalProjectView3Name().equals("null")) {
                tvView3Name.setVisibility(View.GONE);
            } else {
                tvView3Name.setText(g.getTranslation(g.getGlobalProjectView3Name(), g.getLocale()) + ": ");
            }
        }

        // The cast throws ClassCastException if the layout's spSpinner view is of another type.
        spUserStatus = (NoDefaultSpinner) rootView.findViewById(R.id.spUserStatus);

        try {
            QueryBuilder<SFUserStatus, Integer> queryBuilder = sfUserStatus.queryBuilder();
            // Only statuses whose sf_project_id equals the global project id are listed.
            queryBuilder.where().eq("sf_project_id", g.getGlobalProjectId());
            List<SFUserStatus> userStatuses = queryBuilder.query();
            arrUserStatus.clear();
            for(SFUserStatus status : userStatuses) {
                arrUserStatus.add(g.getTranslation(status.getName(), g.getLocale()));
            }
            // The adapter reads arrUserStatus directly, so the list must be filled before the
            // adapter is set.
            spinnerArrayUserAdapter = new ArrayAdapter<>(
                    rootView.getContext(), android.R.layout.simple_spinner_item, arrUserStatus);
            spinnerArrayUserAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The selection that setting the adapter makes is not the user's, on a rebuilt view too.
            spinner_builded = false;
            spUserStatus.setAdapter(spinnerArrayUserAdapter);
            spUserStatus.setOnItemSelectedListener(this);
        }
        catch(SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        try {
            // The join chain goes from SFBase to SFGroup to SFGroupSFProject to SFProject,
            // filtered on the project id. It returns the bases reachable from the current project
            // through any of its groups. A base reached through two groups can appear twice, which
            // does not change the IN filters below.
            QueryBuilder<SFBase, Integer> queryBase = sfBase.queryBuilder();
            QueryBuilder<SFGroup, Integer> queryGroups = sfGroups.queryBuilder();
            queryBase.join(queryGroups);
            QueryBuilder<SFGroupSFProject, Integer> queryGroupsSFProjects = sfGroupsSFProjects.queryBuilder();
            queryGroups.join(queryGroupsSFProjects);
            QueryBuilder<SFProject, Integer> qbProjects= sfProjects.queryBuilder();
            queryGroupsSFProjects.join(qbProjects);
            qbProjects.where().eq("id", g.getGlobalProjectId());
            List<SFBase> listBases = queryBase.query();
            for (SFBase base : listBases) {
                arrayList.add(String.valueOf(base.getId()));
            }
        }
        catch(SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        // Counts list rows for view 1 whose joined user has the global user id, whose base is in
        // arrayList and whose closed_status is CALLBACK or NEW. If 4 rows match, the label reads
        // as its prefix followed by 4. A SQLException leaves the label without a count.
        try {
            QueryBuilder<SFList, Integer> queryLists = sfLists.queryBuilder();
            QueryBuilder<SFUser, Integer> queryUsers = sfUsers.queryBuilder();
            queryLists.join(queryUsers);
            queryUsers.where().eq("id", g.getGlobalUserId());
            queryLists.where().eq("views", "1")
                    .and()
                    .in("sf_base_id", arrayList)
                    .and()
                    .in("closed_status", "CALLBACK", "NEW");
            long count = queryLists.countOf();
            tvView1Name.append(String.valueOf(count));
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
        try {
            // The view 2 count uses the same filters as view 1 with views set to "2". The count is
            // appended even when the label is hidden.
            QueryBuilder<SFList, Integer> queryLists = sfLists.queryBuilder();
            QueryBuilder<SFUser, Integer> queryUsers = sfUsers.queryBuilder();
            queryLists.join(queryUsers);
            queryUsers.where().eq("id", g.getGlobalUserId());
            queryLists.where().eq("views", "2")
                    .and()
                    .in("sf_base_id", arrayList)
                    .and()
                    .in("closed_status", "CALLBACK", "NEW");
            long count = queryLists.countOf();
            tvView2Name.append(String.valueOf(count));
            queryLists.orderBy("callback_time", true);
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
        try {
            // The view 3 count uses the same filters with views set to "3". The label shows the
            // number of matching open rows for the current user.
            QueryBuilder<SFList, Integer> queryLists = sfLists.queryBuilder();
            QueryBuilder<SFUser, Integer> queryUsers = sfUsers.queryBuilder();
            queryLists.join(queryUsers);
            queryUsers.where().eq("id", g.getGlobalUserId());
            queryLists.where().eq("views", "3")
                    .and()
                    .in("sf_base_id", arrayList)
                    .and()
                    .in("closed_status", "CALLBACK", "NEW");
            long count = queryLists.countOf();
            tvView3Name.append(String.valueOf(count));
            queryLists.orderBy("callback_time", true);
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The status button only opens the spinner's dropdown. The change itself happens in
        // onItemSelected.
        switch(v.getId()) {
            case R.id.btnUserStatus :
                spUserStatus.performClick();
                break;
            case R.id.btnUserSync :
                // Start a sync only when no previous one is still running
                if(user != null && (task == null || task.getStatus() == AsyncTask.Status.FINISHED)) {
                    task = new Async(getActivity());
                    task.execute(user.getUsername(), user.getPass());
                }
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * For a real pick, the selected text goes to three places: the button, ut.setStatus with fixed
     * remaining arguments, and g. The selected text is the translated name, so that is what gets
     * stored. For example, after the build callback is skipped, picking the item at position 2
     * updates all three.
     */
    @Override
    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
        // The first call comes from building the spinner, not from the user
        if(spinner_builded == true) {
            btnUserstatus.setText(spUserStatus.getSelectedItem().toString());
            ut.setStatus(spUserStatus.getSelectedItem().toString(), null, 0, "STATUS", "0", null);
            g.setGlobalUserStatus(spUserStatus.getSelectedItem().toString());
        }
        // Set after the check, so only the first call after the view is built is skipped. Later
        // reselections, including ones from code, all count.
        spinner_builded = true;
    }

    /**
     * The body is empty, so this fragment adds nothing to the saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }
}
