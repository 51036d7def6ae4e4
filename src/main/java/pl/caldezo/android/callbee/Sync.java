/*
 * Runs as a started Android service that polls a sync server and keeps a local ORMLite database in
 * step with it. A Timer on its own thread checks every 20 seconds that the server accepts a
 * connection. If Globals allows sync, it begins a three-step chain of Volley POSTs: fetch the last
 * sync time, upload local changes made since then, and download the user's data. During the upload
 * step, call recordings go over FTP on a separate thread. The download step writes groups,
 * projects, statuses, bases, lists and notes into the database. Each step starts the next from its
 * response callback, and the steps share the DAO fields, date formats, lastSync and the send_
 * lists.
 */
package pl.caldezo.android.callbee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started-only service: onBind gives no binder, and START_STICKY lets the system recreate it after
 * it is killed, at which point onStartCommand sets everything up again.
 */
public class Sync extends Service {

    /**
     * Each flag is set true or false by the Volley callbacks of its request and returned by the
     * method that queues that request; since callbacks arrive later, a method returns the value
     * left by the previous request of its kind, or false before any answer.
     */
    Boolean lastSyncAnswered = false;
    Boolean sendSyncAnswered = false;
    Boolean getSyncAnswered = false;

    /**
     * Shared singleton supplying the credentials, the user id and the allow-sync switch read on
     * every tick.
     */
    Globals g = Globals.getInstance();
    DatabaseHelper dbHelper;

    /**
     * Form fields for the last-sync and user-download requests; both write the same three keys
     * with the same values, so one map serves both, while postData_to carries the upload form.
     */
    HashMap postData = new HashMap();
    HashMap postData_to = new HashMap();
    /**
     * Set from the last-sync response and used as the lower bound of every changed-since query in
     * postSendSync.
     */
    Date lastSync;
    /**
     * Null until the first start; once it is set, later starts return early.
     */
    Timer timer;
    /**
     * Created once per service; Volley delivers responses on the main thread, so all three
     * response handlers, including the database work they do, run there.
     */
    RequestQueue queue;

    /**
     * The DAOs are fetched once from the helper in onStartCommand and are null before that, so no
     * sync method may run earlier.
     */
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFUserStatus, Integer> sfUserStatus;
    RuntimeExceptionDao<SFBase, Integer> sfBase;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;

    /**
     * Reachability probe: returns true only if a connection to url opens within timeout
     * milliseconds. Any failure, including an unknown host or a malformed url, is reported to ACRA
     * and yields false; nothing is read from the connection.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try {
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (UnknownHostException e) {
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One timer polls for the service's life; a further start adds none.
        if (timer != null) {
            // A repeated start returns here without touching the DAOs, the queue or the date
            // formats, which keep their first values.
            return START_STICKY;
        }

        // permitAll lifts StrictMode checks for the calling main thread, where Volley delivers
        // responses, so the database queries and writes made in those callbacks are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();

        StrictMode.setThreadPolicy(policy);


        // The first pattern has a double quote at each end, so it parses the last-sync response
        // body as a quoted string without stripping it; the second parses unquoted date fields
        // from the user download. A single H accepts one- or two-digit hours. The offset is
        // literal text, so no zone is read from it and parsing uses the device's default zone.
        dateFormat = new SimpleDateFormat("\"yyyy-MM-dd'T'H:mm:ss'+0200\"'");
        dateFormat_to = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'+0200'");

        // Obtains the shared ORMLite helper; releaseHelper in onDestroy balances this call.
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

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
        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();
        queue = Volley.newRequestQueue(this);


        // sync every 20 seconds while the server is reachable and sync is allowed
        TimerTask task = new TimerTask() {

            // Runs on the Timer's own thread, so the blocking probe, which can take up to 10000
            // ms, never holds up the main thread.
            public void run() {

                if(isConnectedToServer("https://sync.example", 10000)) {

                    if (g.getAllowSync()) {

                        // Only queues the first request; the rest of the chain follows from
                        // response callbacks, so a tick may begin while an earlier tick's chain is
                        // still in flight.
                        postLoginLastSync();
                    }

                }
            }
        };

        timer = new Timer();
        // First run at once, then every 20000 ms; schedule is fixed-delay, so a late run pushes
        // later ones back instead of bunching them up.
        timer.schedule(task, 0, 20000);

        return START_STICKY;
    }

    /**
     * Step one: posts the username, password and the android marker, and on success parses the
     * reply into lastSync before moving to postSendSync. A reply that does not match dateFormat is
     * reported and ends the chain for this tick; a network error only clears the flag, and nothing
     * further runs.
     */
    public Boolean postLoginLastSync() {

        postData.put("txtUsername", g.getGlobalUsername());
        postData.put("txtPassword", g.getGlobalPassword());
        postData.put("mobile", "android");

        StringRequest sr = new StringRequest(Request.Method.POST, "https://sync.example/api/lastsyncs", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                lastSyncAnswered = true;
                try {
                    // lastSync must be set before postSendSync runs, because all its queries
                    // compare against it.
                    lastSync = dateFormat.parse(response);
                    postSendSync();
                } catch (ParseException e) {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                lastSyncAnswered = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                return postData;
            }
        };

        queue.add(sr);

        return lastSyncAnswered;
    }

    /**
     * Filled by the queries in postSendSync and serialized into the upload form; when a query
     * throws, these keep the previous tick's results, or stay null on the first tick.
     */
    List<SFList> send_sf_list;
    /**
     * The upload thread reads this field when its loop starts, so a later tick reassigning it
     * changes what a still-pending thread iterates.
     */
    List<SFUserTime> send_sf_user_time;
    List<SFListHistory> send_sf_list_history;
    List<SFNotes> send_sf_notes;
    SFUser send_sf_user;

    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormat_to;


    /**
     * Step two: collects the current user's lists updated after lastSync and the user times and
     * notes created after it, then starts the recording upload on a separate thread. It then posts
     * the serialized rows with a new sync mark. Only a successful reply calls postGetSync; the
     * upload thread's outcome has no bearing on that.
     */
    public Boolean postSendSync() {


        try {
            QueryBuilder<SFUser, Integer> queryBuilder_user = sfUsers.queryBuilder();
            // This user filter is joined into each of the following queries, so only rows tied to
            // the global user id are sent.
            queryBuilder_user.where().eq("id", g.getGlobalUserId());

            QueryBuilder<SFList, Integer> queryBuilder_lists = sfLists.queryBuilder();
            queryBuilder_lists.join(queryBuilder_user);
            // Strictly greater than, so a row whose time equals lastSync exactly is not sent.
            queryBuilder_lists.where().gt("updated", lastSync);
            send_sf_list = sfLists.query(queryBuilder_lists.prepare());

            QueryBuilder<SFUserTime, Integer> queryBuilder_sf_user_times = sfUserTimes.queryBuilder();
            queryBuilder_sf_user_times.leftJoin(queryBuilder_user);
            // User times and notes are matched on their creation time, so later edits to older
            // rows are not picked up; lists use their updated column instead.
            queryBuilder_sf_user_times.where().gt("created", lastSync);
            send_sf_user_time = sfUserTimes.query(queryBuilder_sf_user_times.prepare());

            QueryBuilder<SFNotes, Integer> queryBuilder_notes = sfNotes.queryBuilder();
            queryBuilder_notes.join(queryBuilder_user);
            queryBuilder_notes.where().gt("created", lastSync);
            send_sf_notes = sfNotes.query(queryBuilder_notes.prepare());

            if (send_sf_user != null) {
                g.setGlobalUserId(send_sf_user.getId());
            }
        } catch (SQLException e) {
            // The username goes in as custom data so a failure can be tied to an account; the
            // method goes on with whatever the send_ fields already held.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }


        // uploads call recordings over FTP and marks them as uploaded
        class MyThread implements Runnable {

            /**
             * Connects, logs in and moves to the recordings directory, and uploads only if that
             * reply contains 250, logging out afterwards. Each user time with a filename is
             * streamed in binary mode from its filename_long path and stored under the last
             * segment of filename, so dir/rec.wav is stored as rec.wav. A successful store marks
             * that row uploaded in the database.
             */
            public void run() {
                try {

                    FTPClient ftpClient = new FTPClient();
                    ftpClient.setControlEncoding("UTF-8");

                    try {
                        ftpClient.connect("sync.example");
                        ftpClient.login("FTP_USER", "FTP_PASSWORD");
                        ftpClient.changeWorkingDirectory("/web/web/recordings/");
                        // 250: directory change accepted
                        if (ftpClient.getReplyString().contains("250")) {
                            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                            // A null send_sf_user_time throws here, and the outer catch reports it
                            // like any other failure.
                            for (SFUserTime sf_user_time : send_sf_user_time) {

                                if (sf_user_time.filename != null) {

                                    BufferedInputStream buffIn = null;
                                    buffIn = new BufferedInputStream(new FileInputStream(sf_user_time.filename_long));

                                    // Passive mode is set before each transfer, so the client
                                    // opens the data connection itself.
                                    ftpClient.enterLocalPassiveMode();

                                    String tmp_filename = sf_user_time.filename;
                                    String[] tmp_filename_array = tmp_filename.split("/");

                                    boolean result = false;

                                    result = ftpClient.storeFile(tmp_filename_array[tmp_filename_array.length - 1], buffIn);
                                    if (result) {

                                        try {
                                            UpdateBuilder<SFUserTime, Integer> updateBuilder_sf_user_times = sfUserTimes.updateBuilder();
                                            // Matched by id, so only the row just stored is
                                            // flagged; the objects already serialized for this
                                            // tick's upload form keep their earlier uploaded
                                            // value.
                                            updateBuilder_sf_user_times.where().eq("id", sf_user_time.id);
                                            updateBuilder_sf_user_times.updateColumnValue("uploaded", true);
                                            updateBuilder_sf_user_times.update();
                                        } catch (SQLException e) {
                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }


                                    }
                                    buffIn.close();
                                }
                            }
                            ftpClient.logout();
                            ftpClient.disconnect();
                        }

                    } catch (SocketException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);

                    } catch (UnknownHostException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);

                    } catch (IOException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);

                    } finally {
                        // Also covers the paths that skip logout, such as a reply without 250 or
                        // an exception in the middle of the uploads.
                        if (ftpClient.isConnected()) {
                            ftpClient.disconnect();
                        }
                    }
                } catch (Exception e) {
                    ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();

                }
            }
        }
        // The thread is not joined; the POST below is queued at once and runs alongside the
        // transfers.
        Thread thread_upload = new Thread(new MyThread());

        thread_upload.start();

        // Gson turns a null list into the text null, so even with no query results on the first
        // tick all four fields are still sent.
        Gson gson = new Gson();
        String sf_list = gson.toJson(send_sf_list);
        String sf_notes = gson.toJson(send_sf_notes);
        String sf_user_time = gson.toJson(send_sf_user_time);
        // The current device time becomes the sync mark the server receives.
        String last_sync = gson.toJson(new Date());

        postData_to.put("txtUsername", g.getGlobalUsername());
        postData_to.put("txtPassword", g.getGlobalPassword());
        postData_to.put("sf_list", sf_list);
        postData_to.put("sf_notes", sf_notes);
        postData_to.put("sf_user_time", sf_user_time);
        postData_to.put("last_sync", last_sync);



        StringRequest sr = new StringRequest(Request.Method.POST, "https://sync.example/api/androids", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply body is ignored; any successful response moves the chain on to the
                // download step.
                sendSyncAnswered = true;

                postGetSync();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendSyncAnswered = false;

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                return postData_to;
            }
        };

        queue.add(sr);
        return sendSyncAnswered;
    }

    int user_id;

    /**
     * Step three: posts the same credentials as step one and imports the returned user tree with
     * createOrUpdate, so rows whose id is already stored are overwritten rather than duplicated.
     * The import has no transaction: a missing required key throws JSONException partway, and
     * everything written before it stays.
     */
    public Boolean postGetSync() {

        postData.put("txtUsername", g.getGlobalUsername());
        postData.put("txtPassword", g.getGlobalPassword());
        postData.put("mobile", "android");
        StringRequest sr = new StringRequest(Request.Method.POST, "https://sync.example/api/users", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Quick check that the body carries user data; a reply without id anywhere skips
                // both the import and the broadcast but still sets the flag true.
                if (response.contains("id")) {

                    JSONArray jsonresponse = null;
                    try {
                        jsonresponse = new JSONArray(response);
                    } catch (JSONException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                        // An unparsable body returns before the broadcast and before the flag is
                        // touched, so the flag keeps its previous value.
                        return;
                    }
                    try {


                        // Only the first array element is read, and its id becomes the global user
                        // id used by every row written below.
                        JSONObject c = jsonresponse.getJSONObject(0);
                        user_id = c.getInt("id");
                        g.setGlobalUserId(user_id);
                        // Keys read with getString are required; those read with optString or
                        // optBoolean fall back to the given defaults when absent.
                        SFUser user = new SFUser(c.getInt("id"), c.getString("username"), c.getString("first_name"), c.getString("last_name"), c.getString("phone_number"), c.getString("cc_pass"), c.getString("rec_source"), c.getString("payment_value"), c.getString("mode"), c.getString("middle_name"), c.getString("email"), "", "", "", c.getString("street"), c.getString("house"), c.getString("apt"), c.getString("city"), c.getString("postal_code"), "", "", "", "", "", "", c.optString("sip_user","test"), c.optString("sip_pass","test"), c.optString("sip_server","test"), c.optBoolean("sip",false));
                        sfUsers.createOrUpdate(user);
                        JSONArray sf_groups = c.getJSONArray("sf_group");
                        // Declared outside the group loop, so each base below is linked to the
                        // last project built so far: this group's last one, the previous group's
                        // last one if this group has none, or null before any project.
                        SFProject project = null;
                        for (int i = 0; i < sf_groups.length(); i++) {
                            JSONObject sf_group = sf_groups.getJSONObject(i);
                            SFGroup group = new SFGroup(sf_group.getInt("id"), sf_group.getString("name"), sf_group.getString("descr"), g.getGlobalUserId());
                            sfGroups.createOrUpdate(group);
                            // Link rows get a composite key of the user id and the two linked ids,
                            // so user 7 in group 3 gives 7-7-3 and a repeated import updates the
                            // same row.
                            SFUserSFGroup user_group = new SFUserSFGroup(user_id + "-" + user.id + "-" + group.id, user, group, user_id);
                            sfUsersfGroups.createOrUpdate(user_group);

                            JSONArray sf_projects = sf_group.getJSONArray("sf_project");
                            for (int c_projects = 0; c_projects < sf_projects.length(); c_projects++) {
                                JSONObject sf_project = sf_projects.getJSONObject(c_projects);

                                project = new SFProject(sf_project.getInt("id"), sf_project.getString("name"), sf_project.getString("views"), sf_project.getString("comment"), sf_project.getString("view_1_name"), sf_project.getString("view_2_name"), sf_project.getString("view_3_name"), sf_project.getString("view_4_name"), sf_project.getString("price"), sf_project.getString("form"), sf_project.getString("info"), sf_project.getString("type"), sf_project.getString("icon"), sf_project.getString("level"), sf_project.getString("profit"), sf_project.getString("short_name"), sf_project.getString("mode"), sf_project.getString("price_limit"), sf_project.getString("start_time"), sf_project.getString("end_time"), user_id, sf_project.getBoolean("sip"), sf_project.optString("sip_user", "test"), sf_project.optString("sip_pass", "test"), sf_project.optString("sip_server", "test"));

                                sfProjects.createOrUpdate(project);

                                // For user 7, group 3 and project 12 the key is 7-3-12.
                                SFGroupSFProject group_project = new SFGroupSFProject(user_id + "-" + group.id + "-" + project.id, group, project, user_id);
                                sfGroupsSFProjects.createOrUpdate(group_project);


                                JSONArray sf_statuses = sf_project.getJSONArray("sf_status");
                                for (int c_statuses = 0; c_statuses < sf_statuses.length(); c_statuses++) {
                                    JSONObject sf_status = sf_statuses.getJSONObject(c_statuses);
                                    SFStatus status = new SFStatus(sf_status.getInt("id"), sf_status.getString("name"), sf_status.getString("views"), sf_status.getString("to_views"), sf_status.getString("type"), sf_status.getInt("position"), sf_status.getString("tint"), sf_status.getBoolean("show_date"), sf_status.getBoolean("show_time"), sf_status.getString("add_date"), sf_status.getString("add_time"), sf_status.getString("call_limit"), sf_status.optString("email", ""), sf_status.optBoolean("send_email", false), sf_status.optString("sms", ""), sf_status.optBoolean("send_sms", false), sf_status.optString("mms", ""), sf_status.optBoolean("send_mms", false), sf_status.optString("voice", ""), sf_status.optBoolean("send_voice", false), sf_status.getBoolean("force_form"), sf_status.getString("payment_value"), user_id, project, sf_status.getBoolean("success"));
                                    sfStatuses.createOrUpdate(status);
                                    SFProjectSFStatus project_status = new SFProjectSFStatus(user_id + "-" + project.id + "-" + status.id, project, status, user_id);
                                    sfProjectsSFStatuses.createOrUpdate(project_status);
                                }
                                JSONArray sf_user_statuses = sf_project.getJSONArray("sf_user_status");
                                for (int c_user_statuses = 0; c_user_statuses < sf_user_statuses.length(); c_user_statuses++) {
                                    JSONObject sf_user_status = sf_user_statuses.getJSONObject(c_user_statuses);
                                    // User statuses are keyed by the id read as a string, unlike
                                    // the integer ids used elsewhere.
                                    SFUserStatus status = new SFUserStatus(sf_user_status.getString("id"), sf_user_status.getString("name"), project, user_id);
                                    sfUserStatus.createOrUpdate(status);
                                }
                            }
                            JSONArray sf_bases = sf_group.getJSONArray("sf_base");
                            for (int c_base = 0; c_base < sf_bases.length(); c_base++) {
                                JSONObject sf_base = sf_bases.getJSONObject(c_base);
                                SFBase base = new SFBase(sf_base.getInt("id"), group, project, user_id);
                                sfBase.createOrUpdate(base);
                            }
                        }

                        SFList list = null;
                        // Lists sit directly under the user object rather than under groups, and
                        // each is linked to the user built above.
                        JSONArray sf_lists = c.getJSONArray("sf_list");
                        Date tmp_note_datetime = null;
                        for (int c_lists = 0; c_lists < sf_lists.length(); c_lists++) {
                            JSONObject sf_list = sf_lists.getJSONObject(c_lists);
                            Date tmp_callback_time = null;
                            Date tmp_updated = null;
                            Date tmp_synced = null;
                            Date tmp_created = null;

                            try {

                                // org.json's getString returns the text null for a JSON null, so
                                // that text marks an absent date. All four parses share one try,
                                // so a malformed date leaves that date and every later one in this
                                // row null.
                                if (!sf_list.getString("callback_time").equals("null"))
                                    tmp_callback_time = dateFormat_to.parse(sf_list.getString("callback_time"));

                                if (!sf_list.getString("updated").equals("null"))
                                    tmp_updated = dateFormat_to.parse(sf_list.getString("updated"));

                                if (!sf_list.getString("synced").equals("null"))
                                    tmp_synced = dateFormat_to.parse(sf_list.getString("synced"));

                                if (!sf_list.getString("created").equals("null"))
                                    tmp_created = dateFormat_to.parse(sf_list.getString("created"));

                            } catch (ParseException e) {
                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }

                            // A list whose id is already stored is overwritten with the server's
                            // copy, including any local changes not yet uploaded.
                            list = new SFList(sf_list.getInt("id"), user, sf_list.getString("first_name"), sf_list.getString("last_name"), sf_list.getString("name"), sf_list.getString("phone_number"), sf_list.getString("email"), sf_list.getString("views"), sf_list.getString("status"), tmp_callback_time, tmp_created, tmp_created, false, tmp_synced, false, sf_list.getString("closed_status"), sf_list.getString("descr"), null, sf_list.getString("sf_base_id"), null, sf_list.getString("call_count"), null, null, null, null, sf_list.getString("status_count"), sf_list.getString("sf_base_name"), true, null, sf_list.getString("payment_value"), sf_list.getString("project"), user_id, sf_list.getBoolean("success"));
                            sfLists.createOrUpdate(list);

                            if (sf_list.has("sf_notes")) {

                                // replace all local notes of this list with the server's ones
                                JSONArray sf_notes = sf_list.getJSONArray("sf_notes");
                                // Deleting first makes notes removed on the server disappear
                                // locally too; if the delete fails, the server's notes are still
                                // added alongside the old ones.
                                DeleteBuilder<SFNotes, Integer> deleteBuilder_notes = sfNotes.deleteBuilder();
                                try {
                                    deleteBuilder_notes.where().eq("sf_list_id", list.id);
                                    deleteBuilder_notes.delete();
                                } catch (SQLException e) {
                                    ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                    ACRA.getErrorReporter().handleException(e);
                                    e.printStackTrace();
                                }

                                for (int c_notes = 0; c_notes < sf_notes.length(); c_notes++) {

                                    JSONObject sf_note = sf_notes.getJSONObject(c_notes);
                                    // Reset for every note, so a missing or bad date does not
                                    // inherit the previous note's value.
                                    tmp_note_datetime = null;

                                    try {
                                        if (!sf_note.getString("note_datetime").equals("null"))
                                            tmp_note_datetime = dateFormat_to.parse(sf_note.getString("note_datetime"));

                                    } catch (ParseException e) {
                                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                        ACRA.getErrorReporter().handleException(e);
                                        e.printStackTrace();
                                    }

                                    // The current project view name and call id come from Globals,
                                    // not from the server.
                                    SFNotes note = new SFNotes(0, sf_note.getString("note"), user, list, tmp_note_datetime, sf_note.getString("status"), true, g.getGlobalProjectCurrentViewName(), sf_note.getString("project"), sf_note.getString("payment_value"), sf_note.getString("filename"), sf_note.getString("filename_long"), sf_note.getString("filename_long"), null, user_id, g.getCallId(), sf_note.getBoolean("compressed"), sf_note.getBoolean("uploaded"));
                                    sfNotes.createOrUpdate(note);
                                }
                            }

                        }

                    } catch (JSONException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }

                    // The broadcast is sent even when the import stopped early on a JSONException,
                    // since that catch falls through; receivers learn only that a download
                    // finished, not what it contained.
                    Intent intent = new Intent("com.your.package.RECEIVE_JSON");
                    intent.putExtra("json", "dupa");
                    LocalBroadcastManager.getInstance(Sync.this).sendBroadcast(intent);
                }

                // Set for any successful reply, whether or not anything was imported.
                getSyncAnswered = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getSyncAnswered = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                return postData;
            }
        };

        queue.add(sr);

        return getSyncAnswered;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no new chain starts while the queue stops dispatching
        // requests and the helper is released.
        timer.cancel();
        queue.stop();
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service instead.
        return null;
    }
}
