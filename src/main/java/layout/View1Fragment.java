/*
 * Shows the current user's callback records for the selected project as a paged list ordered by
 * callback time, with a text filter and a button that opens the next new record or fetches one
 * from a server. onCreateView finds the project's base ids through a join, counts matching
 * CALLBACK rows to build page buttons, loads the first page into ListAdapter, then restores the
 * saved page from Globals by clicking that page's button. Page buttons, the filter watcher and
 * onResume all replace the adapter's contents. arrList1 holds the current page and is what the
 * adapter falls back to when the filter is cleared or the fragment resumes. Item clicks and the
 * new-record path store the list id and view id "1" in Globals before opening DetailsActivity.
 */
package layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amigold.fundapter.BindDictionary;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.caldezo.android.callbee.AddActivity;
import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.DetailsActivity;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.R;
import pl.caldezo.android.callbee.SFBase;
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
import pl.caldezo.android.callbee.SetPJSUA2;

public class View1Fragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener  {
    /**
     * Form fields for the new-number request. Because it is a field, entries persist between
     * clicks, and each click overwrites the same three keys.
     */
    HashMap postData = new HashMap();
    /**
     * Number of CALLBACK rows for this view, user and project bases; it sets how many page buttons
     * are built. It stays 0 if the count query fails, which still yields one button.
     */
    long callbackCount;
    /**
     * Page size, used for the query limit, the page offset and the button count.
     */
    long limit = 50;
    /**
     * Only the first-page query in onCreateView reads this value; it is not changed here.
     */
    long offset = 0;
    /**
     * Result of the most recent list query, whether first page, page click or filter.
     */
    List<SFList> records;
    /**
     * Rows of the current page. The adapter is refilled from this list when the filter is cleared
     * and on resume.
     */
    ArrayList<SFList> arrList1;
    /**
     * Rows returned by the latest filter query; the filter searches all pages, not just the
     * current one.
     */
    ArrayList<SFList> arrList_filter;
    private onSipChangeListener listener;
    private ListView mListView;
    EditText filterText;
    ListAdapter customAdapter;
    View rootView;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFUser,Integer> sfUsers;
    RuntimeExceptionDao<SFProject,Integer> sfProjects;
    RuntimeExceptionDao<SFGroup,Integer> sfGroups;
    RuntimeExceptionDao<SFStatus,Integer> sfStatuses;
    RuntimeExceptionDao<SFList,Integer> sfLists;
    RuntimeExceptionDao<SFNotes,Integer> sfNotes;
    private LinearLayout mLinearScroll;
    TextView textView;
    DatabaseHelper dbHelper;
    BindDictionary<SFList> dict=null;
    /**
     * Ids of the SFBase rows joined to the current project, stored as strings; every "sf_base_id"
     * IN clause in this fragment uses this list.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    RuntimeExceptionDao<SFBase, Integer> sfBase;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    Button callNew;
    private ListView lvRecords;
    ProgressDialog nDialog;
    /**
     * SFBase rows that belong to the current project, produced by the join in onCreateView.
     */
    List<SFBase> sf_base_id;
    SFUserTime list;
    /**
     * The current user. It is loaded in onCreateView, reloaded in onResume if null, and replaced
     * after a new-number download by a lookup on username and password.
     */
    SFUser user;
    /**
     * Project row for the global project id; onResume reads its SIP settings.
     */
    SFProject project_data;
    int lastButton;
    boolean clicked = false;
    public interface onSipChangeListener{
        public void onRssItemSelected(String link);
    }
    /**
     * Shared SIP helper; onResume uses it to check registration and register an account.
     */
    SetPJSUA2 pjsua = SetPJSUA2.getInstance();
    /**
     * Shared Globals singleton holding the user, project, locale, saved page and selected record
     * that other screens also read.
     */
    Globals g = Globals.getInstance();
    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static View1Fragment newInstance() {
        View1Fragment fragment = new View1Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
                R.layout.fragment_view_1, container, false);
        // Counter that supplies each page button's id and, after incrementing, its label.
        int page_r= 0;

        mLinearScroll= (LinearLayout) rootView.findViewById(R.id.linear_scroll);
        textView = (TextView) rootView.findViewById(R.id.textView);
        filterText = (EditText) rootView.findViewById(R.id.EditText);
        // The hint text from the layout is used as the translation key for the current locale.
        filterText.setHint(g.getTranslation(filterText.getHint().toString(),g.getLocale()));
        textView.setText(g.getTranslation(g.getGlobalProjectView1Name(),g.getLocale()));
        callNew = (Button ) rootView.findViewById(R.id.btnCallNew);

        callNew.setOnClickListener(this);
        FloatingActionButton addNew =(FloatingActionButton) rootView.findViewById(R.id.add_new);

        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    g.setGlobalProjectCurrentViewName(g.getGlobalProjectView1Name());
                    g.setGlobalProjectCurrentViewId("1");
                    Intent intent = new Intent(getActivity(), AddActivity.class);
                startActivity(intent);

            }
        });

        // Gets the ORMLite helper for this context; every DAO below comes from it.
        dbHelper = OpenHelperManager.getHelper(rootView.getContext(), DatabaseHelper.class);
        /*getting users*/
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();
        sfLists = dbHelper.getSFListRuntimeExceptionDao();
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
        sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
        sfListsHistory = dbHelper.getSFListHistoryRuntimeExceptionDao();
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfBase = dbHelper.getSFBaseRuntimeExceptionDao();
        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();

        try {

            // Joins SFBase to SFProject and keeps only bases whose project id is the global
            // project, giving this project's bases.
            QueryBuilder<SFBase, Integer> sfBasesQb = sfBase.queryBuilder();
            QueryBuilder<SFProject, Integer> sfProjectsQb = sfProjects.queryBuilder();

            sfBasesQb.join(sfProjectsQb);
            sfProjectsQb.where().eq("id", g.getGlobalProjectId());

            sf_base_id = sfBasesQb.query();
            project_data = sfProjects.queryForId(g.getGlobalProjectId());
            // Collects the base ids as strings for the IN clauses used by every list query.
            for (SFBase base : sf_base_id) {
                arrayList.add(String.valueOf(base.getId()));
            }

            // A failure in the count is reported on its own, so the first-page query below still
            // runs.
            try {
                QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();

                QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

                // The join through the user relation, with the user filter, keeps only rows
                // assigned to the current user.
                sfListsQb.join(userQb);
                userQb.where().eq("id", g.getGlobalUserId());

                // This count must use the same filters as the page queries below, or the
                // number of page buttons will not match the pages.
                sfListsQb.where().eq("views", "1").and().in("sf_base_id", arrayList).and().in("closed_status", "CALLBACK");
                callbackCount=sfListsQb.countOf();
            } catch (java.sql.SQLException e) {
                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();
            }


            QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();

            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

            sfListsQb.join(userQb);
            userQb.where().eq("id", g.getGlobalUserId());

            sfListsQb.where().eq("views", "1").and().in("sf_base_id", arrayList).and().in("closed_status", "CALLBACK");
            // The first page always starts at offset 0. The saved page, if any, is loaded later by
            // performClick.
            sfListsQb.offset(offset).limit(limit);
            // Ascending order puts the earliest callback first.
            sfListsQb.orderBy("callback_time", true);
            records = sfListsQb.query();

            arrList1 = new ArrayList<>();

            // Cached for onResume, which needs the user's SIP settings.
            user = sfUsers.queryForId(g.getGlobalUserId());

            for (SFList record : records) {



                arrList1.add(record);

            }
            lvRecords = (ListView) rootView.findViewById(R.id.lvRecords);

            // The adapter gets a copy of arrList1, so the adapter's clear() empties only the copy.
            // Without the copy, onResume's clear-then-addAll(arrList1) would empty arrList1
            // itself.
            customAdapter = new View1Fragment.ListAdapter(rootView.getContext(), R.layout.layout_list_view_1, new ArrayList<>(arrList1));
            lvRecords.setAdapter(null);
            lvRecords.setAdapter(customAdapter);
            lvRecords.setOnItemClickListener(this);
            TextView emptyText = (TextView)rootView.findViewById(R.id.emptyText);
            // The ListView shows emptyText whenever the adapter has no rows.
            lvRecords.setEmptyView( emptyText );

        } catch (java.sql.SQLException e) {
            // Query failures are reported to ACRA with the username attached, and the screen is
            // still built with whatever was loaded.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();
            }


        // Pages run from 0 to (callbackCount - 1) / limit inclusive. For example, 120 callbacks
        // with limit 50 gives 119 / 50 = 2, so there are three buttons, and 100 gives two. With 0
        // callbacks there is still one button.
        for(int i=0;i<=(callbackCount-1)/limit;i++) {
            Button button = new Button(getActivity());
            // Each page button is a fixed 120 pixels wide, and the row scrolls if there are many
            // pages.
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(2, 1, 2, 1);
            button.setTextColor(Color.WHITE);
            button.setTextSize(26);
            // The view id is the zero-based page index. The click handler and the restore
            // find buttons by this id, while the label shows index + 1.
            int buttonId = page_r;

            button.setId(buttonId);

            // setBackground needs API 16; on older versions the button keeps its default
            // background.
            if (Build.VERSION.SDK_INT >= 16) {
                Drawable res = rootView.getResources().getDrawable(R.drawable.roundshapebtn_yellow);

                button.setBackground(res);
            }
            // Incremented after the id is set, so page index 0 is labelled "1".
            page_r++;
            button.setText(String.valueOf(page_r));
            mLinearScroll.addView(button, buttonLayoutParams);
            // Loads the page whose index equals the clicked button's id and marks that button as
            // selected.
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Resets every page button to orange, then turns the clicked one white, so
                    // only one page shows as selected.
                    for(int i=0;i<=(callbackCount-1)/limit;i++) {
                        Button btn =(Button) rootView.findViewById(i);
                        btn.setTextColor(Color.rgb(247, 122, 0));

                    }
                    Button btn =(Button) rootView.findViewById(view.getId());

                    btn.setTextColor(Color.rgb(255,255,255));
                    // Saves the page index in Globals so that a recreated fragment can restore it
                    // through performClick.
                    g.setView1Page(view.getId());

                    int page = Integer.parseInt(String.valueOf(view.getId()));
                    textView.setText(g.getTranslation(g.getGlobalProjectView1Name(),g.getLocale()));
                    // Once the watcher is attached, clearing the filter fires its else branch,
                    // which briefly restores the old page; the query below then replaces it.
                    filterText.setText("");
                    try {
                        QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                        QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();


                        sfListsQb.join(userQb);
                        userQb.where().eq("id", g.getGlobalUserId());

                        sfListsQb.where().eq("views", "1").and().in("sf_base_id", arrayList).and().in("closed_status", "CALLBACK");
                        // The offset is the page index times the page size. For example, page
                        // index 2 with limit 50 skips 100 rows and shows rows 101 to 150.
                        sfListsQb.offset(page*limit).limit(limit);
                        sfListsQb.orderBy("callback_time", true);
                        records = sfListsQb.query();
                        arrList1 = new ArrayList<>();

                        for (SFList record : records) {
                            arrList1.add(record);
                        }

                        // Refills the existing adapter rather than creating a new one, so the
                        // ListView keeps its adapter and click listener.
                        customAdapter.clear();
                        customAdapter.addAll(arrList1);
                        customAdapter.notifyDataSetChanged();

                    } catch (java.sql.SQLException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();
                        }

                }
            });
        }

        // Looks up the button for the saved page index. If that page no longer exists, for example
        // because fewer callbacks remain, the lookup returns null and the first page stays.
        Button btn =(Button) rootView.findViewById(g.getView1Page());
        if( btn != null ){
            btn.setTextColor(Color.rgb(255,255,255));
            // performClick runs the page handler, which queries and shows the saved page. This
            // happens before the filter watcher is added, so clearing the filter text here does
            // not trigger it.
            btn.performClick();
        }

        filterText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so any deletion takes the else
                // branch and shows the current page even if some text remains. For example, typing
                // "ab" and then deleting "b" shows the whole page rather than the "a" matches.
                if (count > 0 && filterText.getText().toString().toLowerCase().trim().length()>0) {
                    // The typed text is passed through the translation table into "pl" before
                    // matching, and that result goes into every LIKE pattern. SelectArg binds the
                    // pattern as a parameter.
                    String filterTranslated = g.getTranslation(filterText.getText().toString().trim(), "pl");
                    try{
                        QueryBuilder<SFList,Integer> sfListsQb =sfLists.queryBuilder();
                        QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                        userQb.where().eq("id", g.getGlobalUserId());

                        sfListsQb.join(userQb);

                        // ORMLite's Where keeps a stack of clauses, and the arguments to or() and
                        // and() only set how many clauses are popped. or() with five arguments
                        // merges the five LIKE clauses. and() with three merges the views, base
                        // and status filters. The final and() with two joins that result with the
                        // OR.
                        Where<SFList, Integer> where = sfListsQb.where();


                        where.like("first_name", new SelectArg("%" + filterTranslated + "%"));
                        where.like("last_name", new SelectArg("%" + filterTranslated + "%"));
                        where.like("name", new SelectArg("%" + filterTranslated + "%"));
                        where.like("phone_number", new SelectArg("%" + filterTranslated + "%"));
                        where.like("status", new SelectArg("%" + filterTranslated + "%"));

                        // any text column may match; the result is then limited to this view's callbacks
                        where.or(where, where, where, where, where);
                        where.eq("views", "1");
                        where.in("sf_base_id",arrayList);
                        where.in("closed_status", "CALLBACK");
                        where.and(where, where, where);
                        where.and(where, where);

                        sfListsQb.orderBy("callback_time", true);


                        // No offset or limit is set, so every matching callback for this user and
                        // project is returned, not just one page.
                        records = sfListsQb.query();

                        arrList_filter = new ArrayList<>();

                        for (SFList record : records) {
                            arrList_filter.add(record);
                        }


                        customAdapter.clear();
                        customAdapter.addAll(arrList_filter);
                        customAdapter.notifyDataSetChanged();

                    } catch (java.sql.SQLException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }
                }else{
                    // With no inserted text, the adapter goes back to the current page's rows.
                    customAdapter.clear();
                    customAdapter.addAll(arrList1);
                    customAdapter.notifyDataSetChanged();
                }
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });




        return rootView;
    }
    /**
     * Renders each SFList row with its name, translated status, masked phone and callback time.
     * Rows whose callback has passed or falls today get bold text and a tinted background.
     */
    public class ListAdapter extends ArrayAdapter<SFList> {

        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ListAdapter(Context context, int resource, List<SFList> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row view when the ListView supplies one, and inflates a new one
            // only when it does not.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.layout_list_view_1, null);
            }

            SFList p= getItem(position);

            if (p != null) {

                TextView tt = (TextView)v.findViewById(R.id.tvName);
                TextView tt1 = (TextView)v.findViewById(R.id.tvStatus);
                TextView tt2 = (TextView)v.findViewById(R.id.tvCallback);
                TextView tt4 = (TextView)v.findViewById(R.id.tvPhone);
                // Recycled rows may still carry bold text or a tint from a previous item, so
                // typeface and background are reset before every bind.
                tt.setTypeface(null, Typeface.NORMAL);
                tt1.setTypeface(null, Typeface.NORMAL);
                tt2.setTypeface(null, Typeface.NORMAL);
                tt4.setTypeface(null, Typeface.NORMAL);
                v.setBackgroundColor(Color.TRANSPARENT);
                // Changes the alpha of the transparent ColorDrawable just set; each bind replaces
                // that drawable.
                v.getBackground().setAlpha(100);
                tt.setTypeface(null, Typeface.NORMAL);
                tt1.setTypeface(null, Typeface.NORMAL);
                tt2.setTypeface(null, Typeface.NORMAL);
                tt4.setTypeface(null, Typeface.NORMAL);

                boolean bold = false;
                /*backgroud change */
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                java.util.Date d = new Date();

                if( p.getCallback() != null ){
                    Date now = new Date();
                    // Any callback time already past is highlighted, including ones from earlier
                    // days.
                    if( now.after(p.getCallback()) ){
                        bold=true;
                        v.setBackgroundColor(Color.parseColor("#ffad85"));

                            v.getBackground().setAlpha(80);

                    }
                    // A callback later today is also highlighted. For example, at 09:00 a callback
                    // set for 17:00 today formats to the same date string, so the row is bold.
                    if( sdf.format(d).equals(sdf.format(p.getCallback())) ){
                        bold=true;
                        v.setBackgroundColor(Color.parseColor("#ffad85"));

                            v.getBackground().setAlpha(80);

                    }
                }

                if (tt != null) {
                        // Text fields may hold the literal string "null". Records fetched by the
                        // new-number button take their values from org.json getString, which turns
                        // a JSON null into that text, so "null" is shown as blank.
                        tt.setText((p.first_name.equals("null")?"":p.first_name)+" "+(p.last_name.equals("null")?"":p.last_name)+" "+(p.name.equals("null")?"":p.name));

                        if(bold) {

                            tt.setTypeface(null, Typeface.BOLD);
                        }

                }
                if (tt1 != null) {
                        // The stored status is used as a translation key for the current locale.
                        tt1.setText(g.getTranslation(p.getStatus(),g.getLocale()));

                    if(bold) {

                        tt1.setTypeface(null, Typeface.BOLD);
                    }
                }
                if (tt4 != null) {
                    // Compares against the literal text "null" that JSON-sourced records may hold;
                    // getPhone() must return a non-null string here.
                    if( !p.getPhone().equals("null") ){

                        // Masks the phone so that only its last three characters show. For
                        // example, "600123456" becomes "XXXXXX456"; a shorter value shows whole.
                        tt4.setText("XXXXXX" +p.getPhone().substring(Math.max(0, p.getPhone().length()-3)));
                    }else{
                        tt4.setText("");
                    }

                    if(bold) {

                        tt4.setTypeface(null, Typeface.BOLD);
                    }
                }
                if (tt2 != null) {

                    if( p.getCallback() != null ){
                        // "kk" is the 1 to 24 hour field, so a callback at 00:30 is shown as
                        // 24:30.
                        SimpleDateFormat simpleDate =  new SimpleDateFormat("dd-MM-yyyy kk:mm");

                        tt2.setText(simpleDate.format(p.getCallback()));

                        if(bold) {

                            tt2.setTypeface(null, Typeface.BOLD);
                        }
                    }else{
                        // A single space keeps the row's height stable when no callback time is
                        // set.
                        tt2.setText(" ");
                    }
                }


            }

            return v;

        }

    }



    /**
     * Opens the details screen for the tapped row, passing its id both as an intent extra and
     * through Globals along with view id "1".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position is looked up in the adapter, which holds the current page or the filter's rows.
        SFList i = customAdapter.getItem(position);
        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("SFList", i.getId());
        g.setGlobalListId(i.getId());
        g.setGlobalProjectCurrentViewName(g.getGlobalProjectView1Name());
        g.setGlobalProjectCurrentViewId("1");

        startActivity(intent);
    }



    /**
     * Saves nothing; the selected page is kept in Globals instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }


    @Override
    public void onStart(){
        super.onStart();
        // Clears the global product each time the fragment becomes visible.
        g.setGlobalProduct(null);

    }

    /**
     * Chooses the SIP account. The user's account is used only when the user has SIP and the
     * project does not; the project's account is used whenever the project has SIP. Registration
     * happens only if not already registered. Then the adapter is reset to the current page.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads the user if the query in onCreateView failed or the new-number lookup cleared
        // it.
        if( user == null ){
            user = sfUsers.queryForId(g.getGlobalUserId());
        }
        if( user.getSip() && !project_data.getSip() ){
            g.setSip(true);
            if (!pjsua.checkRegister()) {
                pjsua.register(user.getSipUser(), user.getSipPass(),user.getSipServer());
            }
        }else if( project_data.getSip() && !user.getSip() ){
            g.setSip(true);

            if (!pjsua.checkRegister()) {
                pjsua.register(project_data.getSipUser(), project_data.getSipPass(),project_data.getSipServer());
            }

        }else if( project_data.getSip() && user.getSip() ){
            g.setSip(true);

            if (!pjsua.checkRegister()) {
                pjsua.register(project_data.getSipUser(), project_data.getSipPass(),project_data.getSipServer());
            }


        }else{
            g.setSip(false);
        }
        // Any filter results are replaced by the current page, although the filter text itself is
        // left as it is.
        customAdapter.clear();
        customAdapter.addAll(arrList1);
        customAdapter.notifyDataSetChanged();
        g.setGlobalProduct(null);
    }

    /**
     * Handles the "call new" button: it opens the first local NEW record for this view, user and
     * project, or requests one from the server if none exists.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnCallNew:
                SFList editRecord = null;
                try {
                    QueryBuilder<SFList,Integer> sfListsQb = sfLists.queryBuilder();
                    QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

                    sfListsQb.join(userQb);
                    userQb.where().eq("id",g.getGlobalUserId());

                    // queryForFirst returns the first matching row without any ordering, or null
                    // when there are no NEW rows.
                    sfListsQb.where().eq("views","1").and().in("sf_base_id", arrayList).and().in("closed_status","NEW");

                    editRecord = sfListsQb.queryForFirst();
                } catch (java.sql.SQLException e) {
                    ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                    ACRA.getErrorReporter().handleException(e);

                    e.printStackTrace();
                }
                if( editRecord != null ){
                    Intent intent = new Intent(getContext(), DetailsActivity.class);
                    intent.putExtra("SFList", editRecord.getId());
                    g.setGlobalListId(editRecord.getId());
                    g.setGlobalProjectCurrentViewName(g.getGlobalProjectView1Name());
                    g.setGlobalProjectCurrentViewId("1");
                    startActivity(intent);
                }else{
                    // The username, password and project id are sent as form parameters of the
                    // POST.
                    postData.put("txtUsername", g.getGlobalUsername());
                    postData.put("txtPassword", g.getGlobalPassword());
                    postData.put("sf_project", String.valueOf(g.getGlobalProjectId()));
                    RequestParams params = new RequestParams(postData);
                    // Registers socket timeouts as a retryable exception class, though the retry
                    // count set below is 0.
                    AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
                    // The first argument leaves the no-response exception workaround off; the
                    // others set the HTTP and HTTPS ports.
                    AsyncHttpClient client=new AsyncHttpClient(false,80,443);
                    client.cancelAllRequests(true);
                    client.cancelRequests(rootView.getContext(), true);
                    // No retries, and a 60 second timeout, matching the connect, response and
                    // overall timeouts that follow.
                    client.setMaxRetriesAndTimeout(0, 60000);
                    client.setMaxConnections(1);
                    client.setConnectTimeout(60000);
                    client.setResponseTimeout(60000);
                    client.setTimeout(60000);

                    // Each response callback below dismisses and clears this dialog before doing
                    // anything else.
                    nDialog = new ProgressDialog(getContext());
                    nDialog.setCanceledOnTouchOutside(false);
                    nDialog.setMessage(g.getTranslation("Pobieram...",g.getLocale()));
                    nDialog.setIndeterminate(false);
                    nDialog.show();


                    client.post("https://dialer.example/api/numbers", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                        }

                        // An array response carries the record as its first element, or a status
                        // of "ERROR" when there is nothing to hand out.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                            if (nDialog != null && nDialog.isShowing()) {
                                nDialog.dismiss();
                                nDialog = null;
                            }
                            try {
                                // Reloads the user by username and cc_pass with bound arguments;
                                // the result becomes the owner of the new record.
                                QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                                Where<SFUser, Integer> where = userQb.where();
                                where.eq("username", new SelectArg(g.getGlobalUsername()));
                                where.and();
                                where.eq("cc_pass", new SelectArg(g.getGlobalPassword()));


                                PreparedQuery<SFUser> preparedQuery = userQb.prepare();
                                user = sfUsers.queryForFirst(preparedQuery);
                            } catch (java.sql.SQLException e) {
                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }

                            try {
                                // Only the first element is read; an empty array raises a
                                // JSONException, which is reported.
                                JSONObject obj = timeline.getJSONObject(0);
                                String status = obj.getString("status");
                                if(status.equals("ERROR")){
                                    Toast.makeText(rootView.getContext(), "Brak rekordów. Spróbuj później!", Toast.LENGTH_SHORT).show();
                                }else {
                                    // getString turns JSON nulls into "null", which the adapter
                                    // later shows as blank. Fields not sent by the server are
                                    // passed as null or false.
                                    SFList sf = new SFList(obj.getInt("id"),user,obj.getString("first_name"),obj.getString("last_name"),obj.getString("name"),obj.getString("phone_number"),obj.getString("email"),obj.getString("views"),obj.getString("status"),null,null,null, false,null,false,obj.getString("closed_status"),obj.getString("descr"),null,obj.getString("sf_base_id"),null,obj.getString("call_count"),null,null,null,null,obj.getString("status_count"),obj.getString("sf_base_name"), true,null,obj.getString("payment_value"),obj.getString("project"),user.getId(), obj.getBoolean("success"));
                                    // createOrUpdate inserts the row, or updates it if the id
                                    // already exists, so DetailsActivity can load it by id.
                                    sfLists.createOrUpdate(sf);

                                    Intent intent = new Intent(rootView.getContext(), DetailsActivity.class);
                                    intent.putExtra("SFList", sf.getId());
                                    g.setGlobalListId(sf.getId());
                                    g.setGlobalProjectCurrentViewName(g.getGlobalProjectView1Name());
                                    g.setGlobalProjectCurrentViewId("1");
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }

                        }



                        // An object response only reports an "ERROR" status; any other status just
                        // closes the dialog.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
                            if (nDialog != null &&nDialog.isShowing()) {
                                nDialog.dismiss();
                                nDialog = null;
                            }
                            try {
                                String status = timeline.getString("status");

                                if(status.equals("ERROR")){
                                    Toast.makeText(rootView.getContext(), "Brak rekordów. Spróbuj później!", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }

                        }



                        // Failure with a JSON body: the dialog is closed and a generic error toast
                        // is shown.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject timeline) {
                            if (nDialog != null && nDialog.isShowing()) {
                                nDialog.dismiss();
                                nDialog = null;
                            }
                            Toast.makeText(rootView.getContext(), "Błąd. Spróbuj później!", Toast.LENGTH_SHORT).show();



                        }

                        // Failure whose body is plain text rather than JSON is handled the same
                        // way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String timeline, Throwable e) {
                            if (nDialog != null && nDialog.isShowing()) {
                                nDialog.dismiss();
                                nDialog = null;
                            }

                            Toast.makeText(rootView.getContext(), "Błąd. Spróbuj później!", Toast.LENGTH_SHORT).show();
                        }

                        // A retry is handled like a failure: the dialog is closed and the error
                        // toast is shown.
                        @Override
                        public void onRetry(int retryNo) {
                            if (nDialog != null && nDialog.isShowing()) {
                                nDialog.dismiss();
                                nDialog = null;
                            }

                            Toast.makeText(rootView.getContext(), "Błąd. Spróbuj później!", Toast.LENGTH_SHORT).show();
                        }

                    });

                }

                break;

        }
    }
}
