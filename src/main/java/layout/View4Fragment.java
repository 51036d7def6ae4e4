/*
 * Shows the current project's records tagged for view "4" that belong to the signed-in user, as a
 * paged and filterable list. When the view is created it opens ORMLite DAOs through DatabaseHelper
 * and collects the SFBase ids joined to the current project. It then counts the matching SFList
 * rows and loads the first page, ordered by callback time. Numbered buttons re-run the query with
 * a page offset, and the search box re-runs it without paging over several text columns. The
 * Globals singleton supplies user, project and locale, and remembers the last page and the current
 * view; tapping a row opens DetailsActivity.
 */
package layout;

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

import com.amigold.fundapter.BindDictionary;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Registered as the list's own item click listener, so onItemClick can map positions straight onto
 * arrList1.
 */
public class View4Fragment extends Fragment implements AdapterView.OnItemClickListener {

    private LinearLayout mLinearScroll;
    int lastButton;
    /**
     * Row count from the count query; it decides how many page buttons are built and keeps its
     * earlier value, 0 on first load, if that query fails.
     */
    long totalCount;
    /**
     * A button with zero-based index i loads rows from limit*i onward.
     */
    long limit = 50; //page size
    /**
     * Offset of the page loaded in onCreateView only; page buttons compute their own offset.
     */
    long offset = 0;
    SFUserTime list;
    View rootView;
    private ListView mListView;
    TextView textView;
    EditText filterText;
    List<SFList> records;
    DatabaseHelper dbHelper;
    SFUser user;
    RuntimeExceptionDao<SFUser,Integer> sfUsers =null;
    RuntimeExceptionDao<SFGroup,Integer> sfGroups =null;
    RuntimeExceptionDao<SFList,Integer> sfLists =null;
    RuntimeExceptionDao<SFProject,Integer> sfProjects =null;
    RuntimeExceptionDao<SFStatus,Integer> sfStatuses =null;
    RuntimeExceptionDao<SFNotes,Integer> sfNotes =null;
    RuntimeExceptionDao<SFListHistory,Integer> sfListsHistory =null;
    RuntimeExceptionDao<SFUserTime,Integer> sfUserTimes =null;
    RuntimeExceptionDao<SFBase,Integer> sfBase =null;
    RuntimeExceptionDao<SFGroupSFProject,Integer> sfGroupsSFProjects =null;
    RuntimeExceptionDao<SFProjectSFStatus,Integer> sfProjectsSFStatuses =null;
    RuntimeExceptionDao<SFUserSFGroup,Integer> sfUsersfGroups =null;
    /**
     * SFBase rows joined to the current project; their ids fill arrayList.
     */
    List<SFBase> sf_base_id;
    Date last72h;
    BindDictionary<SFList> dict = null;
    /**
     * SFBase ids as strings, used as the IN list by every SFList query here. It is a field, so a
     * second onCreateView appends the same ids again, which leaves the IN result unchanged.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    boolean clicked = false;
    /**
     * Rows currently shown, in adapter order; each refresh rebuilds it before refilling the
     * adapter, and onItemClick indexes into it.
     */
    ArrayList<SFList> arrList1;
    ListAdapter customAdapter;
    private ListView lvRecords;
    /**
     * Process-wide singleton holding the user, project, locale and page state used throughout this
     * fragment.
     */
    Globals g = Globals.getInstance();



    /**
     * The argument bundle stays empty; nothing is put into it.
     */
    public static View4Fragment newInstance() {
        View4Fragment fragment = new View4Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public View4Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
    /**
     * Builds everything in one pass: header, add button, DAOs, the project's base ids, the total
     * count, the first page, page buttons and the filter watcher. The buttons and the filter rely
     * on arrayList and customAdapter being filled earlier in this method.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_view_4,container,false);
        mLinearScroll = (LinearLayout) rootView.findViewById(R.id.linear_scroll);

        textView = (TextView) rootView.findViewById(R.id.textView);
        // The header is the view name translated into the current locale; page clicks later append
        // the page number.
        textView.setText(g.getTranslation(g.getGlobalProjectView4Name(),g.getLocale()));
        filterText = (EditText) rootView.findViewById(R.id.EditText);
        filterText.setHint(g.getTranslation(filterText.getHint().toString(), g.getLocale()));
        // Marks view 4 as the current view in Globals.
        g.setGlobalProjectCurrentViewId("4");

        //przycisk dodawania wpisów
        FloatingActionButton fabBtn = (FloatingActionButton) rootView.findViewById(R.id.add_new);
        fabBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current view name and id are set again at tap time, so they describe this
                // view when AddActivity starts.
                g.setGlobalProjectCurrentViewName(g.getGlobalProjectView4Name());
                g.setGlobalProjectCurrentViewId("4");

                Intent i = new Intent(getActivity(), AddActivity.class);
                startActivity(i);
            }
        });

        // All DAOs below come from this one helper instance.
        dbHelper = OpenHelperManager.getHelper(rootView.getContext(), DatabaseHelper .class);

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

        Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -2720);
        last72h = calendar.getTime();

        /**
         * Pagination
         */

        try
        {
            // Joins SFBase to SFProject and keeps only the bases whose project id equals the
            // current project id.
            QueryBuilder<SFBase,Integer> sfBasesQb = sfBase.queryBuilder();
            QueryBuilder<SFProject,Integer> sfProjectsQb = sfProjects.queryBuilder();
            sfBasesQb.join(sfProjectsQb);
            Where<SFProject, Integer> sfProjectsWhere = sfProjectsQb.where();
            sfProjectsWhere.eq("id",g.getGlobalProjectId());
            sf_base_id = sfBasesQb.query();

            for (SFBase s : sf_base_id)
            {
                String iStr = String.valueOf(s.getId());
                arrayList.add(iStr);
            }
            try
            {
                // Uses the same filters as the page query below, so totalCount covers exactly the
                // rows paging can reach: joined to the current user, views equal to "4", and
                // sf_base_id in arrayList.
                QueryBuilder<SFList, Integer> sfListsCountQb = sfLists.queryBuilder();
                QueryBuilder<SFUser, Integer> userCountQb = sfUsers.queryBuilder();
                sfListsCountQb.join(userCountQb);
                Where<SFUser, Integer> userCountWhere = userCountQb.where();
                userCountWhere.eq("id",g.getGlobalUserId());
                Where<SFList, Integer> whereC = sfListsCountQb.where();

                whereC.eq("views","4");
                whereC.in("sf_base_id",arrayList);
                // Passing the where object itself makes ORMLite's and() pop the two preceding
                // clauses and join them with AND; the joined user condition is added by the join.
                whereC.and(whereC, whereC);
                totalCount = sfListsCountQb.countOf();
            }
            catch(SQLException e)
            {
                // Tags the ACRA report with the user name; after a failed count the page query
                // below still runs.
                ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();

            }


            QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
            sfListsQb.join(userQb);
            Where<SFUser, Integer> sfUsersWhere = userQb.where();
            sfUsersWhere.eq("id",g.getGlobalUserId());
            Where<SFList, Integer> whereQ = sfListsQb.where();
            whereQ.eq("views","4");
            whereQ.in("sf_base_id",arrayList);
            whereQ.and(whereQ, whereQ);

            // First page: offset 0, at most 50 rows, earliest callback first.
            sfListsQb.offset(offset).limit(limit);
            sfListsQb.orderBy("callback_time", true);

            records = sfListsQb.query();



            arrList1 = new ArrayList<SFList>();
            for( SFList record : records )
                arrList1.add(record);


            lvRecords = (ListView) rootView.findViewById(R.id.lvRecords);
            // The adapter works on its own copy, so later clear() and addAll() calls change only
            // that copy, while arrList1 is replaced with a new list on each refresh.
            customAdapter = new ListAdapter( rootView.getContext(), R.layout.layout_list_view_1, new ArrayList<>(arrList1));
            lvRecords.setAdapter(null);
            lvRecords.setAdapter(customAdapter);
            customAdapter.notifyDataSetChanged();

            lvRecords.setOnItemClickListener(this);

            // Shown instead of the list when the adapter has no rows.
            TextView empty = (TextView) rootView.findViewById(R.id.emptyText);
            lvRecords.setEmptyView(empty);



        }
        catch(SQLException e)
        {
            ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        /** Creating Buttons in runtime */

        for (int i = 0; i <= (totalCount-1)/limit; i++)
        {

            // The loop runs while i <= (totalCount-1)/limit. For 120 rows, 119/50 = 2 gives
            // buttons 1 to 3, and 50 rows give one button. For 0 rows, Java's truncating division
            // gives (-1)/50 = 0, so one button is still built.
            Button btnTag = new Button(getActivity());
            // Fixed width of 120 pixels; the height fits the text.
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT);

            btnParams.setMargins(5,2,2,2);

            btnTag.setTextColor(Color.WHITE);
            btnTag.setTextSize(26);                                             // text size
            // The id is the zero-based page index. Click handlers use it both to find buttons with
            // findViewById and to compute the offset.
            btnTag.setId(i);								                       // id

            final Drawable d = rootView.getResources().getDrawable(R.drawable.roundshapebtn);

            // setBackground exists only from API 16, so older devices keep the default button
            // background.
            if(Build.VERSION.SDK_INT >= 16){
                btnTag.setBackground(d);
            }

            btnTag.setText(""+(i+1));
            mLinearScroll.addView(btnTag, btnParams);


            btnTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Resets every page button to white, then marks the tapped one yellow. The
                    // bound is the same as in the creation loop.
                    for (int count = 0; count <= (totalCount-1)/limit; count++)
                    {
                        Button button = (Button) rootView.findViewById(count);
                        button.setTextColor(Color.rgb(255,255,255));
                    }
                    final Button clickedButton = (Button) rootView.findViewById(v.getId());
                    clickedButton.setTextColor(Color.rgb(238, 239, 0));

                    // Stores the page index in Globals so a recreated view reopens on it.
                    g.setView4Page(v.getId());

                    // Id 2 becomes page 3 in the header.
                    int page = Integer.parseInt(String.valueOf(v.getId())) + 1;
                    textView.setText(g.getTranslation(g.getGlobalProjectView4Name(),g.getLocale()) + " - " + page );
                    // Clearing the box fires onTextChanged with count 0, which the watcher
                    // ignores, so this page's rows are not replaced.
                    filterText.setText("");

                    /**CustomList after clicked on button*/
                    try
                    {
                        QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                        QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                        sfListsQb.join(userQb);
                        Where<SFUser, Integer> sfUsersWhere = userQb.where();
                        sfUsersWhere.eq("id",g.getGlobalUserId());
                        Where<SFList, Integer> whereQ = sfListsQb.where();
                        whereQ.eq("views","4");
                        whereQ.in("sf_base_id",arrayList);
                        whereQ.and(whereQ, whereQ);



                        // The offset is limit times the page index: page 3, id 2, starts at row
                        // 100.
                        sfListsQb.offset(limit * (v.getId())).limit(limit);
                        sfListsQb.orderBy("callback_time", true);
                        records = sfListsQb.query();


                        arrList1 = new ArrayList<SFList>();
                        for( SFList record : records )
                            arrList1.add(record);


                        // Refills the existing adapter in place instead of creating a new one.
                        customAdapter.clear();

                        customAdapter.addAll(arrList1);
                        customAdapter.notifyDataSetChanged();
                    }
                    catch(SQLException e)
                    {
                        ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();

                    }


                }
            });


        }

        // Restores the page kept in Globals by clicking its button, which highlights it and runs
        // the page query. If no view has that id, the first page loaded above stays on screen.
        Button test = (Button) rootView.findViewById(g.getView4Page());
        if(test != null)
        {
            test.setTextColor(Color.rgb(255,255,255));
            test.performClick();
        }

        filterText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs only when characters were inserted or replaced. Pure deletions, including
                // clearing the box, leave the current rows in place.
                if(count > 0  ) {

                    if (filterText.getText().toString().toLowerCase().trim().length() > 0)
                    {
                        String filter = filterText.getText().toString().trim();
                        // The trimmed text goes through getTranslation with locale "pl" before it
                        // is matched.
                        filter = g.getTranslation(filter, "pl");
                        try
                        {

                            // The search spans all pages: no offset or limit, but the same user
                            // join, views filter and base id filter.
                            QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
                            Where<SFUser, Integer> sfUsersWhere = userQb.where();
                            sfUsersWhere.eq("id",g.getGlobalUserId());
                            sfListsQb.join(userQb);
                            // Five LIKE clauses, each with the text as a %substring% SelectArg,
                            // are merged by or() into one group. The eq and in clauses follow, and
                            // the three-argument and() joins the group, views and base ids.
                            // SelectArg binds the text as a query parameter.
                            Where<SFList, Integer> where = sfListsQb.where();
                            where.like("first_name", new SelectArg("%"+filter+"%"));
                            where.like("last_name", new SelectArg("%"+filter+"%"));
                            where.like("name", new SelectArg("%"+filter+"%"));
                            where.like("phone_number", new SelectArg("%"+filter+"%"));
                            where.like("status", new SelectArg("%"+filter+"%"));
                            where.or(where, where, where, where,where);
                            where.eq("views","4");
                            where.in("sf_base_id",arrayList);
                            where.and(where, where, where);
                            sfListsQb.orderBy("callback_time", true);
                            records = sfListsQb.query();


                            arrList1 = new ArrayList<SFList>();
                            for( SFList record : records )
                                arrList1.add(record);


                            customAdapter.clear();
                            customAdapter.addAll(arrList1);
                            customAdapter.notifyDataSetChanged();
                        }
                        catch(SQLException e)
                        {
                            ACRA.getErrorReporter().putCustomData("username",g.getGlobalUsername());
                            ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();

                        }
                    }
                }

            }

        });



        return rootView;
    }

    /**
     * Fills layout_list_view_1 rows with name, status, phone and callback time, and highlights
     * rows whose callback is due.
     */
    public class ListAdapter extends ArrayAdapter<SFList> {


        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ListAdapter(Context context, int resource,  List<SFList> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Set when the callback is in the past or falls on today; it turns the row text bold.
            Boolean currentList = false;
            // Inflates only when no recycled row is offered. Recycled rows keep their old style,
            // which the resets below undo.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                convertView = vi.inflate(R.layout.layout_list_view_1, null);

            }

            SFList p = getItem(position);

            if (p != null) {

                TextView tt1 = (TextView) convertView.findViewById(R.id.tvName);
                TextView tt2 = (TextView) convertView.findViewById(R.id.tvStatus);
                TextView tt3 = (TextView) convertView.findViewById(R.id.tvCallback);
                TextView tt4 = (TextView) convertView.findViewById(R.id.tvPhone);

                tt1.setTypeface(null, Typeface.NORMAL);
                tt2.setTypeface(null, Typeface.NORMAL);
                tt3.setTypeface(null, Typeface.NORMAL);
                tt4.setTypeface(null, Typeface.NORMAL);

                // setBackgroundColor installs a ColorDrawable, so getBackground() is non-null
                // here. Going back to transparent clears a highlight left by the row's previous
                // item.
                convertView.setBackgroundColor(Color.TRANSPARENT);
                convertView.getBackground().setAlpha(100);

                tt1.setTypeface(null, Typeface.NORMAL);
                tt2.setTypeface(null, Typeface.NORMAL);
                tt3.setTypeface(null, Typeface.NORMAL);
                tt4.setTypeface(null, Typeface.NORMAL);

                // Day-only format, used to compare the callback's calendar day with today.
                SimpleDateFormat simpl = new SimpleDateFormat("dd/MM/yyyy");
                Date currentdate = new Date();

                //List view
                if(p.getCallback() != null) {
                    // Callbacks already past are highlighted.
                    if (new Date().after(p.getCallback())) {

                        currentList = true;

                        convertView.setBackgroundColor(Color.parseColor("#ffad85"));
                        convertView.getBackground().setAlpha(80);
                    }

                    // Callbacks later today match by formatted day and are highlighted too, for
                    // example one at 18:00 viewed at 09:00 the same day.
                    if (simpl.format(currentdate).equals(simpl.format(p.getCallback()))) {

                        currentList = true;

                        convertView.setBackgroundColor(Color.parseColor("#ffad85"));
                        convertView.getBackground().setAlpha(80);
                    }
                }

                if (tt1 != null) {
                    String name = "";
                    // Fields holding the literal text "null" are skipped, but both spaces are
                    // always added, so a record with only a name shows two leading spaces.
                    if(!p.first_name.equals("null"))
                        name+=p.first_name;
                    name += " ";
                    if(!p.last_name.equals("null"))
                        name+=p.last_name;
                    name += " ";
                    if(!p.name.equals("null"))
                        name+=p.name;

                    tt1.setText(name);
                    if(currentList == true)
                        tt1.setTypeface(null, Typeface.BOLD);
                }

                if (tt2 != null) {
                    // Status text is translated into the current locale.
                    tt2.setText(g.getTranslation(p.getStatus(),g.getLocale()));
                    if(currentList == true)
                        tt2.setTypeface(null, Typeface.BOLD);
                }

                if (tt4 != null) {
                    // A phone stored as the text "null" is shown as blank.
                    if(!p.getPhone().equals("null"))
                        tt4.setText(p.getPhone());
                    else
                        tt4.setText("");
                    if(currentList == true)
                        tt4.setTypeface(null, Typeface.BOLD);
                }


                if (tt3 != null) {
                    if(p.getCallback() != null)
                    {
                        // kk is the hour of day from 1 to 24, so half past midnight reads 24:30.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy kk:mm");
                        tt3.setText(sdf.format(p.getCallback()));
                        if(currentList == true)
                            tt3.setTypeface(null, Typeface.BOLD);
                    }
                    else
                        tt3.setText(" ");
                }


            }

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes arrList1, which holds the adapter's rows in the same order after each
        // refresh.
        SFList sfl = arrList1.get(position);


        Intent i = new Intent(getContext(), DetailsActivity.class);
        // The record id is passed both as the "SFList" extra and through Globals.
        i.putExtra("SFList", sfl.getId());
        g.setGlobalListId(sfl.getId());
        g.setGlobalProjectCurrentViewName(g.getGlobalProjectView4Name());
        g.setGlobalProjectCurrentViewId("4");
        startActivity(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Writes nothing to outState; the current page is kept in Globals instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding the rows recomputes highlights against the current time when the user returns.
        customAdapter.notifyDataSetChanged();
        g.setGlobalProduct(null);
    }

}
