/*
 * Runs one background sync pass for each user stored in the local database. It queues pending call
 * recordings for M4A conversion, uploads already compressed recordings over FTP on a separate
 * thread, and posts unsent list entries, notes, time records and payouts to the sync endpoint.
 * When the reply is a JSON array, it replaces that user's local tables with the server's data.
 * doInBackground drives the whole flow and calls updateDb from inside the synchronous HTTP
 * handler, so both run on the task's worker thread. A Globals flag keeps syncs from overlapping:
 * doInBackground sets it and onPostExecute clears it, and onPostExecute may also cancel the
 * repeating alarm.
 */
package pl.caldezo.android.callbee;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask whose result is send_count, the number of recordings picked up for conversion or
 * upload, not whether the sync itself succeeded; the String arguments passed to execute are not
 * read by doInBackground.
 */
public class AsyncBg extends AsyncTask<String, Integer, Integer> {
    /**
     * Source of every system service, the shared preferences, the database helper and the audio
     * converter used below.
     */
    private Context mContext;
    public LoginActivity activity;
    PackageInfo pInfo = null;
    private Runnable runnableCode;
    Boolean success_compress = false;
    /**
     * Process-wide singleton shared with the rest of the app; this class reads and writes its
     * syncing flag, the global user id, the current view name and the call id.
     */
    Globals g = Globals.getInstance();
    TelephonyManager tMgr;
    private ProgressDialog dialog;
    private AlertDialog alertDialog;
    /**
     * Unsent rows of the current user, queried in doInBackground and serialized with Gson into the
     * POST body; a list whose query did not run stays null and is sent as the JSON text null.
     */
    List<SFList> send_sf_list;
    List<SFUserTime> send_sf_user_time;
    List<SFUserTime> send_recordings;
    List<SFNotes> send_sf_notes;
    List<SFUserPayout> send_payout;
    /**
     * Accumulators filled by updateDb while it parses the reply; they are written to the database
     * only after every section of the reply has been parsed.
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
    List<SFUser> daoUsers = new ArrayList<SFUser>();
    /**
     * Raw map turned into request parameters; keys are overwritten for each user the loop reaches,
     * so values from an earlier user never survive under the same key.
     */
    HashMap postData = new HashMap();
    SimpleDateFormat sdf1;
    Date myDate;
    DatabaseHelper dbHelper;
    Boolean login = false;
    /**
     * Singleton used to record the "sync" status before the upload starts.
     */
    SetUserTime ut = SetUserTime.getInstance();
    /**
     * Outcome of the HTTP exchange, written only by the response handler callbacks; it is true
     * only after updateDb succeeded and last_sync was stored.
     */
    Boolean resp = false;
    JSONArray s_arr;
    JSONArray sf_user = null;
    JSONArray sf_group = null;
    JSONArray sf_project = null;
    JSONArray sf_status = null;
    JSONArray sf_list;
    JSONArray sf_notes = null;
    JSONArray sf_user_time = null;
    JSONArray sf_user_status = null;
    JSONArray sf_base = null;
    JSONArray sf_user_payment = null;
    JSONArray sf_user_payout = null;
    JSONObject sf_user_obj = null;
    JSONObject sf_group_obj = null;
    JSONObject sf_project_obj = null;
    JSONObject sf_status_obj = null;
    JSONObject sf_list_obj = null;
    JSONObject sf_list_history_obj = null;
    JSONObject sf_notes_obj = null;
    JSONObject sf_user_time_obj = null;
    JSONObject sf_user_status_obj = null;
    JSONObject sf_user_payment_obj = null;
    JSONObject sf_user_payout_obj = null;
    JSONObject sf_base_obj = null;
    Date callback_time = null;
    Date updated = null;
    Date synced = null;
    Date created = null;
    Date note_date_time = null;
    Date payout_date_time = null;
    Date created_sync = null;
    Date last_changed = null;
    /**
     * Only dateFormat_new is used for parsing in updateDb; it expects a 19-character local
     * timestamp of the form year-month-day, a literal T, then hour:minute:second.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormat_to;
    SimpleDateFormat dateFormat_new;
    SimpleDateFormat dateFormat_new_2;
    Boolean response;
    /**
     * Rows selected for compression and for FTP upload; the upload list is written from the upload
     * thread.
     */
    List<SFUserTime> compress_recordings;
    List<SFUserTime> upload_recordings;
    /**
     * Incremented once per recording selected for compression and once per recording selected for
     * upload; the upload thread increments it on its own thread while the task is still running.
     */
    int send_count = 0;
    QueryBuilder<SFUser, Integer> qb_user;
    Thread thread_compress;
    Thread thread_upload;

    /**
     * Data access objects assigned at the start of doInBackground; updateDb uses them and
     * dbHelper, so it must only run after doInBackground has set them.
     */
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFUserStatus, Integer> sfUserStatus;
    RuntimeExceptionDao<SFBase, Integer> sfBase;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    RuntimeExceptionDao<SFUserPayment, Integer> sfUserPayment;
    RuntimeExceptionDao<SFUserPayout, Integer> sfUserPayout;
    String verName;
    String verCode;
    int user_id;

    String username, password;

    Date lastSync;
    String mPhoneNumber1;
    String mPhoneNumber2;

    /**
     * User entity built by updateDb from the reply; every list, note, payment and payout built
     * later holds it as its owner.
     */
    SFUser sf_user_rec;
    SFNotes tim;
    boolean installed;

    /**
     * Keeps the context; nothing else is set up until doInBackground runs.
     */
    public AsyncBg(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Runs on the main thread after doInBackground returns; it clears the syncing flag so that a
     * later task can start a new sync.
     */
    @Override
    public void onPostExecute(Integer intResult) {
        super.onPostExecute(intResult);
        g.setIsSyncing(false);
        // The alarm is cancelled only when all three conditions hold. For example, if the app is
        // not in front, BgService is not running and no recordings were picked up (result 0),
        // AlarmBgReceiver is no longer triggered by that alarm; if any recording was counted, the
        // alarm stays scheduled.
        if (!isForeground(mContext.getPackageName(), mContext) && !isMyServiceRunning(BgService.class, mContext) && intResult == 0) {
            cancelAlarm(mContext);
        }
    }

    /**
     * Looks only at the most recent task and compares its top activity's package with myPackage;
     * an empty task list counts as not in the foreground.
     */
    public boolean isForeground(String myPackage, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        if (runningTaskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }

    /**
     * Scans every running service and matches on the fully qualified class name, so it returns
     * true if any instance of serviceClass is listed.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a PendingIntent with the same receiver class and request code as the one used for
     * scheduling, because AlarmManager.cancel removes only alarms whose intent and request code
     * match.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmBgReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmBgReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Reachability probe that returns true as soon as a connection is established within timeout
     * milliseconds; any failure, including an unknown host, a malformed URL or a timeout, returns
     * false. No request is sent and no response is read.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try {
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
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
     * For each stored user, it checks the shared flag and reachability, collects unsent rows,
     * starts conversion of raw recordings and the FTP upload thread, then posts the data and
     * applies the reply through updateDb. The returned count reflects only recordings, not whether
     * the POST succeeded.
     */
    @Override
    protected Integer doInBackground(String... arg0) {
        // Cleared on every run so that an earlier task's outcome does not carry over, because the
        // handler sets it to true only on full success.
        resp = false;
        // The formats are rebuilt on each run; SimpleDateFormat is not thread-safe, and these
        // instances are used only on this worker thread.
        dateFormat = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss'+0200\"'");
        dateFormat_to = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'+0200'");
        dateFormat_new = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss");
        dateFormat_new_2 = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss\"");
        // Every DAO below comes from the same helper, so their writes go to the same SQLite
        // database that updateDb later wraps in a transaction.
        dbHelper = OpenHelperManager.getHelper(this.mContext, DatabaseHelper.class);
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();
        sfLists = dbHelper.getSFListRuntimeExceptionDao();
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
        sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
        sfListsHistory = dbHelper.getSFListHistoryRuntimeExceptionDao();
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfUserStatus = dbHelper.getSFUserStatusRuntimeExceptionDao();
        sfBase = dbHelper.getSFBaseRuntimeExceptionDao();
        sfUserPayment = dbHelper.getSFUserPaymentRuntimeExceptionDao();
        sfUserPayout = dbHelper.getSFUserPayoutRuntimeDao();
        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();
        Date myDate = new Date();
        tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final int sdkVersion = Build.VERSION.SDK_INT;

        // If the package lookup fails, verName and verCode stay null and the posted app_version
        // becomes "null | null".
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verName = pInfo.versionName;
            verCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        QueryBuilder<SFUser, Integer> qb = sfUsers.queryBuilder();
        // Each user found locally goes through the sync below. This class clears the syncing flag
        // only in onPostExecute, so once the first user has set it, later iterations of this loop
        // take the skip branch.
        daoUsers = sfUsers.queryForAll();
        Iterator<SFUser> itUsers = daoUsers.iterator();
        SFUser user = null;
        while (itUsers.hasNext()) {
            user = itUsers.next();
            // The credentials are stored here and again just before the POST, so the request
            // always carries the user of the current iteration.
            postData.put("txtUsername", user.getUsername());
            postData.put("txtPassword", user.getPass());

            // Another task is already syncing, so this user is skipped and nothing is sent.
            if (g.getIsSyncing()) {
                resp = false;
            } else {
                // The flag is set before the reachability probe, so even a failed probe keeps
                // other tasks out until onPostExecute clears the flag.
                g.setIsSyncing(true);
                // Waits up to 10,000 ms for a TCP connection; if none is made, the whole upload
                // and sync for this user is skipped.
                if (!isConnectedToServer("https://portal.example", 10000)) {
                    resp = false;
                } else {
                    // Marks the user as syncing through SetUserTime, then mirrors the status in
                    // Globals.
                    ut.setStatus("sync", null, 0, g.getGlobalProjectCurrentViewName(), "0", null);
                    g.setGlobalUserStatus("sync");

                    if (user != null) {
                        try {
                            // If the stored last_sync value does not parse, the ParseException
                            // jumps to the catch below, and every query after it in this block is
                            // skipped, so the send_* lists keep their previous values or stay
                            // null.
                            SharedPreferences sharedPref = mContext.getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
                            sdf1 = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");
                            lastSync = sdf1.parse(sharedPref.getString(("last_sync"), "01-01-1970 00:00:00"));
                            qb_user = sfUsers.queryBuilder();
                            // Restricts the following joins to the current user's row; each join
                            // links the child table to SFUser through its foreign column.
                            qb_user.where().eq("id", user.id);
                            QueryBuilder<SFList, Integer> qb1 = sfLists.queryBuilder();
                            qb1.join(qb_user);
                            // Only rows whose send column is false are posted; the server reply
                            // later replaces these rows wholesale.
                            qb1.where().eq("send", false);
                            send_sf_list = sfLists.query(qb1.prepare());
                            QueryBuilder<SFUserTime, Integer> qb3 = sfUserTimes.queryBuilder();
                            qb3.join(qb_user);
                            qb3.where().eq("send", false);
                            send_sf_user_time = sfUserTimes.query(qb3.prepare());
                            QueryBuilder<SFNotes, Integer> qb5 = sfNotes.queryBuilder();
                            qb5.join(qb_user);
                            qb5.where().eq("send", false);
                            send_sf_notes = sfNotes.query(qb5.prepare());
                            if (user != null) {
                                g.setGlobalUserId(user.getId());
                            }
                            // Payouts carry no send filter, so all of the user's payouts are
                            // posted on every sync.
                            QueryBuilder<SFUserPayout, Integer> qb7 = sfUserPayout.queryBuilder();
                            qb7.join(qb_user);
                            send_payout = sfUserPayout.query(qb7.prepare());

                        } catch (SQLException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Selects raw recordings of every user, because this query has no join
                            // to qb_user: rows that have a long filename and are neither uploaded
                            // nor compressed yet.
                            QueryBuilder<SFUserTime, Integer> qb1 = sfUserTimes.queryBuilder();
                            qb1.where().eq("uploaded", false).and().isNotNull("filename_long").and().eq("compressed", false);
                            compress_recordings = sfUserTimes.query(qb1.prepare());
                            for (SFUserTime file : compress_recordings) {

                                send_count++;

                                // An existing file is handed to the asynchronous converter; a
                                // missing one is marked right away in the else branch.
                                File sourceFile = new File(file.getFilenameLong());

                                if (sourceFile.exists()) {
                                    // The callback runs when the conversion finishes, which may be
                                    // after doInBackground has returned; file is the loop's row
                                    // captured at that moment.
                                    IConvertCallback callback = new IConvertCallback() {
                                        @Override
                                        public void onSuccess(File convertedFile) {
                                            // The same id is written to both the notes table and
                                            // the time table, so the note and time row for a
                                            // recording are expected to share an id.
                                            UpdateBuilder<SFNotes, Integer> updateBuilder = sfNotes.updateBuilder();
                                            UpdateBuilder<SFUserTime, Integer> updateBuilder2 = sfUserTimes.updateBuilder();
                                            try {
                                                updateBuilder.where().eq("id", file.id);
                                                updateBuilder.updateColumnValue("uploaded", false);
                                                updateBuilder.updateColumnValue("compressed", true);
                                                updateBuilder.updateColumnValue("file_status", "COMPRESSED");
                                                // Replaces the extension after the last dot; for
                                                // example, a path ending in rec_12.3gp is stored as
                                                // rec_12.m4a. A path with no dot makes substring
                                                // throw, the catch below swallows it, and no row is
                                                // updated.
                                                String filename_new = file.getFilenameLong().substring(0, file.getFilenameLong().lastIndexOf('.'));
                                                updateBuilder.updateColumnValue("filename_long", filename_new + ".m4a");
                                                updateBuilder.update();

                                                updateBuilder2.where().eq("id", file.id);
                                                updateBuilder2.updateColumnValue("uploaded", false);
                                                updateBuilder2.updateColumnValue("compressed", true);
                                                updateBuilder2.updateColumnValue("file_status", "COMPRESSED");
                                                updateBuilder2.updateColumnValue("filename_long", filename_new + ".m4a");
                                                updateBuilder2.update();

                                                // file still holds the original path in memory,
                                                // because only the database row was changed, so this
                                                // deletes the unconverted source rather than the new
                                                // .m4a file.
                                                File toDeleteFile = new File(file.getFilenameLong());
                                                toDeleteFile.delete();
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Exception error) {
                                            UpdateBuilder<SFNotes, Integer> updateBuilder = sfNotes.updateBuilder();
                                            UpdateBuilder<SFUserTime, Integer> updateBuilder2 = sfUserTimes.updateBuilder();
                                            try {
                                                updateBuilder.where().eq("id", file.id);
                                                updateBuilder.updateColumnValue("uploaded", false);
                                                updateBuilder.updateColumnValue("compressed", true);
                                                updateBuilder.updateColumnValue("file_status", "COMPRESS FAIL");
                                                String filename_new = file.getFilenameLong().substring(0, file.getFilenameLong().lastIndexOf('.'));
                                                updateBuilder.updateColumnValue("filename_long", filename_new + ".m4a");
                                                updateBuilder.update();

                                                updateBuilder2.where().eq("id", file.id);
                                                updateBuilder2.updateColumnValue("uploaded", false);
                                                updateBuilder2.updateColumnValue("compressed", true);
                                                updateBuilder2.updateColumnValue("file_status", "COMPRESS FAIL");
                                                updateBuilder2.updateColumnValue("filename_long", filename_new + ".m4a");
                                                updateBuilder2.update();
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };

                                    // this here is the AsyncBg instance, because this call sits
                                    // outside the anonymous callback class.
                                    AndroidAudioConverter.with(this.mContext)
                                            // Your current audio file
                                            .setFile(sourceFile)
                                                    // Your desired audio format
                                            .setFormat(AudioFormat.M4A)
                                                    // A callback to know when conversion is finished
                                            .setCallback(callback)
                                                    // Start conversion
                                            .convert();
                                } else {
                                    // A missing source is marked compressed with status FILE NOT
                                    // FOUND, so it is not selected for compression again.
                                    UpdateBuilder<SFNotes, Integer> updateBuilder = sfNotes.updateBuilder();
                                    UpdateBuilder<SFUserTime, Integer> updateBuilder2 = sfUserTimes.updateBuilder();
                                    try {
                                        updateBuilder.where().eq("id", file.id);
                                        updateBuilder.updateColumnValue("uploaded", false);
                                        updateBuilder.updateColumnValue("compressed", true);
                                        updateBuilder.updateColumnValue("file_status", "FILE NOT FOUND");
                                        String filename_new = file.getFilenameLong().substring(0, file.getFilenameLong().lastIndexOf('.'));
                                        updateBuilder.updateColumnValue("filename_long", filename_new + ".m4a");
                                        updateBuilder.update();

                                        updateBuilder2.where().eq("id", file.id);
                                        updateBuilder2.updateColumnValue("uploaded", false);
                                        updateBuilder2.updateColumnValue("compressed", true);
                                        updateBuilder2.updateColumnValue("file_status", "FILE NOT FOUND");
                                        updateBuilder2.updateColumnValue("filename_long", filename_new + ".m4a");
                                        updateBuilder2.update();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception exServer) {
                            exServer.printStackTrace();
                        }

                        // Uploads run on a thread that is started and never joined, concurrently
                        // with the POST below and possibly after doInBackground has returned.
                        thread_upload = new Thread() {

                            @Override
                            public void run() {
                                try {
                                    QueryBuilder<SFUserTime, Integer> qb1 = sfUserTimes.queryBuilder();
                                    // Picks compressed, not yet uploaded rows that have a value in
                                    // filename_long_new, the path this thread reads and uploads.
                                    qb1.where().eq("uploaded", false).and().isNotNull("filename_long_new").and().eq("compressed", true);
                                    upload_recordings = sfUserTimes.query(qb1.prepare());
                                    FTPClient ftpClient = new FTPClient();
                                    ftpClient.setControlEncoding("UTF-8");
                                    ftpClient.connect("portal.example");
                                    ftpClient.login("FTP_USER", "FTP_PASSWORD");
                                    ftpClient.changeWorkingDirectory("/web/web/recordings/");
                                    // 250 is the FTP reply code for a completed file action, so
                                    // the transfer starts only if the change into the recordings
                                    // directory succeeded.
                                    if (ftpClient.getReplyString().contains("250")) {
                                        //explicitly specify the file transfer mode to binary
                                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                                        for (SFUserTime time : upload_recordings) {
                                            // Counted before the existence check, so missing files
                                            // are included in the returned count.
                                            send_count++;
                                            //getting the input stream of the file to be transferred
                                            File sourceFile = new File(time.filename_long_new);
                                            if (sourceFile.exists()) {
                                                InputStream inputStream = new BufferedInputStream(new FileInputStream(time.filename_long_new));
                                                // Passive mode applies to the data connection that
                                                // the next storeFile opens.
                                                ftpClient.enterLocalPassiveMode();
                                                //start transferring the file
                                                String[] string_arr = time.filename_long_new.split("/");
                                                // storeFile returns false when the server rejects
                                                // the transfer; the row then stays not uploaded and
                                                // is picked up again on the next sync.
                                                if (ftpClient.storeFile(string_arr[string_arr.length - 1], inputStream)) {
                                                    UpdateBuilder<SFUserTime, Integer> updateBuilder = sfUserTimes.updateBuilder();
                                                    updateBuilder.where().eq("id", time.id);
                                                    updateBuilder.updateColumnValue("uploaded", true);
                                                    updateBuilder.update();
                                                    File sourceFileDelete = new File(time.filename_long_new);
                                                    sourceFileDelete.delete();
                                                }
                                                //close the stream
                                                inputStream.close();
                                            } else {
                                                // A local file that no longer exists is marked
                                                // uploaded with status FTP FILE NOT FOUND, so it
                                                // leaves the upload query for good.
                                                try {
                                                    UpdateBuilder<SFUserTime, Integer> updateBuilder = sfUserTimes.updateBuilder();
                                                    updateBuilder.where().eq("id", time.id);
                                                    updateBuilder.updateColumnValue("uploaded", true);
                                                    updateBuilder.updateColumnValue("file_status", "FTP FILE NOT FOUND");
                                                    updateBuilder.update();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Reached whether or not the directory reply contained 250.
                                    ftpClient.logout();
                                    ftpClient.disconnect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread_upload.start();
                    }

                    // Gson turns each list into a JSON array string, or into the text null if that
                    // list was never queried.
                    Gson gson = new Gson();
                    String sf_list = gson.toJson(send_sf_list);
                    String sf_notes = gson.toJson(send_sf_notes);
                    String sf_user_time = gson.toJson(send_sf_user_time);
                    String sf_payout = gson.toJson(send_payout);
                    Date today = new Date();
                    // The timestamp is taken before the request, and the same value is stored as
                    // last_sync on success, so last_sync marks when the data was sent rather than
                    // when the reply arrived.
                    String sync_dt = gson.toJson(today);
                    postData.put("txtUsername", user.getUsername());
                    postData.put("txtPassword", user.getPass());
                    postData.put("sf_list", sf_list);
                    postData.put("sf_notes", sf_notes);
                    postData.put("sf_user_time", sf_user_time);
                    postData.put("sf_user_payout", sf_payout);
                    postData.put("last_sync", sync_dt);
                    // Combines version name and version code into one field separated by " | ".
                    postData.put("app_version", verName + " | " + verCode);
                    postData.put("device_make", Build.MANUFACTURER);
                    postData.put("device_model", Build.MODEL);
                    postData.put("android_version", Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT);
                    // Each map entry becomes one form parameter of the POST.
                    RequestParams params = new RequestParams(postData);

                    // This registration is static and affects every loopj client in the process;
                    // with zero retries set below, this client still never retries.
                    SyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
                    // SyncHttpClient runs the request on the calling thread and calls the handler
                    // on that thread before post returns, so updateDb runs here on the worker
                    // thread. The arguments leave the no-response workaround off and use ports 80
                    // and 443.
                    SyncHttpClient mClient = new SyncHttpClient(false, 80, 443);
                    mClient.cancelAllRequests(true);
                    mClient.cancelRequests(mContext, true);
                    // Zero retries, with a 60,000 ms gap between retries that never takes effect.
                    mClient.setMaxRetriesAndTimeout(0, 60000);
                    mClient.setMaxConnections(1);
                    mClient.setConnectTimeout(60000);
                    mClient.setResponseTimeout(60000);
                    mClient.setTimeout(60000);
                    // Only a JSON array reply reaches the overridden onSuccess. A reply that is a
                    // single JSON object goes to the handler's default object callback, which is
                    // not overridden here, so nothing is stored.
                    mClient.post("https://portal.example/api/syncs", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            resp = false;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            Boolean error = true;

                            try {
                                JSONObject obj = response.getJSONObject(0);
                                error = false;
                            } catch (JSONException e) {
                                error = true;
                                resp = false;
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // last_sync advances only when updateDb committed. The kk pattern
                            // writes hours from 1 to 24 and matches the parse pattern used at the
                            // start of the sync.
                            if (!error && updateDb(response)) {
                                SharedPreferences sharedPref = mContext.getSharedPreferences(
                                        "pl.caldezo.android.callbee.user", Context.MODE_PRIVATE);
                                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");

                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("last_sync", sdf1.format(today));
                                // apply writes the preference asynchronously, so the new value is
                                // visible in memory at once and reaches disk later.
                                editor.apply();
                                resp = true;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            resp = false;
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
                }
            }
        }
        // The sync result in resp does not affect this value; onPostExecute sees only how many
        // recordings were picked up.
        return send_count;
    }

    /**
     * Expects an array whose first element is the user object, with nested groups, projects,
     * statuses, user statuses and bases, plus lists with notes, payments and payouts. Everything
     * is parsed into the dao lists first. Then, table by table, the user's existing rows are
     * deleted and the parsed ones written, all inside one SQLite transaction. It returns true only
     * when every step succeeded and the transaction was committed.
     */
    public Boolean updateDb(JSONArray s_arr) {
        this.s_arr = s_arr;
        response = false;
        // The DAOs write through this same database, so their deletes and inserts join this
        // transaction and are rolled back together if it is not marked successful.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            try {
                // Clears parsing state left by a previous call, so a section missing from this
                // reply cannot reuse an earlier reply's arrays or dates.
                sf_user = null;
                sf_group = null;
                sf_project = null;
                sf_status = null;
                sf_list = null;
                sf_notes = null;
                sf_user_time = null;
                sf_user_status = null;
                sf_user_payment = null;
                sf_user_payout = null;
                sf_base = null;
                sf_user_obj = null;
                sf_group_obj = null;
                sf_project_obj = null;
                sf_status_obj = null;
                sf_list_obj = null;
                sf_list_history_obj = null;
                sf_notes_obj = null;
                sf_user_time_obj = null;
                sf_user_status_obj = null;
                sf_user_payout_obj = null;
                sf_base_obj = null;
                callback_time = null;
                updated = null;
                synced = null;
                created = null;
                note_date_time = null;
                created_sync = null;
                last_changed = null;

                sf_user = this.s_arr;
                sf_user_obj = sf_user.getJSONObject(0);
                // This id is used as the owner column on every entity built below and as the
                // filter for the deletes, so the replacement only touches rows belonging to this
                // user.
                user_id = sf_user_obj.getInt("id");
                g.setGlobalUserId(user_id);

                // getString throws JSONException for a missing key, which aborts the whole update;
                // only the SIP fields are optional, defaulting to "test" and false.
                int mysql_id = sf_user_obj.getInt("id");
                String username = sf_user_obj.getString("username");
                String first_name = sf_user_obj.getString("first_name");
                String last_name = sf_user_obj.getString("last_name");
                String phone_number = sf_user_obj.getString("phone_number");
                String cc_pass = sf_user_obj.getString("cc_pass");
                String rec_source = sf_user_obj.getString("rec_source");
                String payment_value = sf_user_obj.getString("payment_value");
                String mode = sf_user_obj.getString("mode");
                String middle_name = sf_user_obj.getString("middle_name");
                String email = sf_user_obj.getString("email");
                String street = sf_user_obj.getString("street");
                String house = sf_user_obj.getString("house");
                String apt = sf_user_obj.getString("apt");
                String city = sf_user_obj.getString("city");
                String postal_code = sf_user_obj.getString("postal_code");
                String sip_user = sf_user_obj.optString("sip_user", "test");
                String sip_pass = sf_user_obj.optString("sip_pass", "test");
                String sip_server = sf_user_obj.optString("sip_server", "test");
                Boolean sip = sf_user_obj.optBoolean("sip", false);
                // Fields that the reply does not carry are filled with empty strings.
                sf_user_rec = new SFUser(mysql_id, username, first_name, last_name, phone_number, cc_pass, rec_source, payment_value, mode, middle_name, email, "", "", "", street, house, apt, city, postal_code, "", "", "", "", "", "", sip_user, sip_pass, sip_server, sip);
                // Written immediately rather than batched, but still inside the transaction, so a
                // later failure rolls it back.
                sfUsers.createOrUpdate(sf_user_rec);

                sf_group = sf_user_obj.getJSONArray("sf_group");
                for (int i = 0; i < sf_group.length(); i++) {
                    sf_group_obj = sf_group.getJSONObject(i);
                    int mysql_group_id = sf_group_obj.getInt("id");
                    String name = sf_group_obj.getString("name");
                    String descr = sf_group_obj.getString("descr");

                    SFGroup group1 = new SFGroup(mysql_group_id, name, descr, user_id);
                    daoGroup.add(group1);

                    // Key for the join row built from the owner id, the user entity id and the
                    // group id; for example, ids 5, 5 and 7 give "5-5-7". The same join always
                    // produces the same key, so createOrUpdate can reuse it.
                    String rand_user_group = user_id + "-" + sf_user_rec.id + "-" + group1.id;

                    SFUserSFGroup gp1 = new SFUserSFGroup(rand_user_group, sf_user_rec, group1, user_id);

                    daoUserGroup.add(gp1);

                    // A project listed under two groups is built twice with the same id;
                    // createOrUpdate keeps whichever is written last, while each group still gets
                    // its own join row.
                    sf_project = sf_group_obj.getJSONArray("sf_project");
                    for (int j = 0; j < sf_project.length(); j++) {
                        sf_project_obj = sf_project.getJSONObject(j);

                        int mysql_project_id = sf_project_obj.getInt("id");
                        String name_project = sf_project_obj.getString("name");
                        String views = sf_project_obj.getString("views");
                        String comment = sf_project_obj.getString("comment");
                        String view_1_name = sf_project_obj.getString("view_1_name");
                        String view_2_name = sf_project_obj.getString("view_2_name");
                        String view_3_name = sf_project_obj.getString("view_3_name");
                        String view_4_name = sf_project_obj.getString("view_4_name");
                        String price = sf_project_obj.getString("price");
                        String form = sf_project_obj.getString("form");
                        String info = sf_project_obj.getString("info");
                        String type = sf_project_obj.getString("type");
                        String icon = sf_project_obj.getString("icon");
                        String level = sf_project_obj.getString("level");
                        String profit = sf_project_obj.getString("profit");
                        String short_name = sf_project_obj.getString("short_name");
                        String mode_project = sf_project_obj.getString("mode");
                        String price_limit = sf_project_obj.getString("price_limit");
                        String start_time = sf_project_obj.getString("start_time");
                        String end_time = sf_project_obj.getString("end_time");
                        // Unlike the user's SIP flag, the project's flag is required, and a
                        // missing sip key aborts the update; the SIP strings below default to an
                        // empty string.
                        Boolean sip_p = sf_project_obj.getBoolean("sip");
                        String sip_user_p = sf_project_obj.optString("sip_user");
                        String sip_pass_p = sf_project_obj.optString("sip_pass");
                        String sip_server_p = sf_project_obj.optString("sip_server");


                        SFProject project1 = new SFProject(mysql_project_id, name_project, views, comment, view_1_name, view_2_name, view_3_name, view_4_name, price, form, info, type, icon, level, profit, short_name, mode_project, price_limit, start_time, end_time, user_id, sip_p, sip_user_p, sip_pass_p, sip_server_p);
                        daoProject.add(project1);

                        // Composite key of owner id, group id and project id, following the same
                        // dash-separated scheme as the user-group key.
                        String rand_group_project = user_id + "-" + group1.id + "-" + project1.id;

                        SFGroupSFProject gp3 = new SFGroupSFProject(rand_group_project, group1, project1, user_id);

                        daoGroupProject.add(gp3);

                        sf_status = sf_project_obj.getJSONArray("sf_status");

                        // Statuses keep a reference to their project and also get a project-status
                        // join row keyed owner-project-status.
                        for (int k = 0; k < sf_status.length(); k++) {
                            sf_status_obj = sf_status.getJSONObject(k);
                            int mysql_status_id = sf_status_obj.getInt("id");
                            String nameStatus = sf_status_obj.getString("name");
                            String viewsStatus = sf_status_obj.getString("views");
                            String to_viewsStatus = sf_status_obj.getString("to_views");
                            String type_status = sf_status_obj.getString("type");
                            int position = sf_status_obj.getInt("position");
                            String tint2 = sf_status_obj.getString("tint");
                            Boolean show_date = sf_status_obj.getBoolean("show_date");
                            Boolean show_time = sf_status_obj.getBoolean("show_time");
                            String add_date = sf_status_obj.getString("add_date");
                            String add_time = sf_status_obj.getString("add_time");
                            String call_limit = sf_status_obj.getString("call_limit");
                            // The message settings are optional, with empty text and false
                            // switches when absent; the remaining status fields are required.
                            String status_email = sf_status_obj.optString("email", "");
                            Boolean email_on = sf_status_obj.optBoolean("send_email", false);
                            String sms = sf_status_obj.optString("sms", "");
                            Boolean sms_on = sf_status_obj.optBoolean("send_sms", false);
                            String mms = sf_status_obj.optString("mms", "");
                            Boolean mms_on = sf_status_obj.optBoolean("send_mms", false);
                            String voice = sf_status_obj.optString("voice", "");
                            Boolean voice_on = sf_status_obj.optBoolean("send_voice", false);
                            Boolean force_form = sf_status_obj.getBoolean("force_form");
                            String payment_value_status = sf_status_obj.getString("payment_value");
                            Boolean success_status = sf_status_obj.getBoolean("success");

                            SFStatus status1 = new SFStatus(mysql_status_id, nameStatus, viewsStatus, to_viewsStatus, type_status, position, tint2, show_date, show_time, add_date, add_time, call_limit, status_email, email_on, sms, sms_on, mms, mms_on, voice, voice_on, force_form, payment_value_status, user_id, project1, success_status);
                            daoStatus.add(status1);

                            String rand_post_status = user_id + "-" + project1.id + "-" + status1.id;

                            SFProjectSFStatus gp4 = new SFProjectSFStatus(rand_post_status, project1, status1, user_id);

                            daoProjectStatus.add(gp4);
                        }

                        // User status ids are read as strings, unlike the integer ids of the other
                        // entities.
                        sf_user_status = sf_project_obj.getJSONArray("sf_user_status");
                        for (int l = 0; l < sf_user_status.length(); l++) {
                            sf_user_status_obj = sf_user_status.getJSONObject(l);
                            String mysql_user_status_id = sf_user_status_obj.getString("id");
                            String mysql_user_status_name = sf_user_status_obj.getString("name");

                            SFUserStatus user_status = new SFUserStatus(mysql_user_status_id, mysql_user_status_name, project1, user_id);
                            daoUserStatus.add(user_status);
                        }

                        // Each base only records its id and links to the enclosing group and
                        // project.
                        sf_base = sf_project_obj.getJSONArray("sf_base");
                        for (int m = 0; m < sf_base.length(); m++) {
                            sf_base_obj = sf_base.getJSONObject(m);
                            int mysql_base_id = sf_base_obj.getInt("id");
                            SFBase base = new SFBase(mysql_base_id, group1, project1, user_id);
                            daoBase.add(base);
                        }
                    }
                }
                sf_list = sf_user_obj.getJSONArray("sf_list");
                for (int i = 0; i < sf_list.length(); i++) {
                    // Reset for every entry, so a date that is null or fails to parse does not
                    // inherit the previous entry's value.
                    callback_time = null;
                    updated = null;
                    synced = null;
                    created_sync = null;
                    last_changed = null;

                    sf_list_obj = sf_list.getJSONObject(i);

                    int list_id = sf_list_obj.getInt("id");
                    String list_first_name = sf_list_obj.getString("first_name");
                    String list_last_name = sf_list_obj.getString("last_name");
                    String name = sf_list_obj.getString("name");
                    String list_phone_number = sf_list_obj.getString("phone_number");
                    String list_email = sf_list_obj.getString("email");
                    String views = sf_list_obj.getString("views");
                    String status_id = sf_list_obj.getString("status");
                    try {
                        // org.json returns the text "null" for a JSON null, hence the string
                        // comparison. substring(0,19) keeps the date and time and drops any
                        // fraction or zone suffix, and the result is read in the device's default
                        // time zone. A parse error skips the remaining dates of this entry but
                        // does not fail the update, because response is set to true again at the
                        // end.
                        if (!sf_list_obj.getString("callback_time").equals("null")) {
                            callback_time = dateFormat_new.parse((sf_list_obj.getString("callback_time")).substring(0,19));
                        }
                        if (!sf_list_obj.getString("updated").equals("null")) {
                            updated = dateFormat_new.parse((sf_list_obj.getString("updated")).substring(0,19));
                        }
                        if (!sf_list_obj.getString("synced").equals("null")) {
                            synced = dateFormat_new.parse((sf_list_obj.getString("synced")).substring(0,19));
                        }
                        if (!sf_list_obj.getString("created").equals("null")) {
                            created_sync = dateFormat_new.parse((sf_list_obj.getString("created")).substring(0,19));
                        }
                        if (!sf_list_obj.getString("last_changed").equals("null")) {
                            last_changed = dateFormat_new.parse((sf_list_obj.getString("last_changed")).substring(0,19));
                        }
                    } catch (ParseException e) {
                        response = false;
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String closed_status = sf_list_obj.getString("closed_status");
                    String descr = sf_list_obj.getString("descr");
                    String sf_base_id = sf_list_obj.getString("sf_base_id");
                    String call_count = sf_list_obj.getString("call_count");
                    String status_count = sf_list_obj.getString("status_count");
                    String sf_base_name = sf_list_obj.getString("sf_base_name");
                    String list_payment_value = sf_list_obj.getString("payment_value");
                    String project = sf_list_obj.getString("project");
                    Boolean success = sf_list_obj.getBoolean("success");
                    // The parsed dates and the user entity are stored on the list row; this row is
                    // later the owner of its notes.
                    SFList list_rec = new SFList(list_id, sf_user_rec, list_first_name, list_last_name, name, list_phone_number, list_email, views, status_id, callback_time, last_changed, created_sync, false, synced, false, closed_status, descr, null, sf_base_id, null, call_count, null, null, null, null, status_count, sf_base_name, true, null, list_payment_value, project, user_id, success);

                    daoList.add(list_rec);

                    // Notes are optional per list entry; an entry without them simply contributes
                    // no notes.
                    if (sf_list_obj.has("sf_notes")) {
                        sf_notes = sf_list_obj.getJSONArray("sf_notes");
                        for (int j = 0; j < sf_notes.length(); j++) {
                            // Reset for each note so that a missing date stays null instead of
                            // reusing the previous note's date.
                            note_date_time = null;
                            sf_notes_obj = sf_notes.getJSONObject(j);
                            try {
                                if (!sf_notes_obj.getString("note_datetime").equals("null")) {
                                    note_date_time = dateFormat_new.parse((sf_notes_obj.getString("note_datetime")).substring(0,19));
                                }
                            } catch (ParseException e) {
                                response = false;
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The note's id comes from remote_id rather than id.
                            int note_id = sf_notes_obj.getInt("remote_id");
                            String note = sf_notes_obj.getString("note");
                            String type = sf_notes_obj.getString("status");
                            // The view name and call id come from the current global state, not
                            // from the reply, so every note in this sync gets the same values.
                            String view = g.getGlobalProjectCurrentViewName();
                            String project1 = sf_notes_obj.getString("project");
                            String payment_value1 = sf_notes_obj.getString("payment_value");
                            String filename = sf_notes_obj.getString("filename");
                            String filename_long = sf_notes_obj.getString("filename_long");

                            // user_text is filled with the same filename_long value as the field
                            // above.
                            String user_text = sf_notes_obj.getString("filename_long");
                            String call_unique = g.getCallId();
                            Boolean compressed = sf_notes_obj.getBoolean("compressed");
                            Boolean uploaded_record = sf_notes_obj.getBoolean("uploaded");
                            SFNotes notes = new SFNotes(note_id, note, sf_user_rec, list_rec, note_date_time, type, true, view, project1, payment_value1, filename, filename_long, user_text, "", user_id, call_unique, compressed, uploaded_record);
                            daoNotes.add(notes);
                        }
                    }
                }

                // Payments are read from the user object's "sf_notes" array; the status value
                // fills both action and status, and the three date arguments all receive the note
                // date.
                sf_user_payment = sf_user_obj.getJSONArray("sf_notes");
                for (int k = 0; k < sf_user_payment.length(); k++) {

                    note_date_time = null;
                    sf_user_payment_obj = sf_user_payment.getJSONObject(k);
                    try {
                        if (!sf_user_payment_obj.getString("note_datetime").equals("null")) {
                            note_date_time = dateFormat_new.parse((sf_user_payment_obj.getString("note_datetime")).substring(0,19));
                        }
                    } catch (ParseException e) {
                        response = false;
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int default_id = sf_user_payment_obj.getInt("id");

                    String user_action = sf_user_payment_obj.getString("status");
                    String user_status = sf_user_payment_obj.getString("status");
                    String user_info = sf_user_payment_obj.getString("project");
                    String user_payment_value = sf_user_payment_obj.getString("payment_value");

                    SFUserPayment payment = new SFUserPayment(default_id, sf_user_rec, note_date_time, note_date_time, note_date_time, user_action, null, user_status, user_info, user_payment_value, user_id);

                    daoUserPayment.add(payment);
                }

                sf_user_payout = sf_user_obj.getJSONArray("sf_user_payout");
                for (int m = 0; m < sf_user_payout.length(); m++) {

                    sf_user_payout_obj = sf_user_payout.getJSONObject(m);
                    // Reset for each payout so that an unparsable action_date leaves null instead
                    // of the previous payout's date.
                    payout_date_time = null;

                    try {
                        if (!sf_user_payout_obj.getString("action_date").equals("null")) {
                            payout_date_time = dateFormat_new.parse((sf_user_payout_obj.getString("action_date")).substring(0,19));
                        }
                    } catch (ParseException e) {
                        response = false;
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // As with notes, the payout's id comes from remote_id.
                    int remote_id = sf_user_payout_obj.getInt("remote_id");
                    String action = sf_user_payout_obj.getString("action");
                    String status = sf_user_payout_obj.getString("status");
                    String payout_payment_value = sf_user_payout_obj.getString("payment_value");

                    SFUserPayout payout = new SFUserPayout(remote_id, sf_user_rec, payout_date_time, payout_date_time, payout_date_time, action, status, payout_payment_value, user_id);
                    daoUserPayout.add(payout);
                }

                // Replacement pattern used for every table below: read this user's current rows,
                // then in one batch delete them all and write the parsed ones. For example, if
                // local payouts are 1, 2 and 3 and the reply holds 2 and 4, only 2 and 4 remain
                // afterward.
                final List<SFUserPayout> all_user_payout = sfUserPayout.queryBuilder().where().eq("user_id", user_id).query();
                sfUserPayout.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserPayout p : all_user_payout) {
                            sfUserPayout.delete(p);
                        }
                        for (SFUserPayout p : daoUserPayout) {
                            sfUserPayout.createOrUpdate(p);
                        }
                        return null;
                    }
                });

                // Same replace step for payments.
                List<SFUserPayment> all_user_payment = sfUserPayment.queryBuilder().where().eq("user_id", user_id).query();
                sfUserPayment.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserPayment p : all_user_payment) {
                            sfUserPayment.delete(p);
                        }
                        for (SFUserPayment p : daoUserPayment) {
                            sfUserPayment.createOrUpdate(p);
                        }
                        return null;
                    }
                });


                // All of the user's list rows are removed, including any still marked unsent, and
                // the reply's rows take their place.
                final List<SFList> all_list = sfLists.queryBuilder().where().eq("user_id", user_id).query();
                sfLists.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFList c : all_list) {
                            sfLists.delete(c);
                        }
                        for (SFList c : daoList) {
                            sfLists.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                // Notes are replaced after their lists, so the rows they point to already exist in
                // their new form.
                final List<SFNotes> all_notes = sfNotes.queryBuilder().where().eq("user_id", user_id).query();
                sfNotes.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFNotes c : all_notes) {
                            sfNotes.delete(c);
                        }
                        for (SFNotes c : daoNotes) {
                            sfNotes.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                // Groups are written before the user-group join rows that reference them.
                final List<SFGroup> all_group = sfGroups.queryBuilder().where().eq("user_id", user_id).query();
                sfGroups.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFGroup c : all_group) {
                            sfGroups.delete(c);
                        }
                        for (SFGroup c : daoGroup) {
                            sfGroups.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                final List<SFUserSFGroup> all_user_group = sfUsersfGroups.queryBuilder().where().eq("user_id", user_id).query();
                sfUsersfGroups.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserSFGroup c : all_user_group) {
                            sfUsersfGroups.delete(c);
                        }
                        for (SFUserSFGroup c : daoUserGroup) {
                            sfUsersfGroups.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                // Projects are written before the group-project join rows, and statuses before the
                // project-status join rows further down.
                final List<SFProject> all_project = sfProjects.queryBuilder().where().eq("user_id", user_id).query();
                sfProjects.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFProject c : all_project) {
                            sfProjects.delete(c);
                        }
                        for (SFProject c : daoProject) {
                            sfProjects.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                final List<SFGroupSFProject> all_group_project = sfGroupsSFProjects.queryBuilder().where().eq("user_id", user_id).query();
                sfGroupsSFProjects.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFGroupSFProject c : all_group_project) {
                            sfGroupsSFProjects.delete(c);
                        }
                        for (SFGroupSFProject c : daoGroupProject) {
                            sfGroupsSFProjects.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                final List<SFStatus> all_status = sfStatuses.queryBuilder().where().eq("user_id", user_id).query();
                sfStatuses.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFStatus c : all_status) {
                            sfStatuses.delete(c);
                        }
                        for (SFStatus c : daoStatus) {
                            sfStatuses.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                final List<SFProjectSFStatus> all_project_status = sfProjectsSFStatuses.queryBuilder().where().eq("user_id", user_id).query();
                sfProjectsSFStatuses.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFProjectSFStatus c : all_project_status) {
                            sfProjectsSFStatuses.delete(c);
                        }
                        for (SFProjectSFStatus c : daoProjectStatus) {
                            sfProjectsSFStatuses.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                // User statuses and bases are replaced last; each set is still limited to this
                // user's rows.
                final List<SFUserStatus> all_user_status = sfUserStatus.queryBuilder().where().eq("user_id", user_id).query();
                sfUserStatus.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFUserStatus c : all_user_status) {
                            sfUserStatus.delete(c);
                        }
                        for (SFUserStatus c : daoUserStatus) {
                            sfUserStatus.createOrUpdate(c);
                        }
                        return null;
                    }
                });

                final List<SFBase> all_base = sfBase.queryBuilder().where().eq("user_id", user_id).query();
                sfBase.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (SFBase c : all_base) {
                            sfBase.delete(c);
                        }
                        for (SFBase c : daoBase) {
                            sfBase.createOrUpdate(c);
                        }
                        return null;
                    }
                });
                // Only reached when parsing and every batch finished without an exception; this
                // value is what commits the transaction below.
                response = true;
            } catch (JSONException e) {
                response = false;
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without this mark, endTransaction rolls back. For example, a JSONException while
            // parsing payouts undoes the user row already written, and no delete or insert takes
            // effect.
            if (response) {
                db.setTransactionSuccessful();
            }
        } finally {
            // Always ends the transaction, even after an unexpected exception, so the database is
            // not left inside an open transaction.
            db.endTransaction();
        }
        return response;
    }
}
