/*
 * Lists the current user's SFList records that belong to view "3", come from any SFBase joined to
 * the global project, and have closed_status CALLBACK or NEW, sorted by callback_time ascending.
 * onCreateView first collects the project's base ids into arrayList, which every later query
 * reuses in an IN clause. It then counts the matches to build one page button per 50 rows, loads
 * the full list into ListAdapter, and restores the page saved in Globals. Page clicks and the
 * filter box rebuild arrList1 and the adapter contents together, so onItemClick can map a row
 * position back to its record.
 */
package layout;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link View3Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class View3Fragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Holds the page buttons that are added at runtime. Their view ids are the zero-based page
     * indexes.
     */
    private LinearLayout mLinearScroll;
    private ListView lvRecords;
    /**
     * Created once in onCreateView. Page clicks and the filter then swap its contents through
     * clear, addAll and notifyDataSetChanged instead of replacing it.
     */
    ListAdapter customAdapter;
    private ListView mListView;
    /**
     * Obtained through OpenHelperManager.getHelper in onCreateView. Every DAO below comes from it.
     */
    DatabaseHelper dbHelper;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFBase, Integer> sfBase;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    List<SFList> records;
    Date last72h;
    int lastButton;
    /**
     * Total number of matching records. It sets the number of page buttons as (listCount-1)/limit
     * + 1 in integer division: 120 rows gives 119/50 = 2, so buttons 1 to 3. With 0 rows, -1/50
     * truncates to 0, so one button still appears.
     */
    long listCount;
    BindDictionary<SFList> dict = null;
    /**
     * Ids of the SFBase rows joined to the global project, stored as strings. They are appended in
     * onCreateView and used in the sf_base_id IN clause of every list query.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * Mirrors what the adapter currently shows. onItemClick indexes into it by position, so it is
     * reassigned every time the adapter contents are replaced.
     */
    ArrayList<SFList> arrList1;
    EditText filterText;
    boolean clicked = false;
    /**
     * Page size. It is used both for the button count and for the offset and limit of each page
     * query.
     */
    long limit = 50;
    long offset = 0;
    /**
     * Shared singleton that carries the user id, project id, locale, saved page and current-view
     * markers between screens.
     */
    Globals g = Globals.getInstance();
    View rootView;
    TextView textView;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay empty and public.
     */
    public View3Fragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment View3Fragment.
     */
    public static View3Fragment newInstance() {
        // Passes an empty Bundle, so nothing is read back from the arguments.
        View3Fragment fragment = new View3Fragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Returns true when PackageManager finds package info for the given package name. A
     * NameNotFoundException is caught, its stack trace is printed, and false is returned.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = this.getContext().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_view_3, container, false);
        textView = (TextView) rootView.findViewById(R.id.textView);
        // The title is the translation of the view-3 name in the current locale. Page clicks later
        // append the page number to it.
        textView.setText(g.getTranslation(g.getGlobalProjectView3Name(), g.getLocale()));
        mLinearScroll = (LinearLayout) rootView.findViewById(R.id.linear_scroll);
        filterText = (EditText) rootView.findViewById(R.id.EditText);
        // The hint from the layout is used as the translation key, so it is replaced by its
        // translation.
        filterText.setHint(g.getTranslation(filterText.getHint().toString(), g.getLocale()));
        g.setGlobalProjectCurrentViewId("3");

        FloatingActionButton ToFAB = (FloatingActionButton) rootView.findViewById(R.id.add_new);
        // Marks view 3 as the current view in Globals before launching AddActivity.
        ToFAB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                g.setGlobalProjectCurrentViewName(g.getGlobalProjectView3Name());
                g.setGlobalProjectCurrentViewId("3");

                Intent detailsIntent = new Intent(getActivity(), AddActivity.class);
                startActivity(detailsIntent);

            }
        });

        dbHelper = OpenHelperManager.getHelper(rootView.getContext(), DatabaseHelper.class);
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
            // Joins SFBase to SFProject and keeps only the bases of the global project. Their ids
            // feed the sf_base_id filter of all list queries.
            QueryBuilder<SFBase, Integer> sfBasesQb = sfBase.queryBuilder();
            QueryBuilder<SFProject, Integer> sfProjectsQb = sfProjects.queryBuilder();

            sfBasesQb.join(sfProjectsQb);

            sfProjectsQb.where().eq("id", g.getGlobalProjectId());


            List<SFBase> sfbases = sfBasesQb.query();
            for (SFBase object : sfbases) {
                arrayList.add(String.valueOf(object.getId()));
            }


            Calendar calendar = Calendar.getInstance();
            calendar = Calendar.getInstance();
            // Moves the calendar back 720 hours, which is 30 days, before storing it in last72h.
            calendar.add(Calendar.HOUR, -720);
            last72h = (calendar.getTime());

            // The count sits in its own try, so an SQLException is reported and the list still
            // loads. In that case listCount keeps its earlier value, which is 0 on first creation.
            try {
                QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

                // Joining to SFUser filtered by the global user id restricts the rows to those
                // linked to the current user.
                sfListsQb.join(userQb);

                userQb.where().eq("id", g.getGlobalUserId());

                Where<SFList, Integer> where3 = sfListsQb.where();

                where3.eq("views", "3");
                where3.in("sf_base_id", arrayList);
                where3.in("closed_status", "CALLBACK", "NEW");

                // Combines the three preceding clauses with AND. ORMLite takes them from its
                // clause stack, so the repeated where3 arguments only set how many are combined.
                where3.and(where3, where3, where3);

                listCount = sfListsQb.countOf();
            } catch (SQLException e) {
                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();
            }

            // Same conditions as the count, but with no limit. The first load therefore shows
            // every matching row until a page button is clicked.
            QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

            sfListsQb.join(userQb);

            userQb.where().eq("id", g.getGlobalUserId());

            Where<SFList, Integer> where3 = sfListsQb.where();

            where3.eq("views", "3");
            where3.in("sf_base_id", arrayList);
            where3.in("closed_status", "CALLBACK", "NEW");

            where3.and(where3, where3, where3);
            sfListsQb.orderBy("callback_time", true);



            records = sfListsQb.query();

            arrList1 = new ArrayList<SFList>();
            for(SFList record : records) {
                arrList1.add(record);
            }

            lvRecords = (ListView) rootView.findViewById(R.id.lvRecords);
            // The adapter gets its own copy of arrList1. Both lists hold the same items in the
            // same order, which keeps positions valid for onItemClick.
            customAdapter = new ListAdapter(rootView.getContext(), R.layout.layout_list_view_1, new ArrayList<>(arrList1));
            lvRecords.setAdapter(null);
            lvRecords.setAdapter(customAdapter);
            lvRecords.setOnItemClickListener(this);
            TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
            // The emptyText view is shown in place of the list when the adapter has no rows.
            lvRecords.setEmptyView(emptyText);
        } catch (SQLException e) {
            // Errors go to ACRA with the username attached as custom data, and the fragment still
            // returns its view.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        // One page button per "limit" records; the button id is the zero-based page index
        for(int i=0;i<=(listCount-1)/limit;i++) {
            Button myButton = new Button(getActivity());
            // Each button is 120 pixels wide and wraps its height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 2, 2, 2);
            myButton.setTextColor(Color.WHITE);
            myButton.setTextSize(26);
            // Page buttons are later found again with findViewById(i), so their ids must equal
            // their zero-based page index.
            myButton.setId(i);
            Drawable mDrawable = rootView.getResources().getDrawable(R.drawable.roundshapebtn);

            // setBackground exists only from API 16. Older devices keep the default button
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                myButton.setBackground(mDrawable);
            }
            // The button label is one-based: the button with id 0 shows "1".
            int j = i;

            j++;
            myButton.setText(String.valueOf(j));

            mLinearScroll.addView(myButton, lp);

            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets every page button to white, then colours the clicked one. The page
                    // index is saved in Globals so it can be restored when the view is rebuilt.
                    for(int i=0;i<=(listCount-1)/limit;i++) {
                        Button b = (Button) rootView.findViewById(i);
                        b.setTextColor(Color.rgb(255, 255, 255));
                    }

                    Button b1 = (Button) rootView.findViewById(v.getId());
                    b1.setTextColor(Color.rgb(238, 239, 0));
                    g.setView3Page(v.getId());

                    // Turns the zero-based id into the page number shown in the title: id 2 gives
                    // " - 3".
                    int c = Integer.parseInt(String.valueOf(v.getId()));
                    c++;
                    textView.setText(g.getTranslation(g.getGlobalProjectView3Name(), g.getLocale()) + " - " + c);

                    // Clears the filter. Once the watcher is attached, this change arrives with
                    // count 0, which the watcher ignores, so it does not trigger a search.
                    filterText.setText("");

                    try {
                        QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                        QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

                        sfListsQb.join(userQb);

                        userQb.where().eq("id", g.getGlobalUserId());

                        Where<SFList, Integer> where3 = sfListsQb.where();

                        where3.eq("views", "3");
                        where3.in("sf_base_id", arrayList);
                        where3.in("closed_status", "CALLBACK", "NEW");

                        where3.and(where3, where3, where3);
                        // The offset is limit times the page index. Page id 2 skips 100 rows and
                        // takes rows 101 to 150, in callback_time order.
                        sfListsQb.offset(Long.valueOf(limit*v.getId())).limit(Long.valueOf(limit));
                        sfListsQb.orderBy("callback_time", true);


                        records = sfListsQb.query();

                        arrList1 = new ArrayList<SFList>();
                        for (SFList record : records) {
                            arrList1.add(record);
                        }

                        // Updates the existing adapter in place. arrList1 was rebuilt just above,
                        // so it matches the new rows.
                        customAdapter.clear();
                        customAdapter.addAll(arrList1);
                        customAdapter.notifyDataSetChanged();

                    } catch (SQLException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        // Restores the page saved in Globals. performClick runs the page query. If no button has
        // that id, b is null and the full unpaged list stays on screen.
        Button b = (Button) rootView.findViewById(g.getView3Page());
        if(b != null) {
            b.setTextColor(Color.rgb(255, 255, 255));
            b.performClick();
        }



        filterText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // count is the number of characters just inserted, so deletions never requery and
                // the list keeps its last result.
                if(count > 0) {


                    // Input that is only whitespace does not run a search.
                    if(filterText.getText().toString().toLowerCase().trim().length() > 0) {
                        // The search term is the trimmed input passed through getTranslation with
                        // the "pl" locale. The LIKE pattern is built from that result, not from
                        // the raw input.
                        String hint = g.getTranslation(filterText.getText().toString().trim(), "pl");


                        try{


                            // Builds the search query: five LIKE clauses on the name, phone and
                            // status columns joined by OR, then the usual view, base and status
                            // filters joined by AND. Finally the OR group and the AND group are
                            // combined with AND. No offset or limit is set, so matches from all
                            // pages appear.
                            QueryBuilder<SFList, Integer> sfListsQb = sfLists.queryBuilder();
                            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();

                            userQb.where().eq("id", g.getGlobalUserId());
                            sfListsQb.join(userQb);

                            // Bound arguments so typed quotes cannot break the SQL
                            String pattern = '%' + hint + '%';
                            Where<SFList, Integer> where = sfListsQb.where();
                            where.like("first_name", new SelectArg(pattern));
                            where.like("last_name", new SelectArg(pattern));
                            where.like("name", new SelectArg(pattern));
                            where.like("phone_number", new SelectArg(pattern));
                            where.like("status", new SelectArg(pattern));
                            where.or(where, where, where, where, where);
                            where.eq("views", "3");
                            where.in("sf_base_id", arrayList);
                            where.in("closed_status", "CALLBACK", "NEW");

                            where.and(where, where, where);


                            where.and(where, where);
                            // Results stay in callback_time ascending order, the same as the
                            // unfiltered list.
                            sfListsQb.orderBy("callback_time", true);



                            records = sfListsQb.query();

                            arrList1 = new ArrayList<SFList>();
                            for(SFList record : records) {
                                arrList1.add(record);
                            }

                            customAdapter.clear();
                            customAdapter.addAll(arrList1);
                            customAdapter.notifyDataSetChanged();

                        } catch (SQLException e) {
                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                            ACRA.getErrorReporter().handleException(e);
                            e.printStackTrace();
                        }
                    }
                }
            }
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SFList list;
        // position refers to the adapter's rows, which arrList1 mirrors after every reload.
        list = arrList1.get(position);

        Intent detailsIntent = new Intent(getContext(), DetailsActivity.class);
        // The record id goes both into the "SFList" extra and into Globals. View 3 is also marked
        // current before DetailsActivity starts.
        detailsIntent.putExtra("SFList", list.getId());
        g.setGlobalListId(list.getId());

        g.setGlobalProjectCurrentViewName(g.getGlobalProjectView3Name());
        g.setGlobalProjectCurrentViewId("3");
        startActivity(detailsIntent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows, which re-evaluates the time-based highlighting without requerying. It
        // then clears the global product.
        customAdapter.notifyDataSetChanged();

        g.setGlobalProduct(null);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Writes nothing to the Bundle. The selected page is kept in Globals instead.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
    }

    /**
     * Array adapter over SFList rows. Rows whose callback is past or due today are highlighted and
     * shown in bold.
     */
    public class ListAdapter extends ArrayAdapter<SFList> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public ListAdapter(Context context, int resource, List<SFList> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given. Otherwise it inflates layout_list_view_1
            // with no parent.
            View v = convertView;

            Boolean color = false;



            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.layout_list_view_1, null);

            }

            SFList p = getItem(position);

            if (p != null) {

                TextView tt1 = (TextView) v.findViewById(R.id.tvName);
                TextView tt2 = (TextView) v.findViewById(R.id.tvStatus);
                TextView tt3 = (TextView) v.findViewById(R.id.tvCallback);
                TextView tt4 = (TextView) v.findViewById(R.id.tvPhone);

                v.setBackgroundColor(0); // No hex color code, so Zero will do.
                // A recycled row may still carry an earlier highlight, so the background and the
                // bold typefaces are reset before this row is evaluated.
                v.getBackground().setAlpha(100);

                tt1.setTypeface(null, Typeface.NORMAL);
                tt2.setTypeface(null, Typeface.NORMAL);
                tt3.setTypeface(null, Typeface.NORMAL);
                tt4.setTypeface(null, Typeface.NORMAL);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date result = new Date();

                // Highlights when the callback is before now, or falls on today's date by
                // dd/MM/yyyy string comparison. A callback at 18:00 viewed at 10:00 the same day
                // is not past, but the dates match, so it is still highlighted.
                if(p.getCallback() != null) {

                    if (new Date().after(p.getCallback())) {
                        color = true;
                        v.setBackgroundColor(Color.parseColor("#ffad85"));
                        v.getBackground().setAlpha(80);
                    }

                    if(sdf.format(result).equals(sdf.format(p.getCallback()))) {
                        color = true;
                        v.setBackgroundColor(Color.parseColor("#ffad85"));
                        v.getBackground().setAlpha(80);
                    }

                }


                if (tt1 != null) {
                    String first_name = "";
                    String last_name = "";
                    String name = "";
                    // The literal string "null" is treated as empty, so a missing part leaves only
                    // spacing in the combined name.
                    if(!p.first_name.equals("null")) {
                        first_name = p.first_name;
                    }
                    if(!p.last_name.equals("null")) {
                        last_name = p.last_name;
                    }
                    if(!p.name.equals("null")) {
                        name = p.name;
                    }

                    tt1.setText(first_name + " " + last_name + " " + name);

                    if(color) {
                        tt1.setTypeface(null, Typeface.BOLD);
                    }
                }

                if (tt2 != null) {
                    // The status is shown through getTranslation in the current locale.
                    tt2.setText(g.getTranslation(p.getStatus(), g.getLocale()));
                    if(color) {
                        tt2.setTypeface(null, Typeface.BOLD);
                    }
                }

                if(tt4 != null) {

                    // A phone value of "null" is shown as blank.
                    if(!p.getPhone().equals("null")) {
                        tt4.setText(p.getPhone());
                    } else {
                        tt4.setText("");
                    }
                    if(color) {
                        tt4.setTypeface(null, Typeface.BOLD);
                    }
                }

                if (tt3 != null) {

                    if(p.getCallback() != null) {
                        // kk is the hour of day from 1 to 24, so a midnight callback shows as
                        // 24:00.
                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy kk:mm");
                        String id = sdf2.format(p.getCallback());
                        tt3.setText(id);
                        if(color) {
                            tt3.setTypeface(null, Typeface.BOLD);
                        }
                    } else {
                        // With no callback, a single space is shown.
                        tt3.setText(" ");
                    }
                }
            }

            return v;
        }
    }
}
