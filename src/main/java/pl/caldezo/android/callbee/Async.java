/*
 * Runs one two-way sync between the local ORMLite database and a remote server as an AsyncTask,
 * for the user whose credentials are passed in. doInBackground reads that user's unsent rows,
 * starts M4A conversion of pending recordings and starts a separate FTP upload thread. It then
 * posts the rows as form fields through a synchronous HTTP client, whose callbacks set the shared
 * resp flag before the method returns. A usable reply goes to updateDb, which rebuilds the user's
 * groups, projects, statuses, lists, notes, payments and payouts inside one SQLite transaction.
 * onPostExecute reports the outcome on the UI thread and, for LoginActivity, either forces an app
 * update or continues the login.
 */
package pl.caldezo.android.callbee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like every AsyncTask, an instance executes once, so the buffers and parse cursors declared below
 * hold the state of a single sync and start empty for each new Async.
 */
public class Async extends AsyncTask<String, Integer, Boolean> {

    /**
     * Backs the dialogs, preferences, package lookups and the database helper; onPostExecute casts
     * it to Activity on success, so it has to be an Activity.
     */
    private Context mContext;
    private ProgressDialog dialog;
    private AlertDialog alertDialog;
    /**
     * Obtained in doInBackground; every DAO comes from it, and updateDb uses its writable database
     * for the outer transaction, so updateDb needs doInBackground to have set it first.
     */
    DatabaseHelper dbHelper;


    // SFUser
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    /**
     * Every DAO field is filled from dbHelper at the start of doInBackground; RuntimeExceptionDao
     * rethrows SQL errors as unchecked exceptions, which decides which catch blocks in updateDb
     * can see them.
     */
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFUserPayment, Integer> sfUserPayment;
    RuntimeExceptionDao<SFUserPayout, Integer> sfUserPayout;
    RuntimeExceptionDao<SFUserStatus, Integer> sfUserStatus;

    // SFGroups
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;

    // SFProject
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;

    // SFStatus
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;

    // SFBase
    RuntimeExceptionDao<SFBase, Integer> sfBase;

    // SFList
    RuntimeExceptionDao<SFList, Integer> sfLists;

    // List history
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;

    // SFNote
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;


    // SFUser
    List<SFUserTime> send_sf_user_time;
    /**
     * Rows gathered for the matching local user; they stay null when no local user matches, and
     * Gson then writes each one as the text null in the request.
     */
    List<SFList> send_sf_list;
    List<SFNotes> send_sf_notes;
    List<SFUserPayout> send_payout;
    List<SFUserTime> send_recordings;
    /**
     * Recordings still waiting for M4A conversion, as selected at the start of the compression
     * step.
     */
    List<SFUserTime> compress_recordings;
    Thread thread_compress;
    Boolean success_compress = false;
    /**
     * Filled and read only inside the upload thread.
     */
    List<SFUserTime> upload_recordings;
    Thread thread_upload;
    Date lastSync;
    SimpleDateFormat dateFormat, dateFormat_to, sdf1, dateFormat_new, dateFormat_new_2;
    SFUser send_sf_user;
    SFUser sf_user_rec;
    QueryBuilder<SFUser, Integer> qb_user;
    boolean installed;
    private Runnable runnableCode;
    SFNotes tim;
    PackageInfo pInfo = null;
    TelephonyManager tMgr;
    String verName;
    String verCode;
    String mPhoneNumber1, mPhoneNumber2;
    String username, password;
    Date myDate;

    /**
     * Process-wide singleton shared with the rest of the app: credentials, locale, syncing flag,
     * user id and the flags read in onPostExecute.
     */
    Globals g = Globals.getInstance();

    /**
     * Buffers filled while updateDb parses the reply and written to the database only after the
     * whole reply has parsed; updateDb only appends to them.
     */
    List<SFList> daoList = new ArrayList<SFList>();
    List<SFNotes> daoNotes = new ArrayList<SFNotes>();
    List<SFGroup> daoGroup = new ArrayList<SFGroup>();
    List<SFUserSFGroup> daoUserGroup = new ArrayList<SFUserSFGroup>();
    List<SFProject> daoProject = new ArrayList<SFProject>();
    List<SFGroupSFProject> daoGroupProject = new ArrayList<SFGroupSFProject>();
    List<SFStatus> daoStatus = new ArrayList<SFStatus>();
    List<SFProjectSFStatus> daoProjectStatus = new ArrayList<SFProjectSFStatus>();
    List<SFUserStatus> daoUserStatus = new ArrayList<SFUserStatus>();
    List<SFBase> daoBase = new ArrayList<SFBase>();
    List<SFUserPayment> daoUserPayment = new ArrayList<SFUserPayment>();
    List<SFUserPayout> daoUserPayout = new ArrayList<SFUserPayout>();
    /**
     * Form fields of the sync request; the credential keys put early in doInBackground are
     * overwritten under the same keys before the request is built.
     */
    HashMap postData = new HashMap();

    Boolean login = false;

    SetUserTime ut = SetUserTime.getInstance();

    /**
     * Sync outcome written by the HTTP callbacks and returned by doInBackground; it is reset to
     * false at the start of each run and becomes true only after the reply was stored.
     */
    Boolean resp = false;

    /**
     * Set only when the context is a LoginActivity; otherwise it stays null, and because
     * instanceof is false for null, the login-only branches are skipped.
     */
    public LoginActivity activity;



    /**
     * Builds both dialogs on the caller's thread, because only onPreExecute and onPostExecute show
     * them and doInBackground runs off the UI thread.
     */
    public Async(Context context) {
        if (context instanceof LoginActivity) {
            this.activity = (LoginActivity) context;
        }

        this.mContext = context;
        dialog = new ProgressDialog(context);
        // The user cannot dismiss the progress dialog; only onPostExecute closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Error dialog shown when a sync fails; its only button clears the syncing flag, so
        // another sync can start after the user acknowledges the error.
        alertDialog = new AlertDialog.Builder(this.mContext).create();
        alertDialog.setTitle(g.getTranslation("Błąd", g.getLocale()));
        alertDialog.setMessage(g.getTranslation("Spróbuj ponownie", g.getLocale()));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, g.getTranslation("OK", g.getLocale()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        g.setIsSyncing(false);
                        dialog.dismiss();
                    }
                });

    }

    /**
     * Runs on the UI thread before doInBackground; the blocking progress dialog appears only for
     * LoginActivity, so other screens sync without it.
     */
    protected void onPreExecute() {
        if (activity instanceof LoginActivity) {
            dialog.setMessage(g.getTranslation("Synchronizuje...", g.getLocale()));
            dialog.show();
        }
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground.
     */
    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The flag is cleared before anything else, so a later sync can start whatever the
        // outcome.
        g.setIsSyncing(false);

        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // True means updateDb committed and last_sync was just rewritten, so the label below shows
        // the new time.
        if (result) {
            // findViewById returns null when the current layout has no such label, which the null
            // check below covers.
            TextView tv = ((Activity) mContext).findViewById(R.id.tvSync);
            SharedPreferences preferenceSettings = mContext.getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
            if (tv != null) {
                tv.setText(g.getTranslation("Ostatnia synchronizacja:", g.getLocale()) + "\r\n" + preferenceSettings.getString("last_sync", ""));
            }

            g.setIsSyncing(false);
            Toast.makeText(mContext, g.getTranslation("Zsynchronizowano!", g.getLocale()), Toast.LENGTH_LONG).show();

            if (activity instanceof LoginActivity) {
                // With the force-update flag set, login is blocked: OK opens the store page for
                // this package, finishes the activity and ends the process, while Cancel only
                // closes the dialog and leaves the user on the login screen.
                if (g.getForceUpdate()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(g.getTranslation("Zanim przjedziesz dalej - zaktualizuj aplikację CallBee", g.getLocale()))
                            .setCancelable(true)
                            .setPositiveButton(g.getTranslation("OK", g.getLocale()), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("market://details?id=pl.caldezo.android.callbee"));
                                    mContext.startActivity(i);
                                    activity.finish();
                                    System.exit(0);
                                }
                            })
                            .setNegativeButton(g.getTranslation("Anuluj", g.getLocale()), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                } else if (g.getAllowLogin()){
                    // Login continues only when the server allowed it; otherwise the user stays
                    // where they are after the toast.
                    activity.postAsyncLogin();
                }
            }
        } else {
            // The retry alert appears only when both global credentials are set, so a failure
            // without a stored login produces no dialog.
            if (!(g.getGlobalUsername() == null || g.getGlobalPassword() == null)) {
                alertDialog.show();
            }

        }
    }

    /**
     * Copies inputPath/inputFile into the fixed recorder directory as outputFile and deletes the
     * source only after the copy and close succeed. Any I/O error is printed and swallowed, so the
     * caller gets no signal.
     */
    private void moveFile(String inputPath, String inputFile, String outputFile) {

        InputStream in = null;
        OutputStream out = null;

        try {

            in = new FileInputStream(inputPath + "/" + inputFile);
            out = new FileOutputStream("/storage/emulated/0/AudioRecorder/" + outputFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of file, and writing only the bytes read keeps a short last
            // chunk from adding stale buffer data; a 2500-byte file is written as 1024, 1024 and
            // 452 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // delete the original file
            new File(inputPath + "/" + inputFile).delete();


        } catch (FileNotFoundException fnfe1) {
            fnfe1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true as soon as a connection to url opens within timeout milliseconds; no request is
     * sent or read, so a server that accepts the connection but then errors still counts as
     * reachable. Any failure, including an unknown host or a malformed url, returns false.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try {
            URL myUrl = new URL(url);
            // The connection is passed through Firebase Performance's instrument call before use.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(myUrl.openConnection());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is what maps to false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * Parse cursors used only by updateDb; they are fields rather than locals, and updateDb resets
     * them to null at the start of each call.
     */
    JSONArray sf_list, sf_notes, sf_user, sf_group, sf_project, sf_status, sf_user_time;
    JSONArray sf_user_status, sf_user_payment, sf_user_payout, sf_base, s_arr;
    JSONObject sf_user_obj, sf_group_obj, sf_project_obj, sf_status_obj, sf_list_obj, sf_list_history_obj, sf_notes_obj, sf_user_time_obj, sf_user_status_obj, sf_user_payment_obj, sf_user_payout_obj, sf_base_obj;
    Boolean response;
    /**
     * Dates parsed from reply rows; updateDb clears the per-row ones before each row so a missing
     * value is never carried over from the row before.
     */
    Date callback_time = null, updated = null, synced = null, created = null, note_date_time = null, payout_date_time = null, created_sync = null, last_changed = null;
    int user_id;

    /**
     * Runs off the UI thread and needs param[0] as username and param[1] as password; fewer than
     * two arguments throws at once. The steps run in a fixed order: claim the syncing flag, probe
     * the server, gather local rows, convert and upload recordings, then post. SyncHttpClient
     * blocks this thread and calls its handler on it, so resp is final when this method returns.
     */
    @Override
    protected Boolean doInBackground(String... param) {
        resp = false;
        username = param[0];
        password = param[1];

        dateFormat = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss'+0200\"'");
        dateFormat_to = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'+0200'");
        // The only pattern used to parse reply dates; updateDb cuts each value to its first 19
        // characters, yyyy-MM-ddTHH:mm:ss, which is exactly what this pattern reads.
        dateFormat_new = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss");
        dateFormat_new_2 = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss\"");

        // Every DAO assigned below is taken from this one helper.
        dbHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);

        // SFUser
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();

        // SFGroups
        sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();

        // SFList
        sfLists = dbHelper.getSFListRuntimeExceptionDao();

        // SFProject
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();

        // SFStatus
        sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();

        // SFNotes
        sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();

        // SFListHistory
        sfListsHistory = dbHelper.getSFListHistoryRuntimeExceptionDao();

        // SFUserTime
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfUserStatus = dbHelper.getSFUserStatusRuntimeExceptionDao();
        sfBase = dbHelper.getSFBaseRuntimeExceptionDao();
        sfUserPayment = dbHelper.getSFUserPaymentRuntimeExceptionDao();
        sfUserPayout = dbHelper.getSFUserPayoutRuntimeDao();
        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();


        tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        int currentVersion = android.os.Build.VERSION.SDK_INT;

        // Version name and code are sent with the request; if the lookup fails, both stay null and
        // the field is sent as null | null.
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verName = pInfo.versionName;
            verCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

            // Both keys are overwritten before the request is built by the doInBackground
            // arguments, so only those values reach the server.
            postData.put("txtUsername", g.getGlobalUsername());
            postData.put("txtPassword", g.getGlobalPassword());

        // A run that finds the flag already set does no work and returns false; onPostExecute or
        // the error dialog's button clears the flag again.
        if (!g.getIsSyncing()) {

            g.setIsSyncing(true);

            // Reachability probe with a 10-second connect timeout; when it fails, nothing is
            // gathered or posted and the result is false.
            if (isConnectedToServer("https://app-server.example", 10000)) {

                // Marks the user as syncing, both through SetUserTime and in Globals, before any
                // local data is read.
                ut.setStatus("sync", null, 0, g.getGlobalProjectCurrentViewName(), "0", null);
                g.setGlobalUserStatus("sync");

                try {
                    // Finds the local user whose username and cc_pass equal the arguments;
                    // queryForFirst returns null when none match, and that null skips gathering,
                    // compression and upload below.
                    QueryBuilder<SFUser, Integer> qb_user = sfUsers.queryBuilder();
                    Where<SFUser, Integer> where_user = qb_user.where();
                    where_user.eq("username", username);
                    where_user.and();
                    where_user.eq("cc_pass", password);

                    PreparedQuery<SFUser> preparedQuery_user = qb_user.prepare();

                    send_sf_user = sfUsers.queryForFirst(preparedQuery_user);


                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Without a matching local user the request is still posted, with null lists, so
                // the server reply can still fill an empty local database.
                if (send_sf_user != null) {

                    try {

                        SharedPreferences preferenceSettings = mContext.getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
                        // The stored last sync time is parsed with the same pattern it is written
                        // with after a stored reply; a fixed default string is parsed when nothing
                        // is stored yet.
                        lastSync = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss").parse(preferenceSettings.getString("last_sync", "01-01-1970 00:00:00"));

                        // This builder is reused as a join in each query below, restricting every
                        // result to rows linked to the current user's id.
                        qb_user = sfUsers.queryBuilder();
                        qb_user.where().eq("id", send_sf_user.id);

                        QueryBuilder<SFList, Integer> qb_list = sfLists.queryBuilder();
                        qb_list.join(qb_user);
                        // Only rows with send false are collected; rows with send set to true are
                        // left out of the request.
                        qb_list.where().eq("send", false);

                        send_sf_list = sfLists.query(qb_list.prepare());

                        QueryBuilder<SFUserTime, Integer> qb_user_time = sfUserTimes.queryBuilder();
                        qb_user_time.join(qb_user);
                        qb_user_time.where().eq("send", false);

                        send_sf_user_time = sfUserTimes.query(qb_user_time.prepare());

                        QueryBuilder<SFNotes, Integer> qb_notes = sfNotes.queryBuilder();
                        qb_notes.join(qb_user);
                        qb_notes.where().eq("send", false);

                        send_sf_notes = sfNotes.query(qb_notes.prepare());

                        if (send_sf_user != null) {
                            g.setGlobalUserId(send_sf_user.getId());
                        }

                        // Payouts have no send filter, so every payout linked to the user is
                        // posted.
                        QueryBuilder<SFUserPayout, Integer> qb_payout = sfUserPayout.queryBuilder();
                        qb_payout.join(qb_user);

                        send_payout = sfUserPayout.query(qb_payout.prepare());


                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Convert pending recordings to m4a
                    try {
                        // Selects recordings that are not uploaded, have a file path and are not
                        // yet compressed; every branch below sets compressed to true, so this step
                        // tries a recording at most once.
                        QueryBuilder<SFUserTime, Integer> qb = sfUserTimes.queryBuilder();
                        qb.where()
                                .eq("uploaded", false)
                                .and()
                                .isNotNull("filename_long")
                                .and()
                                .eq("compressed", false);

                        compress_recordings = sfUserTimes.query(qb.prepare());

                        // An exception from one row's update is caught inside that row's handling,
                        // while an exception from the query itself ends the whole compression
                        // step.
                        for (SFUserTime rec : compress_recordings) {
                            // file path
                            File source = new File(rec.getFilenameLong());

                            // A missing source file skips conversion and goes straight to the FILE
                            // NOT FOUND marking in the else branch.
                            if (source.exists()) {
                                IConvertCallback callback = new IConvertCallback() {
                                    // Called when conversion succeeds. The new path keeps the old
                                    // one up to its last dot and adds .m4a, so /rec/call12.amr
                                    // becomes /rec/call12.m4a; a path without a dot makes
                                    // lastIndexOf return -1, substring throws, and the generic
                                    // catch prints it with no row changed.
                                    @Override
                                    public void onSuccess(File convertedFile) {
                                        UpdateBuilder<SFNotes, Integer> ubn = sfNotes.updateBuilder();
                                        UpdateBuilder<SFUserTime, Integer> ub = sfUserTimes.updateBuilder();
                                        try {
                                            // The same id and identical column values are applied
                                            // to both the notes table and the user-time table.
                                            ubn.where().eq("id", rec.id);
                                            ubn.updateColumnValue("uploaded", false);
                                            ubn.updateColumnValue("compressed", true);
                                            ubn.updateColumnValue("file_status", "COMPRESSED");
                                            String change_ext = rec.getFilenameLong().substring(0, rec.getFilenameLong().lastIndexOf('.'));
                                            ubn.updateColumnValue("filename_long", change_ext + ".m4a");
                                            ubn.update();

                                            ub.where().eq("id", rec.id);
                                            ub.updateColumnValue("uploaded", false);
                                            ub.updateColumnValue("compressed", true);
                                            ub.updateColumnValue("file_status", "COMPRESSED");
                                            ub.updateColumnValue("filename_long", change_ext + ".m4a");
                                            ub.update();


                                            // Delete old file
                                            File fdelete = new File(rec.getFilenameLong());
                                            // The update builders never touch rec, so
                                            // getFilenameLong still returns the pre-conversion
                                            // path, and this deletes the source file, not the new
                                            // .m4a.
                                            fdelete.delete();

                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // On a failed conversion the row is still marked compressed,
                                    // with status COMPRESS FAIL and the .m4a path, and the source
                                    // file is left in place.
                                    @Override
                                    public void onFailure(Exception error) {
                                        UpdateBuilder<SFNotes, Integer> ubn = sfNotes.updateBuilder();
                                        UpdateBuilder<SFUserTime, Integer> ub = sfUserTimes.updateBuilder();
                                        try {
                                            ubn.where().eq("id", rec.id);
                                            ubn.updateColumnValue("uploaded", false);
                                            ubn.updateColumnValue("compressed", true);
                                            ubn.updateColumnValue("file_status", "COMPRESS FAIL");
                                            String change_ext = rec.getFilenameLong().substring(0, rec.getFilenameLong().lastIndexOf('.'));
                                            ubn.updateColumnValue("filename_long", change_ext + ".m4a");
                                            ubn.update();

                                            ub.where().eq("id", rec.id);
                                            ub.updateColumnValue("uploaded", false);
                                            ub.updateColumnValue("compressed", true);
                                            ub.updateColumnValue("file_status", "COMPRESS FAIL");
                                            ub.updateColumnValue("filename_long", change_ext + ".m4a");
                                            ub.update();
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                };
                                // Starts conversion of this file; the database rows change only in
                                // the callback above, when conversion ends.
                                AndroidAudioConverter.with(mContext)
                                        // Your current audio file
                                        .setFile(source)

                                        // Your desired audio format
                                        .setFormat(AudioFormat.M4A)

                                        // An callback to know when conversion is finished
                                        .setCallback(callback)
                                        // Start conversion
                                        .convert();
                            } else {
                                // Same column changes as the callbacks but with status FILE NOT
                                // FOUND, so the compression query no longer selects this row.
                                UpdateBuilder<SFNotes, Integer> ubn = sfNotes.updateBuilder();
                                UpdateBuilder<SFUserTime, Integer> ub = sfUserTimes.updateBuilder();
                                try {
                                    ubn.where().eq("id", rec.id);
                                    ubn.updateColumnValue("uploaded", false);
                                    ubn.updateColumnValue("compressed", true);
                                    ubn.updateColumnValue("file_status", "FILE NOT FOUND");
                                    String change_ext = rec.getFilenameLong().substring(0, rec.getFilenameLong().lastIndexOf('.'));
                                    ubn.updateColumnValue("filename_long", change_ext + ".m4a");
                                    ubn.update();

                                    ub.where().eq("id", rec.id);
                                    ub.updateColumnValue("uploaded", false);
                                    ub.updateColumnValue("compressed", true);
                                    ub.updateColumnValue("file_status", "FILE NOT FOUND");
                                    ub.updateColumnValue("filename_long", change_ext + ".m4a");
                                    ub.update();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Uploads run on their own thread, and doInBackground never waits for it, so
                    // the sync request and onPostExecute can finish while files are still being
                    // sent. The thread only sees rows already marked compressed when its query
                    // runs.
                    thread_upload = new Thread() {
                        @Override
                        public void run() {
                            try {
                                QueryBuilder<SFUserTime, Integer> qb = sfUserTimes.queryBuilder();
                                // The upload file path is read from filename_long_new, so only
                                // rows with that column set are selected.
                                qb.where()
                                        .eq("uploaded", false)
                                        .and()
                                        .isNotNull("filename_long_new")
                                        .and()
                                        .eq("compressed", true);


                                upload_recordings = sfUserTimes.query(qb.prepare());
                                FTPClient ftpClient = new FTPClient();
                                ftpClient.setControlEncoding("UTF-8");
                                ftpClient.connect("app-server.example");
                                ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
                                ftpClient.changeWorkingDirectory("/web/web/recordings/");

                                // A directory-change reply containing 250, the FTP completion
                                // code, is taken to mean the target directory exists; otherwise no
                                // file is sent and the client goes straight to logout.
                                if (ftpClient.getReplyString().contains("250")) {
                                    // Binary mode keeps the audio bytes unchanged in transfer.
                                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                                    for (SFUserTime rec : upload_recordings) {
                                        String[] filename;

                                        if (new File(rec.filename_long_new).exists()) {

                                            BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(rec.filename_long_new));
                                            // Passive mode is set before each transfer, so the
                                            // device opens every data connection.
                                            ftpClient.enterLocalPassiveMode();
                                            // The remote name is the last path segment:
                                            // /rec/call12.m4a splits into an empty string, rec and
                                            // call12.m4a, and call12.m4a is stored.
                                            filename = rec.filename_long_new.split("/");
                                            // Only a successful store marks the row uploaded and
                                            // deletes the local file; a failed store changes
                                            // neither, so a later sync selects the row again.
                                            if (ftpClient.storeFile(filename[filename.length - 1], inStream)) {
                                                UpdateBuilder<SFUserTime, Integer> ub = sfUserTimes.updateBuilder();
                                                ub.where().eq("id", rec.id);
                                                ub.updateColumnValue("uploaded", true);
                                                ub.update();

                                                // delete the uploaded local file
                                                new File(rec.filename_long_new).delete();
                                            }
                                            inStream.close();

                                        } else {
                                            // A missing local file is marked uploaded with status
                                            // FTP FILE NOT FOUND, so the upload query never
                                            // selects it again.
                                            try {
                                                UpdateBuilder<SFUserTime, Integer> ub = sfUserTimes.updateBuilder();
                                                ub.where().eq("id", rec.id);
                                                ub.updateColumnValue("uploaded", true);
                                                ub.updateColumnValue("file_status", "FTP FILE NOT FOUND");
                                                ub.update();
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }


                                }
                                //And finally, logout and disconnect on FTP...
                                ftpClient.logout();
                                ftpClient.disconnect();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    thread_upload.start();


                }

                // Reached with or without a local user; Gson turns each list of entities into a
                // JSON array string for one form field.
                Gson gson = new Gson();

                String s_list = gson.toJson(send_sf_list);
                String s_notes = gson.toJson(send_sf_notes);
                String s_user_time = gson.toJson(send_sf_user_time);
                String s_payouts = gson.toJson(send_payout);
                // today is also what gets saved as last_sync after a stored reply, so the saved
                // time is when the request was built, not when the reply arrived.
                Date today = new Date();
                String s_last_sync = gson.toJson(today);

                postData.put("txtUsername", username);
                postData.put("txtPassword", password);
                postData.put("sf_list", s_list);
                postData.put("sf_notes", s_notes);
                postData.put("sf_user_time", s_user_time);
                postData.put("sf_user_payout", s_payouts);
                postData.put("last_sync", s_last_sync);
                // Device details go with every sync as single strings, for example the version as
                // name | code and the OS as release followed by API and the SDK level.
                postData.put("app_version", verName + " | " + verCode);
                postData.put("device_make", Build.MANUFACTURER);
                postData.put("device_model", android.os.Build.MODEL);
                postData.put("android_version", android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT);

                SyncHttpClient client;


                RequestParams params = new RequestParams(postData);

                // Registers SocketTimeoutException as retryable for all SyncHttpClient instances;
                // with the retry count set to 0 below, no retry follows.
                SyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
                // The arguments turn off the NoHttpResponse workaround and set ports 80 and 443
                // for HTTP and HTTPS.
                client = new SyncHttpClient(false, 80, 443);

                client.cancelAllRequests(true);
                client.cancelRequests(mContext, true);

                // Zero retries and 60-second connect, response and overall timeouts; a single
                // connection is enough because exactly one request is made.
                client.setMaxRetriesAndTimeout(0, 60000);
                client.setMaxConnections(1);
                client.setConnectTimeout(60000);
                client.setResponseTimeout(60000);
                client.setTimeout(60000);
                // post blocks until the request ends and runs the handler on this thread, which is
                // why resp can be returned directly after it.
                client.post("https://app-server.example/api/syncs", params,// Put Data body in params variable
                        new JsonHttpResponseHandler() {

                            // Clears resp when the request starts.
                            @Override
                            public void onStart() {
                                resp = false;
                            }

                            // Called only when the body parses as a JSON array. getJSONObject(0)
                            // checks that the first element is an object; an empty array or a
                            // non-object first element throws, leaving resp false and updateDb
                            // uncalled. A body that parses as a JSON object goes to an overload
                            // not overridden here, so resp also stays false.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray fetchResponse) {

                                boolean response = false;
                                try {
                                    JSONObject responseJSONObj = fetchResponse.getJSONObject(0);
                                    response = true;
                                } catch (JSONException e) {
                                    resp = false;
                                    e.printStackTrace();
                                }
                                //Here we got the response

                                //Now we want to do DB stuff...
                                if (response && updateDb(fetchResponse)) { //first we update our database
                                    // last_sync is saved only after updateDb committed, in the
                                    // pattern the next run parses; kk counts hours 1 to 24, so
                                    // midnight is written as 24.
                                    SharedPreferences preferenceSettings = mContext.getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
                                    preferenceEditor.putString("last_sync", new SimpleDateFormat("dd-MM-yyyy kk:mm:ss").format(today));
                                    preferenceEditor.apply();
                                    resp = true;
                                }


                            }

                            // Both failure overloads, for JSON and for plain-text bodies, leave
                            // resp false, so onPostExecute shows the retry alert when credentials
                            // are set.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                                resp = false;

                                // when our url returns an JSONObject
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                                resp = false;
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // called when request is retried

                                resp = false;
                            }
                        });

            } else {
                // Unreachable server: nothing is posted, and the syncing flag claimed above stays
                // set until onPostExecute clears it.
                resp = false;

            }

        } else {
            resp = false;
        }
        return resp;
    }


    /**
     * Replaces the user's local data with the server's copy. The reply's first element is the user
     * object; it nests groups, then projects per group, then statuses, user statuses and bases per
     * project, and separately lists with their notes, plus payments and payouts. Everything is
     * parsed into the buffers first; only then are existing rows for the user deleted and the
     * buffered rows inserted, table by table, inside one transaction that commits only when
     * response ends true.
     */
    public Boolean updateDb(final JSONArray s_arr) {

        response = false;
        this.s_arr = s_arr;

        // The DAO writes below run inside this outer transaction, which is committed only by
        // setTransactionSuccessful near the end.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            try {
                // Clears every cursor so nothing from an earlier call carries into this parse.
                sf_list = sf_notes = sf_user = sf_group = sf_project = sf_status = sf_user_time = null;
                sf_user_status = sf_user_payment = sf_user_payout = sf_base = null;
                sf_user_obj = sf_group_obj = sf_project_obj = sf_status_obj = sf_list_obj = sf_list_history_obj = sf_notes_obj = sf_user_time_obj = sf_user_status_obj = sf_user_payout_obj = sf_base_obj = null;
                callback_time = updated = synced = created = note_date_time = created_sync = last_changed = null;

                sf_user = this.s_arr;


                // getJSONObject(0) on an empty reply throws JSONException, which the catch below
                // turns into a rollback.
                sf_user_obj = sf_user.getJSONObject(0);
                user_id = sf_user_obj.getInt("id");

                // The server's id replaces the global user id and becomes the user_id under which
                // every row below is stored and later replaced.
                g.setGlobalUserId(user_id);

                // Several arguments are fixed empty strings rather than reply fields, and the four
                // sip values fall back to fixed defaults when their keys are absent; every
                // getString key must be present, or JSONException aborts the whole update.
                sf_user_rec = new SFUser(sf_user_obj.getInt("id"),
                        sf_user_obj.getString("username"),
                        sf_user_obj.getString("first_name"),
                        sf_user_obj.getString("last_name"),
                        sf_user_obj.getString("phone_number"),
                        sf_user_obj.getString("cc_pass"),
                        sf_user_obj.getString("rec_source"),
                        sf_user_obj.getString("payment_value"),
                        sf_user_obj.getString("mode"),
                        sf_user_obj.getString("middle_name"),
                        sf_user_obj.getString("email"),
                        "",
                        "",
                        "",
                        sf_user_obj.getString("street"),
                        sf_user_obj.getString("house"),
                        sf_user_obj.getString("apt"),
                        sf_user_obj.getString("city"),
                        sf_user_obj.getString("postal_code"),
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        sf_user_obj.optString("sip_user", "test"),
                        sf_user_obj.optString("sip_pass", "test"),
                        sf_user_obj.optString("sip_server", "test"),
                        sf_user_obj.optBoolean("sip", false)
                );

                sfUsers.createOrUpdate(sf_user_rec);

                sf_group = sf_user_obj.getJSONArray("sf_group");

                // Each group adds a group row and a user-group link whose key joins user_id, the
                // user's id and the group id; for user 7 and group 3 the key is 7-7-3.
                for (int i = 0; i < sf_group.length(); i++) {
                    sf_group_obj = sf_group.getJSONObject(i);
                    SFGroup group = new SFGroup(
                            sf_group_obj.getInt("id"),
                            sf_group_obj.getString("name"),
                            sf_group_obj.getString("descr"),
                            user_id
                    );

                    daoGroup.add(group);

                    SFUserSFGroup userGroup = new SFUserSFGroup(
                            user_id + "-" + sf_user_rec.id + "-" + group.id,
                            sf_user_rec,
                            group,
                            user_id
                    );

                    daoUserGroup.add(userGroup);

                    sf_project = sf_group_obj.getJSONArray("sf_project");

                    for (int j = 0; j < sf_project.length(); j++) {

                        sf_project_obj = sf_project.getJSONObject(j);

                        // Every project field except the three sip strings is required; optString
                        // gives an empty string for a missing sip key.
                        SFProject project = new SFProject(
                                sf_project_obj.getInt("id"),
                                sf_project_obj.getString("name"),
                                sf_project_obj.getString("views"),
                                sf_project_obj.getString("comment"),
                                sf_project_obj.getString("view_1_name"),
                                sf_project_obj.getString("view_2_name"),
                                sf_project_obj.getString("view_3_name"),
                                sf_project_obj.getString("view_4_name"),
                                sf_project_obj.getString("price"),
                                sf_project_obj.getString("form"),
                                sf_project_obj.getString("info"),
                                sf_project_obj.getString("type"),
                                sf_project_obj.getString("icon"),
                                sf_project_obj.getString("level"),
                                sf_project_obj.getString("profit"),
                                sf_project_obj.getString("short_name"),
                                sf_project_obj.getString("mode"),
                                sf_project_obj.getString("price_limit"),
                                sf_project_obj.getString("start_time"),
                                sf_project_obj.getString("end_time"),
                                user_id,
                                sf_project_obj.getBoolean("sip"),
                                sf_project_obj.optString("sip_user"),
                                sf_project_obj.optString("sip_pass"),
                                sf_project_obj.optString("sip_server")
                        );

                        daoProject.add(project);

                        // The link key joins user_id, group id and project id, so user 7, group 3
                        // and project 12 give 7-3-12.
                        SFGroupSFProject groupProject = new SFGroupSFProject(
                                user_id + "-" + group.id + "-" + project.id,
                                group,
                                project,
                                user_id
                        );

                        daoGroupProject.add(groupProject);

                        sf_status = sf_project_obj.getJSONArray("sf_status");

                        for (int k = 0; k < sf_status.length(); k++) {

                            sf_status_obj = sf_status.getJSONObject(k);

                            // Statuses carry their project; show_date, show_time, force_form and
                            // success must be booleans in the reply, while the email, sms, mms and
                            // voice send settings default to empty or false.
                            SFStatus status = new SFStatus(
                                    sf_status_obj.getInt("id"),
                                    sf_status_obj.getString("name"),
                                    sf_status_obj.getString("views"),
                                    sf_status_obj.getString("to_views"),
                                    sf_status_obj.getString("type"),
                                    sf_status_obj.getInt("position"),
                                    sf_status_obj.getString("tint"),
                                    sf_status_obj.getBoolean("show_date"),
                                    sf_status_obj.getBoolean("show_time"),
                                    sf_status_obj.getString("add_date"),
                                    sf_status_obj.getString("add_time"),
                                    sf_status_obj.getString("call_limit"),
                                    sf_status_obj.getString("email"),
                                    sf_status_obj.optBoolean("send_email", false),
                                    sf_status_obj.optString("sms", ""),
                                    sf_status_obj.optBoolean("send_sms", false),
                                    sf_status_obj.optString("mms", ""),
                                    sf_status_obj.optBoolean("send_mms", false),
                                    sf_status_obj.optString("voice", ""),
                                    sf_status_obj.optBoolean("send_voice", false),
                                    sf_status_obj.getBoolean("force_form"),
                                    sf_status_obj.getString("payment_value"),
                                    user_id,
                                    project,
                                    sf_status_obj.getBoolean("success")
                            );

                            daoStatus.add(status);

                            // Key joins user_id, project id and status id, for example 7-12-5.
                            SFProjectSFStatus projectStatus = new SFProjectSFStatus(
                                    user_id + "-" + project.id + "-" + status.id,
                                    project,
                                    status,
                                    user_id
                            );

                            daoProjectStatus.add(projectStatus);

                        }

                        sf_user_status = sf_project_obj.getJSONArray("sf_user_status");

                        for (int k = 0; k < sf_user_status.length(); k++) {

                            sf_user_status_obj = sf_user_status.getJSONObject(k);

                            // User status ids are read as strings, unlike the integer ids of the
                            // other tables.
                            SFUserStatus userStatus = new SFUserStatus(
                                    sf_user_status_obj.getString("id"),
                                    sf_user_status_obj.getString("name"),
                                    project,
                                    user_id
                            );

                            daoUserStatus.add(userStatus);
                        }

                        sf_base = sf_project_obj.getJSONArray("sf_base");

                        for (int k = 0; k < sf_base.length(); k++) {

                            sf_base_obj = sf_base.getJSONObject(k);

                            // A base stores only its id, together with the group and project it
                            // was found under.
                            SFBase base = new SFBase(
                                    sf_base_obj.getInt("id"),
                                    group,
                                    project,
                                    user_id
                            );

                            daoBase.add(base);
                        }
                    }
                }

                sf_list = sf_user_obj.getJSONArray("sf_list");

                for (int i = 0; i < sf_list.length(); i++) {

                    // Per-row dates are reset here so a null value in this row does not keep the
                    // previous row's date.
                    callback_time = updated = synced = created_sync = last_changed = null;

                    sf_list_obj = sf_list.getJSONObject(i);

                    try {
                        // Android's getString returns the text null for a JSON null, which is what
                        // this compares against. Otherwise the first 19 characters,
                        // yyyy-MM-ddTHH:mm:ss, are parsed and any fraction or offset after them is
                        // dropped. A ParseException skips the remaining dates of this row, which
                        // stay null, and the row is still built.
                        if(!sf_list_obj.getString("callback_time").equals("null")){
                            callback_time = dateFormat_new.parse(sf_list_obj.getString("callback_time").substring(0, 19));
                        }

                        if(!sf_list_obj.getString("updated").equals("null")){
                            updated = dateFormat_new.parse(sf_list_obj.getString("updated").substring(0, 19));
                        }

                        if(!sf_list_obj.getString("synced").equals("null")){
                            synced = dateFormat_new.parse(sf_list_obj.getString("synced").substring(0, 19));
                        }

                        if(!sf_list_obj.getString("created").equals("null")){
                            created_sync = dateFormat_new.parse(sf_list_obj.getString("created").substring(0, 19));
                        }

                        if(!sf_list_obj.getString("last_changed").equals("null")){
                            last_changed = dateFormat_new.parse(sf_list_obj.getString("last_changed").substring(0, 19));
                        }

                    } catch (ParseException e) {
                        response = false;
                        e.printStackTrace();
                    }

                    // Each list is owned by the user record built above; the literal true, false
                    // and null arguments are the same for every row from the server, whatever the
                    // reply holds.
                    SFList list = new SFList(
                            sf_list_obj.getInt("id"),
                            sf_user_rec,
                            sf_list_obj.getString("first_name"),
                            sf_list_obj.getString("last_name"),
                            sf_list_obj.getString("name"),
                            sf_list_obj.getString("phone_number"),
                            sf_list_obj.getString("email"),
                            sf_list_obj.getString("views"),
                            sf_list_obj.getString("status"),
                            callback_time,
                            last_changed,
                            created_sync,
                            false,
                            synced,
                            false,
                            sf_list_obj.getString("closed_status"),
                            sf_list_obj.getString("descr"),
                            null,
                            sf_list_obj.getString("sf_base_id"),
                            null,
                            sf_list_obj.getString("call_count"),
                            null,
                            null,
                            null,
                            null,
                            sf_list_obj.getString("status_count"),
                            sf_list_obj.getString("sf_base_name"),
                            true,
                            null,
                            sf_list_obj.getString("payment_value"),
                            sf_list_obj.getString("project"),
                            user_id,
                            sf_list_obj.getBoolean("success")
                    );
                    // buffering for batch processing

                    daoList.add(list);

                    // Notes are optional per list; a list without an sf_notes key simply gets
                    // none.
                    if (sf_list_obj.has("sf_notes")) {
                        sf_notes = sf_list_obj.getJSONArray("sf_notes");

                        for (int j = 0; j < sf_notes.length(); j++) {
                            note_date_time = null;
                            sf_notes_obj = sf_notes.getJSONObject(j);

                            try {
                                if(!sf_notes_obj.getString("note_datetime").equals("null")) {
                                    note_date_time = dateFormat_new.parse(sf_notes_obj.getString("note_datetime").substring(0,19));
                                }
                            } catch (ParseException e) {
                                response = false;
                                e.printStackTrace();
                            }

                            // Each note is tied to the list just built; the view name and call id
                            // come from Globals at parse time, not from the reply, and the reply's
                            // filename_long fills two arguments.
                            SFNotes note = new SFNotes(
                                    sf_notes_obj.getInt("remote_id"),
                                    sf_notes_obj.getString("note"),
                                    sf_user_rec,
                                    list,
                                    note_date_time,
                                    sf_notes_obj.getString("status"),
                                    true,
                                    g.getGlobalProjectCurrentViewName(),
                                    sf_notes_obj.getString("project"),
                                    sf_notes_obj.getString("payment_value"),
                                    sf_notes_obj.getString("filename"),
                                    sf_notes_obj.getString("filename_long"),
                                    sf_notes_obj.getString("filename_long"),
                                    "",
                                    user_id,
                                    g.getCallId(),
                                    sf_notes_obj.getBoolean("compressed"),
                                    sf_notes_obj.getBoolean("uploaded")
                            );

                            daoNotes.add(note);

                        }
                    }
                }

                sf_user_payment = sf_user_obj.getJSONArray("sf_notes");

                // note_datetime is parsed like the list dates and fills all three date arguments
                // of the payment.
                for (int i = 0; i < sf_user_payment.length(); i++) {
                    note_date_time = null;
                    sf_user_payment_obj = sf_user_payment.getJSONObject(i);
                    try {
                        if(!sf_user_payment_obj.getString("note_datetime").equals("null")) {
                            note_date_time = dateFormat_new.parse(sf_user_payment_obj.getString("note_datetime").substring(0,19));
                        }
                    } catch (ParseException e) {
                        response = false;
                        e.printStackTrace();
                    }

                    SFUserPayment payment = new SFUserPayment(
                            sf_user_payment_obj.getInt("id"),
                            sf_user_rec,
                            note_date_time,
                            note_date_time,
                            note_date_time,
                            sf_user_payment_obj.getString("status"),
                            null,

                            sf_user_payment_obj.getString("status"),
                            sf_user_payment_obj.getString("project"),
                            sf_user_payment_obj.getString("payment_value"),
                            user_id
                    );

                    daoUserPayment.add(payment);
                }

                sf_user_payout = sf_user_obj.getJSONArray("sf_user_payout");

                // Payouts use remote_id as their id and action_date for all three date arguments.
                for (int i = 0; i < sf_user_payout.length(); i++) {
                    sf_user_payout_obj = sf_user_payout.getJSONObject(i);
                    payout_date_time = null;
                    try {
                        if(!sf_user_payout_obj.getString("action_date").equals("null")) {
                            payout_date_time = dateFormat_new.parse(sf_user_payout_obj.getString("action_date").substring(0,19));
                        }
                    } catch (ParseException e) {
                        response = false;
                        e.printStackTrace();
                    }

                    SFUserPayout payout = new SFUserPayout(
                            sf_user_payout_obj.getInt("remote_id"),
                            sf_user_rec,
                            payout_date_time,
                            payout_date_time,
                            payout_date_time,
                            sf_user_payout_obj.getString("action"),
                            sf_user_payout_obj.getString("status"),
                            sf_user_payout_obj.getString("payment_value"),
                            user_id
                    );

                    daoUserPayout.add(payout);
                }

                // The replace step repeated for each table: rows with this user_id are read first,
                // then one batch deletes them and inserts the buffered rows. With 5 local lists
                // and 3 in the reply, the 3 from the reply remain.
                final List<SFUserPayout> all_user_payout = sfUserPayout
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                // createOrUpdate updates rather than inserts when a row with the same id already
                // exists.
                sfUserPayout.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserPayout item : all_user_payout) {
                            sfUserPayout.delete(item);
                        }
                        for (SFUserPayout tsf : daoUserPayout) {
                            sfUserPayout.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFUserPayment> all_user_payment = sfUserPayment
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfUserPayment.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserPayment item : all_user_payment) {
                            sfUserPayment.delete(item);
                        }
                        for (SFUserPayment pyt : daoUserPayment) {
                            sfUserPayment.createOrUpdate(pyt);
                        }
                        return null;
                    }
                });

                // Every table uses the same user_id filter, so rows stored under other user ids on
                // the device are left alone.
                final List<SFList> all_list = sfLists
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfLists.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFList item : all_list) {
                            sfLists.delete(item);
                        }
                        for (SFList tsf : daoList) {
                            sfLists.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFNotes> all_notes = sfNotes
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfNotes.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFNotes item : all_notes) {
                            sfNotes.delete(item);
                        }
                        for (SFNotes tsf : daoNotes) {
                            sfNotes.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });


                final List<SFGroup> all_group = sfGroups
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfGroups.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFGroup item : all_group) {
                            sfGroups.delete(item);
                        }
                        for (SFGroup tsf : daoGroup) {
                            sfGroups.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                // Links are deleted by user_id like the other tables, so a group missing from the
                // reply also loses its link rows.
                final List<SFUserSFGroup> all_user_group = sfUsersfGroups
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfUsersfGroups.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserSFGroup item : all_user_group) {
                            sfUsersfGroups.delete(item);
                        }
                        for (SFUserSFGroup tsf : daoUserGroup) {
                            sfUsersfGroups.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFProject> all_project = sfProjects
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfProjects.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFProject item : all_project) {
                            sfProjects.delete(item);
                        }
                        for (SFProject tsf : daoProject) {
                            sfProjects.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFGroupSFProject> all_group_project = sfGroupsSFProjects
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfGroupsSFProjects.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFGroupSFProject item : all_group_project) {
                            sfGroupsSFProjects.delete(item);
                        }
                        for (SFGroupSFProject tsf : daoGroupProject) {
                            sfGroupsSFProjects.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFStatus> all_status = sfStatuses
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfStatuses.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFStatus item : all_status) {
                            sfStatuses.delete(item);
                        }
                        for (SFStatus tsf : daoStatus) {
                            sfStatuses.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFProjectSFStatus> all_project_status = sfProjectsSFStatuses
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfProjectsSFStatuses.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFProjectSFStatus item : all_project_status) {
                            sfProjectsSFStatuses.delete(item);
                        }
                        for (SFProjectSFStatus tsf : daoProjectStatus) {
                            sfProjectsSFStatuses.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                final List<SFUserStatus> all_user_status = sfUserStatus
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfUserStatus.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserStatus item : all_user_status) {
                            sfUserStatus.delete(item);
                        }
                        for (SFUserStatus tsf : daoUserStatus) {
                            sfUserStatus.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                // Bases are the last table replaced; reaching the line after this batch means
                // every table was rewritten.
                final List<SFBase> all_base = sfBase
                        .queryBuilder()
                        .where()
                        .eq("user_id", user_id)
                        .query();

                sfBase.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFBase item : all_base) {
                            sfBase.delete(item);
                        }
                        for (SFBase tsf : daoBase) {
                            sfBase.createOrUpdate(tsf);
                        }
                        return null;
                    }
                });

                // Set only after every table was written; a JSONException or SQLException above
                // leaves it false.
                response = true;
            } catch (JSONException e) {
                response = false;
                e.printStackTrace();
            } catch (SQLException e) {
                response = false;
                e.printStackTrace();
            }
            // Only a fully successful run marks the transaction successful; otherwise
            // endTransaction rolls everything back, the user row included.
            if (response) {
                db.setTransactionSuccessful();
            }
        } finally {
            // Runs on every exit path, unchecked exceptions included, so this method never leaves
            // the transaction open.
            db.endTransaction();
        }

        // The value returned here decides whether onSuccess saves last_sync and sets resp to true.
        return response;
    }
}
