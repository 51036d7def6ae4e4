/*
 * Shows the signed-in user's project list and a navigation drawer, and handles payouts, project
 * entry and drawer navigation. onCreate sets up the toolbar and drawer, sends the messaging token
 * to the server, starts BgService, registers a local broadcast receiver and gets the ORMLite DAOs
 * from DatabaseHelper. It then builds a joined query for the projects of the user's groups in the
 * current mode and binds them to a FunDapter. Clicking a project opens RecordsActivity only inside
 * the project's daily time window. Clicking the payment tile records a payout locally, zeroes the
 * balance and posts it to the server. onDestroy stops the service and unregisters the receiver
 * that onCreate started and registered.
 */
package pl.caldezo.android.callbee;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amigold.fundapter.BindDictionary;
import com.amigold.fundapter.FunDapter;
import com.amigold.fundapter.extractors.StringExtractor;
import com.amigold.fundapter.interfaces.DynamicImageLoader;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.instabug.library.Instabug;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.kosalgeek.genasync12.AsyncResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ListActivity extends AppCompatActivity implements AsyncResponse, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Title captured in onCreate and restored on the action bar each time the drawer closes.
     */
    private String mActivityTitle;
    private ListView lvRecords;
    Toast info;
    SetPJSUA2 pjsua = SetPJSUA2.getInstance();
    /**
     * Maps each project row's views to values taken from an SFProject; built once in onCreate and
     * handed to the FunDapter.
     */
    BindDictionary<SFProject> dict = null;
    /**
     * Backing list of the project adapter; onItemClick indexes it with the clicked position, so it
     * must stay in step with what the adapter shows.
     */
    ArrayList<SFProject> arrList1;
    private ArrayAdapter<String> mAdapter;
    Async task;
    Date start_time, end_time, myDate;
    Calendar cl;
    SimpleDateFormat sdf1;
    /**
     * Reused across payout clicks; each click overwrites the same three keys before building
     * RequestParams from it.
     */
    HashMap postData = new HashMap();
    Globals g = Globals.getInstance();
    LinearLayout payment, history, level, profit;
    Button btnInvite;
    TextView payment_value;
    SFUser user;
    SFUserPayout payout;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFUserPayout, Integer> sfUserPayout;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    DatabaseHelper dbHelper;
    String json_sf_user_payout;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer labels, in the same order as the icon array in addDrawerItems; onItemClick matches on
     * these exact strings, so renaming or reordering one means changing all three places.
     */
    String[] osArray = {"Profil", "Historia", "Wypłaty", "Statystyki", "Wiadomości", "Poleć", "Oceń program", "Zgłoś błąd", "Ustawienia", "Wyloguj"};
    private AlertDialog alertDialog;
    Intent i;
    Intent in;
    /**
     * Action the local broadcast receiver is registered for in onCreate and checked for again in
     * onReceive.
     */
    public static final String RECEIVE_JSON = "com.your.package.RECEIVE_JSON";
    LocalBroadcastManager bManager;
    /**
     * Prepared once on first use and then reused, with only the bound argument changed per call.
     */
    private PreparedQuery<SFGroup> groupsForUserQuery = null;
    private PreparedQuery<SFUser> usersForGroupQuery = null;

    /**
     * Sends the stored username, password and current instance ID token as form fields to the
     * token endpoint. Every response callback is empty, so success and failure look the same to
     * the caller and nothing waits on the result.
     */
    public void updateToken(){
        HashMap param = new HashMap();
        param.put("txtUsername", g.getGlobalUsername());
        param.put("txtPassword", g.getGlobalPassword());
        param.put("token", FirebaseInstanceId.getInstance().getToken());
        RequestParams params = new RequestParams(param);
        // A static setting, so it affects every AsyncHttpClient in the process, not just this one.
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        // false leaves the library's NoHttpResponse workaround off; 80 and 443 are the HTTP and
        // HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.cancelAllRequests(true);
        client.cancelRequests(ListActivity.this,true);
        // Zero retries with a 60 000 ms delay means a failed post is not retried at all.
        client.setMaxRetriesAndTimeout(0, 60 * 1000);
        client.setMaxConnections(1);
        client.setConnectTimeout(60 * 1000);
        client.setResponseTimeout(60 * 1000);
        client.setTimeout(60 * 1000);
        client.post("https://system.app.example/api/firebasetokens", params, new JsonHttpResponseHandler() {
            public void onStart() {
                // called before request is started
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // If the response is JSONArray instead of expected JSONObject
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Returns true as soon as a connection opens within timeout milliseconds, and false on any
     * exception after reporting it to ACRA with the username attached. Example: an unknown host
     * goes through the first catch and returns false. It blocks the calling thread.
     */
    public boolean isConnectedToServer(String url, int timeout){
        try{
            // The connection is wrapped by Firebase Performance so its timing is recorded.
            URLConnection myConnection =
                    FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());
            // Only the connect phase is bounded; no read happens, so no read timeout is needed.
            myConnection.setConnectTimeout(timeout);
            myConnection.connect();
            return true;
        } catch (UnknownHostException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            // Handle your other exceptions
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);

            e.printStackTrace();
            return false;
        }

    }

    /**
     * The icon array must have one entry per osArray label in the same order, since CustomAdapter
     * pairs them by index.
     */
    private void addDrawerItems() {
        CustomAdapter adapter = new CustomAdapter(this,
                osArray,
                new int[]{
                        R.drawable.ic_person_black_24dp,
                        R.drawable.ic_history_black_24dp,
                        R.drawable.ic_payment_black_24dp,
                        R.drawable.ic_insert_chart_black_24dp,
                        R.drawable.ic_message_black_24dp,
                        R.drawable.ic_share_black_24dp,
                        R.drawable.ic_rate_review_black_24dp,
                        R.drawable.ic_bug_report_black_24dp,
                        R.drawable.ic_settings_black_24dp,
                        R.drawable.ic_exit_to_app_black_24dp});
        // The header view was added in onCreate before this adapter was set, so drawer position 0
        // is the header and the labels start at position 1.
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(ListActivity.this);
    }

    /**
     * Builds the toggle that links the drawer to the toolbar's home icon; onPostCreate and
     * onConfigurationChanged forward to it, so it must exist before they run.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            // Rebuilding the options menu lets it reflect the drawer's open state.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            // Restores the title saved in onCreate once the drawer closes.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mActivityTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Passes the new configuration to the toggle so its indicator stays in step after rotation or
     * other changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here: the drawer list and layout must be found before addDrawerItems and
     * setupDrawer use them, and the DAOs must be fetched before the user lookup and the project
     * query. The project-list setup sits in a try block, so a database or other failure is
     * reported to ACRA and the list simply stays unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The payout's server check runs on this thread, as the other screens' checks do.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fabLogout =  (FloatingActionButton) findViewById(R.id.fabLogout);
        fabLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Translates the manifest title through Globals for the current locale before it is stored
        // as mActivityTitle.
        setTitle(g.getTranslation(getTitle().toString(), g.getLocale()));
        mDrawerList = (ListView)findViewById(R.id.navList);
        View header = getLayoutInflater().inflate(R.layout.drawer_header, null);
        // Adding the header shifts every drawer item down by one position, which onItemClick
        // undoes with position-1.
        mDrawerList.addHeaderView(header);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        btnInvite = (Button) findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(this);
        mActivityTitle = getTitle().toString();
        addDrawerItems();
        setupDrawer();
        // Runs on every creation of this screen, so the server receives the token again each time.
        updateToken();
        // Resets the shared call state so this screen starts as idle, with incoming calls not
        // blocked.
        g.setBlockIncoming(false);
        g.setIdle(true);
        g.setCallState("IDLE");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_JSON);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        bManager.registerReceiver(bReceiver, intentFilter);
        // Started on each onCreate and stopped in onDestroy.
        this.startService(new Intent(ListActivity.this, BgService.class));
        Globals g = Globals.getInstance();
        // Must be obtained before any DAO below is fetched.
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();
        sfLists = dbHelper.getSFListRuntimeExceptionDao();
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
        sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
        sfListsHistory = dbHelper.getSFListHistoryRuntimeExceptionDao();
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfUserPayout = dbHelper.getSFUserPayoutRuntimeDao();


        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();

        payment = (LinearLayout) findViewById(R.id.cash2);
        payment.setOnClickListener(this);
        history = (LinearLayout) findViewById(R.id.cash1);
        history.setOnClickListener(this);
        payment_value =  (TextView) findViewById(R.id.payment_value);
        // The balance is stored as text in Globals; onResume sets the label again so it shows the
        // current value.
        payment_value.setText(g.getPaymentValue() + " PLN");
        g.setGlobalProjectName("Lista Projektów");
        // A missing id yields null here, which makes user.getMode() throw below when mode is
        // unset; the generic catch then reports it and the list is not built.
        user = sfUsers.queryForId(g.getGlobalUserId());

        // The invite button is shown only in the "SZKOLENIE" mode; otherwise it keeps the
        // visibility set in the layout.
        if(g.getMode()!=null && g.getMode().equals("SZKOLENIE"))
            btnInvite.setVisibility(View.VISIBLE);
        try {
            // The mode from Globals wins; the user's stored mode is used only when none is set
            // yet.
            if(g.getMode() == null){
                g.setMode(user.getMode());
            }
            // projects of the current user's groups, in the current mode
            QueryBuilder<SFProject, Integer> projectQb = sfProjects.queryBuilder();
            QueryBuilder<SFGroupSFProject, Integer> sfGroupSFProjectQb = sfGroupsSFProjects.queryBuilder();
            // Joins chain project → group-project link → group → user-group link → user, so the
            // user id filter below limits projects to those of groups the user belongs to.
            projectQb.join(sfGroupSFProjectQb);

            QueryBuilder<SFGroup, Integer> sfGroupQb = sfGroups.queryBuilder();
            sfGroupSFProjectQb.join(sfGroupQb);

            QueryBuilder<SFUserSFGroup, Integer> sfUserSFGroupQb = sfUsersfGroups.queryBuilder();
            sfGroupQb.join(sfUserSFGroupQb);

            QueryBuilder<SFUser, Integer> sfUserQb = sfUsers.queryBuilder();
            sfUserSFGroupQb.join(sfUserQb);
            sfUserQb.where().eq("id", g.getGlobalUserId());
            projectQb.where().eq("mode",g.getMode());
            // Grouping by name returns one row per project name, so a project reached through two
            // of the user's groups appears once.
            projectQb.groupBy("name");
            List<SFProject> projects = projectQb.query();
            // Copies the query result into the field list that onItemClick reads by position.
            arrList1 = new ArrayList <SFProject>();
            for (SFProject project : projects) {
                arrList1.add(project);
            }
            // Each image field below reads a numeric string and parses it with Integer.valueOf, so
            // a non-numeric or null level or profit throws while the row binds.
            dict = new BindDictionary<SFProject>();

            dict.addStringField(R.id.tvName,
                    new StringExtractor<SFProject>() {
                        @Override
                        public String getStringValue(SFProject item,int position) {
                            return item.getName();
                        }});
            dict.addStringField(R.id.tvDescr,
                    new StringExtractor<SFProject>() {
                        @Override
                        public String getStringValue(SFProject item,int position) {
                            return item.getComment();
                        }});
            // Three icons show the level as a bar: im1, im2 and im3 are filled when the level is
            // at least 1, 2 and 3. Example: level "2" fills im1 and im2 and leaves im3 as the
            // outline icon.
            dict.addDynamicImageField(R.id.im1, new StringExtractor<SFProject>() {

                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getLevel();
                }
            }, new DynamicImageLoader() {
                // The outline icon is always set first so that a recycled row view never keeps a
                // filled icon from an earlier item.
                @Override
                public void loadImage(String url, ImageView image) {
                    image.setImageResource(R.drawable.ic_chat_bubble_outline_black_24dp);
                    if (Integer.valueOf(url.toString()) >= 1) {
                        image.setImageResource(R.drawable.ic_chat_black_24dp);
                    }
                }
            });

            dict.addDynamicImageField(R.id.im2, new StringExtractor<SFProject>() {

                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getLevel();
                }
            }, new DynamicImageLoader() {
                @Override
                public void loadImage(String url, ImageView image) {
                    image.setImageResource(R.drawable.ic_chat_bubble_outline_black_24dp);
                    if (Integer.valueOf(url.toString()) >= 2) {
                        image.setImageResource(R.drawable.ic_chat_black_24dp);
                    }
                }
            });
            dict.addDynamicImageField(R.id.im3, new StringExtractor<SFProject>() {

                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getLevel();
                }
            }, new DynamicImageLoader() {
                @Override
                public void loadImage(String url, ImageView image) {
                    image.setImageResource(R.drawable.ic_chat_bubble_outline_black_24dp);
                    if (Integer.valueOf(url.toString()) >= 3) {
                        image.setImageResource(R.drawable.ic_chat_black_24dp);
                    }
                }
            });
            // Same scheme for profit with stars: profit "1" fills only im4, while im5 and im6 stay
            // as empty stars; "3" or more fills all three.
            dict.addDynamicImageField(R.id.im4, new StringExtractor<SFProject>() {

                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getProfit();
                }
            }, new DynamicImageLoader() {
                @Override
                public void loadImage(String url, ImageView image) {
                    image.setImageResource(R.drawable.ic_star_border_black_24dp);
                    if (Integer.valueOf(url.toString()) >= 1) {
                        image.setImageResource(R.drawable.ic_star_black_24dp);
                    }
                }
            });
            dict.addDynamicImageField(R.id.im5, new StringExtractor<SFProject>() {

                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getProfit();
                }
            }, new DynamicImageLoader() {
                @Override
                public void loadImage(String url, ImageView image) {
                    image.setImageResource(R.drawable.ic_star_border_black_24dp);
                    if (Integer.valueOf(url.toString()) >= 2) {
                        image.setImageResource(R.drawable.ic_star_black_24dp);
                    }
                }
            });
            dict.addDynamicImageField(R.id.im6, new StringExtractor<SFProject>() {

                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getProfit();
                }
            }, new DynamicImageLoader() {
                @Override
                public void loadImage(String url, ImageView image) {
                    image.setImageResource(R.drawable.ic_star_border_black_24dp);
                    if (Integer.valueOf(url.toString()) >= 3) {
                        image.setImageResource(R.drawable.ic_star_black_24dp);
                    }
                }
            });
            // Binds arrList1 to the row layout through dict; list positions and arrList1 indexes
            // therefore match.
            FunDapter adapter2 = new FunDapter<SFProject>(this, arrList1, R.layout.layout_list, dict);
            lvRecords = (ListView) this.findViewById(R.id.lvRecords);
            lvRecords.setAdapter(adapter2);
            lvRecords.setOnItemClickListener(this);
            TextView emptyText = (TextView)findViewById(R.id.emptyText);
            // The text view is shown instead of the list when the user has no projects in the
            // current mode.
            lvRecords.setEmptyView(emptyText);
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);

            e.printStackTrace();
        }
        catch (Exception e) {
            // Handle your other exceptions
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);

            e.printStackTrace();
        }
    }

    /**
     * Shared by the project list and the drawer; the view id decides which branch runs.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Resets four page counters in Globals before any project opens, so the next project's
        // views start on their first page.
        if(adapterView.getId() == R.id.lvRecords) {
            g.setView1Page(0);
            g.setView2Page(0);
            g.setView3Page(0);
            g.setView4Page(0);
            // Uses position directly; the project list has no header, unlike the drawer.
            SFProject item = arrList1.get(position);
            sdf1 = new SimpleDateFormat("HH:mm");
            cl = Calendar.getInstance();

            // The window is built on the date from g.getCurrentTime() when set, otherwise on
            // today; only the hour and minute are replaced below.
            if (g.getCurrentTime() != null)
                cl.setTime(g.getCurrentTime());

            // Start and end times are "HH:mm" strings; a value without a colon or with non-numeric
            // parts throws here.
            String sTime[] = item.getStartTime().split(":");
            String eTime[] = item.getEndTime().split(":");

            // Seconds and milliseconds are left as they were in the Calendar; only the hour and
            // minute are set.
            cl.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sTime[0]));
            cl.set(Calendar.MINUTE, Integer.parseInt(sTime[1]));
            start_time = cl.getTime();

            cl.set(Calendar.HOUR_OF_DAY, Integer.parseInt(eTime[0]));
            cl.set(Calendar.MINUTE, Integer.parseInt(eTime[1]));
            end_time = cl.getTime();

            // The moment checked is the device clock, not g.getCurrentTime().
            Date myDate = Calendar.getInstance().getTime();

            // Both bounds are exclusive. Example: window "08:00"–"16:00" with the clock at 12:30
            // opens the project, while exactly 08:00 or any time after 16:00 shows the alert. A
            // window whose end is earlier than its start, such as "22:00"–"02:00", never matches.
            if (myDate.before(end_time) && myDate.after(start_time)) {
                Intent intent = new Intent(ListActivity.this, RecordsActivity.class);
                intent.putExtra("SFProject", item.getId());
                Globals g = Globals.getInstance();
                g.setGlobalProjectId(item.getId());
                g.setGlobalProjectName(item.getName());
                // Views must hold an integer string; the project id, name, view count and four
                // view names are placed in Globals for RecordsActivity to read.
                g.setGlobalProjectViews(Integer.parseInt(item.getViews()));
                g.setGlobalProjectView1Name(item.getView1Name());
                g.setGlobalProjectView2Name(item.getView2Name());
                g.setGlobalProjectView3Name(item.getView3Name());
                g.setGlobalProjectView4Name(item.getView4Name());
                startActivity(intent);
            } else {
                // The message is built with the times already inserted, so getTranslation receives
                // the full sentence.
                alertDialog = new AlertDialog.Builder(ListActivity.this).create();
                alertDialog.setTitle(g.getTranslation("Uwaga!", g.getLocale()));
                alertDialog.setMessage(g.getTranslation("Projekt aktywny w godzinach od " + item.getStartTime() + " do " + item.getEndTime(), g.getLocale()));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, g.getTranslation("OK", g.getLocale()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        }

        // Labels are compared one after another with separate if statements; each label matches at
        // most one branch.
        if(adapterView.getId() == R.id.navList) {
            // Position 0 is the header and does nothing. Example: position 3 maps to osArray[2],
            // "Wypłaty", which opens PaymentActivity.
            if(position!=0) {
                String selectedFromList = (osArray[position-1]);
                if (selectedFromList.equals("Wyloguj")) {
                    // Logging out only triggers the back action for this screen.
                    onBackPressed();
                }
                // Builds a plain-text share intent whose text and chooser title include the user's
                // login twice, so people receiving it can enter it when they register.
                if(selectedFromList.equals("Poleć")){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sprawdź TO!");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Pracuj ile chcesz, skąd chcesz, kiedy chcesz! " +
                            "https://www.app.example " +
                            "Aplikacja https://play.google.com/store/apps/details?id=pl.caldezo.android.callbee " +
                            "Rejestracja: https://system.app.example/sfuser/register?userid=" +
                            g.getGlobalUsername()+" lub uzupełnij login polecający: " + g.getGlobalUsername() + " ");
                    startActivity(Intent.createChooser(sendIntent,"Poleć znajomym - pamiętaj aby uzupełnili przy rejestracji Twój login polecający - " + g.getGlobalUsername()));
                }
                if(selectedFromList.equals("Profil")){
                    Intent intent = new Intent(this, ProfileActivity.class);
                    intent.putExtra("register", "register");
                    // Each drawer screen is started with request code 1 and the extra "register";
                    // no onActivityResult here reads what comes back.
                    startActivityForResult(intent, 1);
                }
                if(selectedFromList.equals("Historia")){
                    Intent intent = new Intent(this, HistoryActivity.class);
                    intent.putExtra("register", "register");
                    startActivityForResult(intent, 1);
                }
                if(selectedFromList.equals("Wypłaty")){
                    Intent intent = new Intent(this, PaymentActivity.class);
                    intent.putExtra("register", "register");
                    startActivityForResult(intent, 1);
                }
                if(selectedFromList.equals("Statystyki")){
                    Intent intent = new Intent(this, StatsActivity.class);
                    intent.putExtra("register", "register");
                    startActivityForResult(intent, 1);
                }
                if(selectedFromList.equals("Wiadomości")){
                    Intent intent = new Intent(this, MessageActivity.class);
                    intent.putExtra("register", "register");
                    startActivityForResult(intent, 1);
                }
                if(selectedFromList.equals("Zgłoś błąd")){
                    // Opens the Instabug reporting UI.
                    Instabug.invoke();
                }
                if(selectedFromList.equals("Oceń program")){
                    // Uses the market: scheme, which needs an app that can handle it; with none,
                    // startActivity throws ActivityNotFoundException.
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse("market://details?id=pl.caldezo.android.callbee"));
                    startActivity(in);
                }
                if(selectedFromList.equals("Ustawienia")){
                    // This entry only shows a toast.
                    Toast.makeText(this,"W przygotowaniu",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns the groups the given user belongs to, building the prepared IN-subquery on first
     * call and then binding the user to its only argument.
     */
    private List<SFGroup> lookupGroupsForUser(SFUser user) throws SQLException {
        // lazy init the post query
        if (groupsForUserQuery == null) {
            groupsForUserQuery = makePostsForUserQuery();
        }
        // Index 0 is the single SelectArg created in makePostsForUserQuery; binding a new user
        // replaces the previous one.
        groupsForUserQuery.setArgumentHolderValue(0, user);
        return sfGroups.query(groupsForUserQuery);
    }

    /**
     * Mirror of lookupGroupsForUser: returns the users in the given group through one lazily
     * prepared query whose only argument is the group.
     */
    private List<SFUser> lookupUsersForGroup(SFGroup group) throws SQLException {
        // lazy init the users in post query
        if (usersForGroupQuery == null) {
            usersForGroupQuery = makeUsersForPostQuery();
        }
        usersForGroupQuery.setArgumentHolderValue(0, group);
        return sfUsers.query(usersForGroupQuery);
    }

    /**
     * Build our query for SFGroup objects that a user belongs to.
     */
    private PreparedQuery<SFGroup> makePostsForUserQuery() throws SQLException {
        // where SFUserSFGroup.sf_user_id = ?
        QueryBuilder<SFUserSFGroup, Integer> sfUserSFGroupQb = sfUsersfGroups.queryBuilder();
        // Only the group id column is selected, as an IN subquery needs a single column.
        sfUserSFGroupQb.selectColumns("sf_group_id");
        SelectArg userSelectArg = new SelectArg();
        // The SelectArg is left unset here and filled in for each call through
        // setArgumentHolderValue(0, ...).
        sfUserSFGroupQb.where().eq("sf_user_id", userSelectArg);
        // inner query using the sfUserSFGroupQb
        QueryBuilder<SFGroup, Integer> sfGroupQb = sfGroups.queryBuilder();
        // where SFGroup.id IN (sfUserSFGroupQb)
        sfGroupQb.where().in("id", sfUserSFGroupQb);
        // Preparing compiles the outer query together with its subquery, so later calls only need
        // to bind the argument.
        return sfGroupQb.prepare();
    }

    /**
     * Build our query for SFUser objects that belong to a group.
     */
    private PreparedQuery<SFUser> makeUsersForPostQuery() throws SQLException {
        // where SFUserSFGroup.sf_group_id = ?
        QueryBuilder<SFUserSFGroup, Integer> sfUserSFGroupQb = sfUsersfGroups.queryBuilder();
        sfUserSFGroupQb.selectColumns("sf_user_id");
        SelectArg groupSelectArg = new SelectArg();
        sfUserSFGroupQb.where().eq("sf_group_id", groupSelectArg);
        // inner query using the sfUserSFGroupQb
        QueryBuilder<SFUser, Integer> sfUserQb = sfUsers.queryBuilder();
        // where SFUser.id IN (sfUserSFGroupQb)
        sfUserQb.where().in("id", sfUserSFGroupQb);
        return sfUserQb.prepare();
    }

    /**
     * Stops the service and removes the receiver that onCreate started and registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.stopService(new Intent(ListActivity.this, BgService.class));
        bManager.unregisterReceiver(bReceiver);
        if(task!=null)
        {
            task.getStatus();
        }
    }

    @Override
    public void processFinish(String s) {

    }

    /**
     * The drawer toggle gets the first chance at the item; any other item, including home, falls
     * through and is reported as handled because the method always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Home acts as back only when the toggle did not consume the press.
                onBackPressed();
        }
        return true;
    }

    /**
     * Listens for local broadcasts with the RECEIVE_JSON action and reads their "json" extra; the
     * extra is not used after being read.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_JSON)) {

                String message = intent.getStringExtra("json");
            }
        }
    };

    /**
     * Runs each time the screen comes back to the front, so the balance label and the global
     * project name reflect Globals at that moment.
     */
    @Override
    public void onResume(){
        super.onResume();
        payment_value.setText(g.getPaymentValue() + " PLN");
        g.setGlobalProjectName("Lista Projektów");
    }

    /**
     * Handles the invite button and the two payment tiles; every case ends in break, so only one
     * runs per click.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Places a call straight away through ACTION_CALL, which needs the CALL_PHONE
            // permission at runtime.
            case R.id.btnInvite:
            //telefon
            Intent phone_intent = new Intent(Intent.ACTION_CALL);
            phone_intent.setData(Uri.parse("tel:555010100"));
            startActivity(phone_intent);
            break;
            // This tile only opens PaymentActivity.
            case R.id.cash1:
                in = new Intent(this, PaymentActivity.class);
                in.putExtra("register", "register");
                startActivityForResult(in, 1);
                break;
            // Both outcomes of the balance check, and the server check, fall through to opening
            // PaymentActivity below, so the screen opens even when nothing was paid out.
            case R.id.cash2:
                // The balance must parse as a float; "0" or a negative value shows the
                // nothing-to-pay toast, while a null or non-numeric value throws.
                if(Float.parseFloat(g.getPaymentValue()) > 0){
                    // Blocks this thread for up to 10 000 ms while connecting; StrictMode was
                    // relaxed in onCreate so that network access here is allowed.
                    if (isConnectedToServer("https://system.app.example",10000)) {
                        Gson gson = new Gson();
                        postData.put("txtUsername", g.getGlobalUsername());
                        postData.put("txtPassword", g.getGlobalPassword());
                        Date myDate = Calendar.getInstance().getTime();
                        // The payout gets id 0, the current time in its three date fields, two
                        // fixed labels, the whole current balance and the user id, and is stored
                        // locally before anything is sent.
                        payout = new SFUserPayout(0, user, myDate, myDate, myDate, "wypłata", "w realizacji", g.getPaymentValue(), g.getGlobalUserId());
                        sfUserPayout.create(payout);

                        // The balance is cleared in the database and in Globals before the request
                        // goes out, so a failed post leaves it at zero locally while the payout
                        // row stays.
                        user.setPaymentValue("0");
                        g.setPaymentValue("0");
                        sfUsers.update(user);

                        // The payout is sent as one JSON string field along with the username and
                        // password.
                        json_sf_user_payout = gson.toJson(payout);

                        postData.put("sf_user_payout", json_sf_user_payout);
                        RequestParams params = new RequestParams(postData);

                        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
                        // Configured like the client in updateToken: one connection, no retries
                        // and 60 s timeouts.
                        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                        client.cancelAllRequests(true);
                        client.setMaxRetriesAndTimeout(0, 60 * 1000);
                        client.setConnectTimeout(60 * 1000);
                        client.setResponseTimeout(60 * 1000);
                        client.setTimeout(60 * 1000);
                        client.setMaxConnections(1);
                        // Only a JSON object with status "OK" shows the success toast; any other
                        // status shows nothing.
                        client.post("https://system.app.example/api/updatepayments", params, new JsonHttpResponseHandler() {
                            public void onStart() {
                                // called before request is started
                            }
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (response.getString("status").equals("OK")) {
                                        Toast.makeText(getBaseContext(), "Kwota przekazana do realizacji", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getBaseContext(), "Proszę spróbować później!", Toast.LENGTH_LONG).show();
                                    ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                    ACRA.getErrorReporter().handleException(e);

                                    e.printStackTrace();
                                }
                            }
                            // Both failure callbacks show the same try-later toast and change
                            // nothing locally.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                Toast.makeText(getBaseContext(), "Proszę spróbować później!", Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                Toast.makeText(getBaseContext(), "Proszę spróbować później!", Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void onRetry(int retryNo) {
                                // called when request is retried
                            }
                        });

                    }
                    else
                        Toast.makeText(getBaseContext(), "Proszę spróbować później!", Toast.LENGTH_LONG).show();
                }
                else{
                    // Shown when the balance is zero or less; PaymentActivity still opens
                    // afterwards.
                    Toast.makeText(getBaseContext(), "Nie ma nic do wypłaty :(", Toast.LENGTH_LONG).show();
                }
                in = new Intent(this, PaymentActivity.class);
                in.putExtra("register", "register");
                startActivityForResult(in, 1);
                break;
        }
    }

    /**
     * Saves this class's name as the last activity every time the screen is left.
     */
    @Override
    public void onPause(){
        super.onPause();
        SharedPreferences prefs = getSharedPreferences("pl.caldezo.callbee.lastAvtivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", this.getClass().getName());
        // commit writes synchronously and returns whether it succeeded; the result is not checked.
        editor.commit();
    }
}
