/*
 * Shows the current user's list entries for view "2", fifty per page, sorted by callback time.
 * Only entries whose base belongs to the current project and whose closed status is CALLBACK or
 * NEW are included. onCreateView gets the ORMLite DAOs and collects the project's base ids. It
 * then counts the matching entries to build numbered page buttons and loads the first page into a
 * ListAdapter. Page buttons and the filter box re-query and replace the adapter's contents. State
 * is shared through the Globals singleton g: project, user, locale, the last chosen page and the
 * list id passed on to DetailsActivity.
 */
package layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import com.amigold.fundapter.BindDictionary;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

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

public class View2Fragment extends Fragment implements AdapterView.OnItemClickListener{

    // Store instance variables
    int lastButton;
    View rootView;
    DatabaseHelper dbHelper;
    long recordCount;
    /**
     * Page size: it sets the LIMIT of each page query and also divides recordCount to decide how
     * many page buttons to create.
     */
    long limit = 50; // number of records per page, or LIMIT
    /**
     * Used only for the first page loaded in onCreateView. Page buttons compute their own offset
     * from their id.
     */
    long offset = 0;
    private ListView lvRecords;
    TextView textView;
    EditText filterText;
    BindDictionary<SFList> dict = null;
    /**
     * Result of the latest query. arrList1 is rebuilt from it each time.
     */
    List<SFList> records;
    private ListView mListView;
    /**
     * Holds the rows currently shown, in adapter order, so onItemClick can map a clicked position
     * back to its SFList.
     */
    ArrayList<SFList> arrList1;
    private LinearLayout mLinearScroll;
    ListAdapter customAdapter;
    /**
     * Ids of the current project's bases, stored as strings. Every list query uses them in its IN
     * clause on sf_base_id; an empty list matches no rows.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    boolean clicked = false;
    /**
     * Process-wide singleton that carries the project, user, locale, page and selection between
     * this fragment and the activities it opens.
     */
    Globals g = Globals.getInstance();

    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFBase, Integer> sfBase;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;

    /**
     * Saves nothing. The chosen page survives recreation through g.setView2Page instead.
     */
    public void onSaveInstanceState(Bundle outState) {
    }


    // newInstance constructor for creating fragment with arguments
    public static View2Fragment newInstance() {
        // Arguments are an empty Bundle; all inputs come from Globals.
        View2Fragment fragmentFirst = new View2Fragment();
        Bundle args = new Bundle();
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
    }

    /**
     * Runs the whole setup in order: DAOs first, then base ids, count, first page, page buttons,
     * restoring the saved page, and finally the filter listener. Each later step depends on fields
     * filled by the earlier ones.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        rootView = inflater.inflate(R.layout.fragment_view_2, container, false);
        textView = (TextView) rootView.findViewById(R.id.textView);
        textView.setText(g.getTranslation(g.getGlobalProjectView2Name(),g.getLocale()));
        mLinearScroll = (LinearLayout) rootView.findViewById(R.id.linear_scroll);


        filterText = (EditText)rootView.findViewById(R.id.EditText);
        filterText.setHint(g.getTranslation(filterText.getHint().toString(),g.getLocale()));
        FloatingActionButton fabNew = (FloatingActionButton) rootView.findViewById(R.id.add_new);
        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g.setGlobalProjectCurrentViewName(g.getGlobalProjectView2Name());
                g.setGlobalProjectCurrentViewId("2");
                Intent OpenProject = new Intent(getActivity(), AddActivity.class);
                startActivity(OpenProject);
            }
        });

        //references
        dbHelper = OpenHelperManager.getHelper(rootView.getContext(), DatabaseHelper.class);
        // All DAOs come from the one helper obtained above, so they share its database connection.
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


        // collects the ids of the bases belonging to the current project
        try {
            // Joins bases to projects and keeps bases whose project id equals
            // g.getGlobalProjectId().
            QueryBuilder<SFBase, Integer> sfBasesQb = sfBase.queryBuilder();
            QueryBuilder<SFProject, Integer> sfProjectsQb = sfProjects.queryBuilder();
            sfBasesQb.join(sfProjectsQb);
            Where<SFProject, Integer> where = sfProjectsQb.where();
            where.eq("id", g.getGlobalProjectId());
            for (SFBase ups : sfBasesQb.query()) {
                arrayList.add(String.valueOf(ups.getId()));
            }
            // The count has its own try, so a failure here leaves recordCount at 0 and the first
            // page still loads.
            try {
                QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                sfListsQb.join(userQb);
                Where<SFUser, Integer> where2 = userQb.where();
                where2.eq("id", g.getGlobalUserId());
                Where<SFList, Integer> where3 = sfListsQb.where();
                where3.eq("views", "2");
                where3.and().in("sf_base_id", arrayList);
                where3.and().in("closed_status", "CALLBACK", "NEW");
                // Counts with the same join and filters as the page query, without offset or
                // limit. This total decides the number of page buttons.
                recordCount = sfListsQb.countOf();

            } catch (SQLException e) {
                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername()); //adding custom parameter for Acra
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();
            }


            // A fresh builder is needed because the counting builder was scoped to the inner try.
            // The same joins and conditions are repeated so the page rows match what was counted.
            QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
            sfListsQb.join(userQb);
            Where<SFUser, Integer> where2 = userQb.where();
            where2.eq("id", g.getGlobalUserId());
            Where<SFList, Integer> where3 = sfListsQb.where();
            where3.eq("views", "2");
            where3.and().in("sf_base_id", arrayList);
            where3.and().in("closed_status", "CALLBACK", "NEW");

            // Ascending callback_time puts the earliest callbacks first.
            sfListsQb.orderBy("callback_time", true);
            // First page: offset 0, limit 50, so rows 1 to 50.
            sfListsQb.offset(offset).limit(limit);
            records = sfListsQb.query();


            arrList1 = new ArrayList<SFList>();

            for (SFList record: records) {
                arrList1.add(record);
            }

            lvRecords = (ListView) rootView.findViewById(R.id.lvRecords);
            // The adapter receives a copy of arrList1, so the later clear() and addAll() calls on
            // the adapter don't alter arrList1 itself.
            customAdapter = new ListAdapter(rootView.getContext(), R.layout.layout_list_view_1, new ArrayList<>(arrList1));
            lvRecords.setAdapter(null);
            lvRecords.setAdapter(customAdapter);
            // Item clicks go to onItemClick, which reads arrList1 by position.
            lvRecords.setOnItemClickListener(this);
            // set emptyText while list is empty
            TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
            lvRecords.setEmptyView(emptyText);

        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername()); //adding custom parameter for Acra
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }


        //add appropriate number of buttons
        for (int i = 0;i<=(recordCount-1)/limit;i++){

            // The loop creates (recordCount-1)/limit + 1 buttons using long division. For example,
            // 120 records give 119/50 = 2, so pages 0 to 2 and three buttons. 50 records give one
            // button, and 0 records give (-1)/50 = 0, still one button.
            Button myButton = new Button(getActivity());
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(5, 2, 2, 2);
            myButton.setTextColor(Color.WHITE);
            myButton.setTextSize(26);
            // The button id is the zero-based page index. Click handlers and the page restore find
            // buttons by this id and derive the offset from it.
            myButton.setId(i);
            Resources resources = rootView.getResources();
            final Drawable btnDrawable = resources.getDrawable(R.drawable.roundshapebtn);
            // View.setBackground exists only from API 16 (JELLY_BEAN). Older devices keep the
            // default button background.
            final int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                myButton.setBackground(btnDrawable);
            }
            myButton.setText(String.valueOf(i+1));

            mLinearScroll.addView(myButton,lparams);
            // Each click selects a page: it highlights the button, stores the page in g, updates
            // the title and reloads that page's rows.
            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets every page button to white before marking the clicked one yellow, so
                    // only one page appears selected.
                    for (int i = 0;i<=(recordCount-1)/limit;i++) {
                        Button btn = (Button) rootView.findViewById(i);
                        btn.setTextColor(Color.rgb(255, 255, 255));
                    }
                    Button btn = (Button) rootView.findViewById(v.getId());
                    btn.setTextColor(Color.rgb(238,239,0));
                    int clickedButton = v.getId();
                    // Stored in Globals so the same page is selected again when the view is
                    // recreated.
                    g.setView2Page(clickedButton);
                    // Converts the zero-based id to the page number shown in the title. For
                    // example, id 2 becomes "- 3".
                    int number = Integer.parseInt(String.valueOf(clickedButton)) + 1;
                    textView.setText(g.getTranslation(g.getGlobalProjectView2Name(), g.getLocale()) + " - " + number);

                    // Clears any filter text. Because nothing is inserted, onTextChanged sees
                    // count 0 and does not re-query.
                    filterText.setText("");
                    //change data displayed
                    try {
                        QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                        QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                        sfListsQb.join(userQb);
                        Where<SFUser, Integer> where2 = userQb.where();
                        where2.eq("id", g.getGlobalUserId());
                        Where<SFList, Integer> where3 = sfListsQb.where();
                        where3.eq("views", "2");
                        where3.and().in("sf_base_id", arrayList);
                        where3.and().in("closed_status", "CALLBACK", "NEW");
                        // Offset is page index times page size. For example, button id 2 gives
                        // offset 100, so rows 101 to 150.
                        sfListsQb.offset(limit * v.getId()).limit(limit);
                        sfListsQb.orderBy("callback_time",true);
                        records = sfListsQb.query();
                        arrList1 = new ArrayList<SFList>();
                        for (SFList record : records) {
                            arrList1.add(record);
                        }
                        // Swaps the adapter's contents in place, keeping the same adapter attached
                        // to the ListView.
                        customAdapter.clear();
                        customAdapter.addAll(arrList1);
                        customAdapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername()); //adding custom parameter for Acra
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
        // Finds the button for the page saved in Globals. If no such id exists, btn is null and
        // the first page loaded above stays in view.
        Button btn = (Button) rootView.findViewById(g.getView2Page());
        if (btn!=null) {
            btn.setTextColor(Color.rgb(255, 255, 255));
            // Runs the click handler, which reloads that page's rows and highlights its button.
            btn.performClick();
        }

        //listener that fires onTextChanged, so when user is typing data, filter the values
        filterText.addTextChangedListener(new TextWatcher() {
            // Filtering is done only in onTextChanged; the other two callbacks do nothing.
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted. Deleting text or clearing the box
                // leaves the current rows unchanged, and blank input is ignored.
                if (count > 0 && filterText.getText().toString().toLowerCase().trim().length()>0) {
                    String result = filterText.getText().toString().trim();
                    // The trimmed text is passed through g.getTranslation with locale "pl" before
                    // being used in LIKE patterns, so the search matches translated values.
                    result = g.getTranslation(result,"pl");
                    //search mechanism
                    try {
                        // Search results are not paged: this builder has no offset or limit, so
                        // every matching row is shown.
                        QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                        QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                        Where<SFUser, Integer> where2 = userQb.where();
                        where2.eq("id", g.getGlobalUserId());
                        sfListsQb.join(userQb);
                        Where<SFList, Integer> where3 = sfListsQb.where();
                        // user input is bound as arguments instead of being written into the SQL
                        where3.like("first_name", new SelectArg("%" + result + "%"));
                        where3.like("last_name", new SelectArg("%" + result + "%"));
                        where3.like("name", new SelectArg("%" + result + "%"));
                        where3.like("phone_number", new SelectArg("%" + result + "%"));
                        where3.like("status", new SelectArg("%" + result + "%"));
                        // ORMLite's and/or with Where arguments combine as many of the most recent
                        // clauses as arguments are given. Here the five LIKE clauses become one OR
                        // group: a match in any of the five columns is enough.
                        where3.or(where3, where3, where3, where3, where3);
                        // Pushes the same three conditions that the page queries use.
                        where3.eq("views", "2");
                        where3.in("sf_base_id", arrayList);
                        where3.in("closed_status", "CALLBACK", "NEW");
                        // Joins the last three clauses (view, base ids, closed status) into one
                        // AND group.
                        where3.and(where3, where3, where3);
                        // Combines the OR group and the AND group, giving (any LIKE match) AND
                        // (view, base and status conditions).
                        where3.and(where3, where3);
                        sfListsQb.orderBy("callback_time", true);

                        // Results are ordered by callback_time, like the paged queries.
                        records = sfListsQb.query();
                        arrList1 = new ArrayList<SFList>();
                        for (SFList record : records) {
                            arrList1.add(record);
                        }
                        customAdapter.clear();
                        customAdapter.addAll(arrList1);
                        customAdapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername()); //adding custom parameter for Acra
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is valid because arrList1 and the adapter are always refilled from the same
        // query.
        SFList sfList =  arrList1.get(position);
        Intent OpenDetails = new Intent(getContext(), DetailsActivity.class);
        OpenDetails.putExtra("SFList", sfList.getId());
        // The list id is passed both as an intent extra and through Globals, along with the
        // current view name and id "2".
        g.setGlobalListId(sfList.getId());
        g.setGlobalProjectCurrentViewName(g.getGlobalProjectView2Name());
        g.setGlobalProjectCurrentViewId("2");
        startActivity(OpenDetails);

    }

    // Defines the ArrayObjectAdapter that will contain the data
    public class ListAdapter extends ArrayAdapter<SFList> {

        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ListAdapter(Context context, int resource, List<SFList> items) {
            super(context, resource, items);
        }

        /**
         * Reuses convertView when it is given; otherwise inflates the row layout. Each row is then
         * redrawn from the item at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Boolean highlight = false;
            View v = convertView;

            if (v == null) {

                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.layout_list_view_1, null);

            }

            SFList p = getItem(position);

            if (p != null) {

                final TextView name = (TextView) v.findViewById(R.id.tvName);
                final TextView status = (TextView) v.findViewById(R.id.tvStatus);
                final TextView callback = (TextView) v.findViewById(R.id.tvCallback);
                final TextView phone = (TextView) v.findViewById(R.id.tvPhone);
                // Resets background and typefaces first, because a recycled row may still carry
                // the highlight of an item shown earlier.
                v.setBackgroundColor(Color.TRANSPARENT);
                v.getBackground().setAlpha(100);
                name.setTypeface(null, Typeface.NORMAL);
                status.setTypeface(null,Typeface.NORMAL);
                callback.setTypeface(null,Typeface.NORMAL);
                phone.setTypeface(null,Typeface.NORMAL);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date currentDate = new Date();

                // A row is highlighted when its callback time has already passed or falls on
                // today's date.
                if (p.getCallback() != null) {

                    // Past callbacks are highlighted, including those from earlier days.
                    if (new Date().after(p.getCallback())) {
                        highlight = true;
                        v.setBackgroundColor(Color.parseColor("#ffad85"));
                        v.getBackground().setAlpha(80);
                    }

                    // Compares dd/MM/yyyy strings, so a callback later today is also highlighted
                    // even though it has not passed yet.
                    if (formatter.format(currentDate).equals(formatter.format(p.getCallback()))) {
                        highlight = true;
                        v.setBackgroundColor(Color.parseColor("#ffad85"));
                        v.getBackground().setAlpha(80);
                    }

                }

                if (name != null) {
                    String accountId = "";
                    // The literal string "null" counts as an empty value. For example, first "A",
                    // last "null", name "B" gives "A  B", with two spaces because the separators
                    // are always added.
                    accountId = !p.first_name.equals("null") ? p.first_name : accountId;
                    accountId += " " + (!p.last_name.equals("null") ? p.last_name : "");
                    accountId += " " + (!p.name.equals("null") ? p.name : "");
                    name.setText(accountId);
                    if (highlight == true)
                        name.setTypeface(null, Typeface.BOLD);
                }

                if (status != null) {
                    // Status is shown translated into the current locale.
                    status.setText(g.getTranslation(p.getStatus(),g.getLocale()));
                    if (highlight == true)
                        status.setTypeface(null, Typeface.BOLD);
                }

                if (phone != null) {
                    // A stored "null" phone string is shown as empty text rather than the word.
                    if (!p.getPhone().equals("null")) {
                        phone.setText(p.getPhone());
                    } else {
                        phone.setText("");
                    }
                    if (highlight == true)
                        phone.setTypeface(null, Typeface.BOLD);
                }

                if (callback != null) {
                    if (p.getCallback() != null) {
                        // kk is the 1 to 24 hour field. For example, a callback at midnight shows
                        // as 24:00.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy kk:mm");
                        callback.setText(sdf.format(p.getCallback()));
                        if (highlight == true)
                            callback.setTypeface(null, Typeface.BOLD);
                    } else {
                        // Overwrites any callback text left over from a recycled row.
                        callback.setText(" ");
                    }
                }


            }

            return v;

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws the visible rows when the fragment returns, so highlights are recomputed against
        // the current time. The data itself is not reloaded.
        customAdapter.notifyDataSetChanged();
        // Clears the product stored in Globals each time this view is resumed.
        g.setGlobalProduct(null);
    }

}
