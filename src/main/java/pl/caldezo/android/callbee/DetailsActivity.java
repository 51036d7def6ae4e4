/*
 * Screen that hosts three swipeable tabs (form, data, notes) for the list id passed in the
 * launching intent. It also keeps the user on the screen while a call is under way, and it records
 * itself as the last activity shown. onCreate builds the tab pager and opens it on the middle tab.
 * It then loads into arrList1 the projects reachable from the current user through group
 * memberships, and onItemClick later indexes that list by position. Leaving through Back or the
 * toolbar home button depends on call flags held in the Globals singleton. The getters expose the
 * list id from the intent and the project id and name cached in Globals.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amigold.fundapter.BindDictionary;
import com.amigold.fundapter.extractors.StringExtractor;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.kosalgeek.genasync12.AsyncResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import layout.FormFragment;
import layout.ViewDetail1Fragment;
import layout.ViewDetail2Fragment;

import org.acra.ACRA;

public class DetailsActivity extends AppCompatActivity implements AsyncResponse, AdapterView.OnItemClickListener {
    private int currentFormat = 0;
    /**
     * Binds each project's name into the tvName view for a FunDapter adapter; built in onCreate,
     * and left null if the project query throws.
     */
    BindDictionary<SFProject> dict = null;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    DatabaseHelper dbHelper;
    Runnable workerThread;
    private ListView lvRecords;
    FragmentManager fragmentManager;
    Globals globals = Globals.getInstance();
    SetUserTime setUserTime = SetUserTime.getInstance();
    /**
     * Id from the launching intent's "SFList" extra; stays 0 when the intent carries no extras,
     * and getSFList returns it.
     */
    int list_id;
    TabLayout tabLayout;
    /**
     * Projects from the user/group join, in query order; onItemClick maps a list position straight
     * to an element, so this order must match whatever list displays them. Null until onCreate's
     * query succeeds.
     */
    ArrayList<SFProject> arrList1;
    SFUser user;
    SFUserTime list;
    /**
     * DAOs taken from the database helper in onCreate; RuntimeExceptionDao rethrows SQLException
     * as an unchecked exception.
     */
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    /**
     * Pager holding the three tabs; it is assigned in onCreate, so setChangePage and
     * getEnableTouch must not run before that.
     */
    private CustomViewPager mViewPager;

    /**
     * Moves the pager to a tab index (0 form, 1 data, 2 notes, per SectionsPagerAdapter);
     * smoothScroll chooses an animated or an instant change.
     */
    public void setChangePage(int page, boolean smoothScroll){
        mViewPager.setCurrentItem(page, smoothScroll);
    }

    /**
     * Switches paging on for the pager and the tab strip together by passing true to both
     * CustomViewPager.setPagingEnabled and TabLayoutUtils.enableTabs.
     */
    public void getEnableTouch(){
        mViewPager.setPagingEnabled(true);
        TabLayoutUtils.enableTabs(tabLayout, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no earlier
        // fragment state, so the pager builds fresh pages after recreation; the adapter's
        // saveState returning null matches this.
        super.onCreate(null);
        setContentView(R.layout.activity_records);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        Bundle extras = getIntent().getExtras();
        // Without extras, list_id keeps its default of 0.
        if (extras != null) {
            list_id = extras.getInt("SFList");
        }
        fragmentManager = getSupportFragmentManager();
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE: it pops the back stack down to and
        // including the entry named "name", and pops nothing if no such entry exists.
        fragmentManager.popBackStack("name", 1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout.setupWithViewPager(mViewPager);
        // Opens on index 1, the "Dane" (data) tab, rather than on the form at the left.
        mViewPager.setCurrentItem(1);

        // OpenHelperManager reference-counts the helper; the matching releaseHelper call comes at
        // the end of onCreate, after every DAO has been taken.
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfGroups = dbHelper.getSFGroupRuntimeExceptionDao();
        sfLists = dbHelper.getSFListRuntimeExceptionDao();
        sfProjects = dbHelper.getSFProjectRuntimeExceptionDao();
        sfStatuses = dbHelper.getSFStatusRuntimeExceptionDao();
        sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
        sfListsHistory = dbHelper.getSFListHistoryRuntimeExceptionDao();
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfGroupsSFProjects = dbHelper.getSFGroupsfProjectRuntimeExceptionDao();
        sfProjectsSFStatuses = dbHelper.getSFProjectsfStatusRuntimeExceptionDao();
        sfUsersfGroups = dbHelper.getSFUsersfGroupRuntimeExceptionDao();

        // The title comes from the project name cached in Globals, not from the intent.
        setTitle(globals.getGlobalProjectName());

        try {
            // Builds project JOIN group-project link JOIN group JOIN user-group link JOIN user,
            // with the innermost user table filtered by the logged-in id, so only projects
            // attached to one of that user's groups come back.
            QueryBuilder<SFProject, Integer> sfProjectQb = sfProjects.queryBuilder();
            QueryBuilder<SFGroupSFProject, Integer> sfGroupSFProjectQb = sfGroupsSFProjects.queryBuilder();
            sfProjectQb.join(sfGroupSFProjectQb);
            QueryBuilder<SFGroup, Integer> sfGroupQb = sfGroups.queryBuilder();
            sfGroupSFProjectQb.join(sfGroupQb);
            QueryBuilder<SFUserSFGroup, Integer> sfUserSFGroupQb = sfUsersfGroups.queryBuilder();
            sfGroupQb.join(sfUserSFGroupQb);
            QueryBuilder<SFUser, Integer> sfUserQb = sfUsers.queryBuilder();
            Where<SFUser, Integer> whereS = sfUserQb.where();
            whereS.eq("id", globals.getGlobalUserId());
            sfUserSFGroupQb.join(sfUserQb);

            List<SFProject> sfProject = sfProjectQb.query();
            arrList1 = new ArrayList<>();
            // Copies the query result into arrList1 one element at a time, keeping the query
            // order.
            for(Object object : sfProject){
                SFProject listClass = ((SFProject)object);
                arrList1.add(listClass);
            }

            dict = new BindDictionary<>();

            // The extractor returns the project name for the row and ignores position.
            dict.addStringField(R.id.tvName, new StringExtractor<SFProject>() {
                @Override
                public String getStringValue(SFProject item, int position) {
                    return item.getName();
                }
            });
        } catch (SQLException e) {
            // Attaches the current username to the ACRA report before sending the exception.
            // onCreate still completes, possibly with arrList1 and dict left null.
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        // Balances the getHelper call above; the DAO fields stay assigned.
        OpenHelperManager.releaseHelper();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
        // Opens DetailActivity for the project at the clicked position and passes its id as the
        // "SFDetails" extra. This needs arrList1 filled by onCreate and a position within its
        // size.
        SFProject project = arrList1.get(position);
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("SFDetails", project.getId());
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void processFinish(String result) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Supplies the three tab fragments by position. FragmentStatePagerAdapter may destroy
     * off-screen pages, so getItem runs again each time a page must be rebuilt.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    // View 1
                    return FormFragment.newInstance();
                case 1:
                    // View 2
                    return ViewDetail1Fragment.newInstance();
                case 2:
                    // View 3
                    return ViewDetail2Fragment.newInstance();
                // getCount limits positions to 0..2, so the pager does not reach this branch.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles the TabLayout shows: form, data and notes; any other position gets an empty
            // title.
            switch (position) {
                case 0:
                    return "Formularz";
                case 1:
                    return "Dane";
                case 2:
                    return "Notatki";
            }
            return "";
        }

        /**
         * Returning null saves no page states, so after recreation each page is built again
         * through getItem with no saved state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Stores the section number in the fragment arguments so it survives recreation;
         * onCreateView below inflates fragment_main without reading it.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the toolbar home button; both return paths give true, so every item event
        // is consumed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // When no call has been made, this delegates to onBackPressed, which clears
                // blockIncoming and finishes. Otherwise the checks run in this order: no status
                // chosen, call not idle, form required, and last a hint to tap NEXT NUMBER and
                // then Back. onBackPressed checks the call state before the status, so with called
                // true, status false and callState "OFFHOOK", this button asks for a status while
                // Back asks to end the call.
                if(!globals.getCalled()) {
                    onBackPressed();
                } else if(!globals.getStatus() && globals.getCalled()){
                    Toast.makeText(DetailsActivity.this, "Wybierz status!", Toast.LENGTH_LONG).show();
                } else if(!"IDLE".equals(globals.getCallState())){
                    Toast.makeText(DetailsActivity.this, "Zakończ połączenie!", Toast.LENGTH_LONG).show();
                } else if(globals.getForceForm()){
                    Toast.makeText(DetailsActivity.this, "Ten status wymaga wypełnienia i zapisania formularza w lewej zakładce!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DetailsActivity.this, "Aby wyjść kliknij KOLEJNY NUMER a następnie Wstecz!", Toast.LENGTH_LONG).show();
                }
                return true;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default back handling never runs; the activity finishes only
        // when called is false. Example: called true, callState "IDLE", a status chosen and
        // forceForm false reach the last toast, and the screen stays. A null callState counts as
        // not idle.
        if(!globals.getCalled()) {
            // Clears blockIncoming before leaving.
            globals.setBlockIncoming(false);
            finish();
        } else if(!"IDLE".equals(globals.getCallState())){
            Toast.makeText(DetailsActivity.this, "Zakończ połączenie!", Toast.LENGTH_LONG).show();
        } else if(!globals.getStatus() && globals.getCalled()){
            Toast.makeText(DetailsActivity.this, "Wybierz status!", Toast.LENGTH_LONG).show();
        } else if(globals.getForceForm()){
            Toast.makeText(DetailsActivity.this, "Ten status wymaga wypełnienia i zapisania formularza w lewej zakładce!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(DetailsActivity.this, "Aby wyjść kliknij KOLEJNY NUMER a następnie Wstecz!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * List id from the launching intent, 0 if none was passed.
     */
    public int getSFList(){
        return list_id;
    }

    /**
     * Reads Globals on each call, so the result reflects the latest value set there.
     */
    public int getSFProjectId(){
        return globals.getGlobalProjectId();
    }

    public String getSFProjectName(){
        return globals.getGlobalProjectName();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this class name under "lastActivity" on every pause; commit writes synchronously
        // on the main thread.
        SharedPreferences settings = getSharedPreferences("pl.caldezo.callbee.lastAvtivity",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("lastActivity", getClass().getName());
        // Commit the edits!
        editor.commit();
    }
}
