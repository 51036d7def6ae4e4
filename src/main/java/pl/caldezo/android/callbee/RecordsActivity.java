/*
 * Hosts the tabbed screen for the project currently chosen in Globals. onCreate sets the title,
 * registers a local broadcast receiver, and wires a TabLayout to a CustomViewPager whose page
 * count comes from Globals. It locks swiping and tabs until getEnableTouch is called, resets the
 * shared form state, and loads into arrList1, through a chain of ORMLite joins, the projects
 * linked to the current user's groups. onItemClick indexes into that list. Leaving the screen
 * unregisters SIP when Globals has it on, waiting two seconds behind a progress dialog before
 * finishing.
 */
package pl.caldezo.android.callbee;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amigold.fundapter.BindDictionary;
import com.amigold.fundapter.extractors.StringExtractor;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.kosalgeek.genasync12.AsyncResponse;

import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import layout.InfoFragment;
import layout.View1Fragment;
import layout.View2Fragment;
import layout.View3Fragment;
import layout.View4Fragment;

import org.acra.ACRA;

public class RecordsActivity extends AppCompatActivity implements AsyncResponse, AdapterView.OnItemClickListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ListView lvRecords;
    DatabaseHelper dbHelper;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    ArrayList<SFProject> arrList1;
    BindDictionary<SFProject> dict = null;
    Globals globals = Globals.getInstance();
    Intent intent;
    private CustomViewPager mViewPager;
    TabLayout tabLayout;
    FragmentManager fragmentManager;
    SetPJSUA2 pjsua = SetPJSUA2.getInstance();
    ProgressDialog nDialog;
    SetUserTime setUserTime = SetUserTime.getInstance();


    /**
     * The action the receiver below listens for; a sender must broadcast this exact value through
     * LocalBroadcastManager for it to arrive.
     */
    public static final String RECEIVE_JSON = "com.your.package.RECEIVE_JSON";
    LocalBroadcastManager bManager;
    Async task;
    /**
     * Matches the action and reads the "json" extra. It is registered in onCreate and unregistered
     * in onDestroy, so it only hears broadcasts while the activity exists.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_JSON)) {
                intent.getStringExtra("json");
            }
        }
    };

    /**
     * Undoes the lock set in onCreate, so the user can swipe pages and press tabs again.
     */
    public void getEnableTouch() {
        mViewPager.setPagingEnabled(true);
        TabLayoutUtils.enableTabs(tabLayout, true);
    }

    public void setCurrentItem (int item, boolean smoothTransition){
        mViewPager.setCurrentItem(item,smoothTransition);
    }


    /**
     * Returns true when a connection to url opens within timeout milliseconds, and only the
     * connect step is tried, with no data read. The connection is wrapped for Firebase Performance
     * monitoring before use. Any failure, an unknown host included, is sent to ACRA with the
     * username and gives false.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try {
            URL myUrl = new URL(url);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(myUrl.openConnection());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (UnknownHostException e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            return false;
        } catch (Exception e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        bManager = LocalBroadcastManager.getInstance(this);
        bManager.registerReceiver(bReceiver, new IntentFilter(RECEIVE_JSON));
        // Create the adapter that will return a fragment for each section of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        //Database Helper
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
        // The title is the project name held in Globals, so that value must be set before this
        // activity starts.
        setTitle(globals.getGlobalProjectName());

        // Resets the shared form state in Globals so the pages start with no form data, no forced
        // form and nothing marked saved.
        globals.setFormData(" ");
        globals.setForceForm(false);
        globals.setFormSaved(false);
        fragmentManager = getSupportFragmentManager();
        // Flag 1 is POP_BACK_STACK_INCLUSIVE: it pops back-stack entries down to and including the
        // one named "name", or nothing if no such entry exists.
        fragmentManager.popBackStack("name", 1);
        // Paging and tabs stay locked until getEnableTouch runs.
        mViewPager.setPagingEnabled(false);
        TabLayoutUtils.enableTabs(tabLayout, false);

        try {
            QueryBuilder<SFProject, Integer> qbProject = sfProjects.queryBuilder();
            QueryBuilder<SFGroupSFProject, Integer> qbSFGroupSFProject = sfGroupsSFProjects.queryBuilder();
            // Joins project to the group-project link, then to group, then to the user-group link.
            // The where clause filters that last table's "id" column by the user id in Globals, so
            // only projects reachable through the chain come back.
            qbProject.join(qbSFGroupSFProject);
            QueryBuilder<SFGroup, Integer> qbSFGroup = sfGroups.queryBuilder();
            qbSFGroupSFProject.join(qbSFGroup);
            QueryBuilder<SFUserSFGroup, Integer> qbSFUserSFGroup = sfUsersfGroups.queryBuilder();
            qbSFGroup.join(qbSFUserSFGroup);
            qbSFUserSFGroup.where().eq("id", globals.getGlobalUserId());

            List<SFProject> listProject = qbProject.query();
            // onItemClick uses positions into this list, so any list that reports clicks here must
            // show projects in this same order.
            arrList1 = new ArrayList<SFProject>();
            for (SFProject sfProject : listProject) {
                arrList1.add(sfProject);
            }

            // Maps the tvName view of a row to the project's name for FunDapter binding.
            dict = new BindDictionary<SFProject>();
            dict.addStringField(R.id.tvName, new StringExtractor<SFProject>() {
                @Override
                public String getStringValue(SFProject sfprojects, int position) {
                    return sfprojects.getName();
                }
            });

        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void processFinish(String output) {

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The clicked position indexes arrList1 directly, so the third row opens arrList1.get(2).
        // Only the project id is passed to DetailActivity, under the key "SFProject".
        SFProject sfProject = arrList1.get(i);

        Intent selectedProject = new Intent(RecordsActivity.this, DetailActivity.class);
        selectedProject.putExtra("SFProject", sfProject.getId());
        startActivity(selectedProject);

    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager destroy and recreate
     * every page.
     */
    public void setRefresh() {
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    public void onResume() {
        super.onResume();
        // Clears the selected list id in Globals each time the screen returns, then rebuilds the
        // pages the same way setRefresh does.
        globals.setGlobalListId(0);
        mSectionsPagerAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so that SIP unregistering runs there too.
            // Every item returns true, so none reaches default handling.
            case android.R.id.home:
                globals.setGlobalListId(0);
                onBackPressed();
                return true;
        }

        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        bManager.unregisterReceiver(bReceiver);
    }

    @Override
    public void onBackPressed() {
        globals.setGlobalListId(0);
        // With SIP on, the account is unregistered and the activity waits 2000 ms behind a dialog
        // that cannot be cancelled before finishing; without SIP it finishes at once.
        if (globals.getSip()) {

            nDialog = new ProgressDialog(RecordsActivity.this);
            nDialog.setCanceledOnTouchOutside(false);
            nDialog.setCancelable(false);
            // The message text is looked up in Globals for the current locale.
            nDialog.setMessage(globals.getTranslation("Proszę czekać...", globals.getLocale()));
            nDialog.setIndeterminate(false);
            nDialog.show();
            pjsua.unregister();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nDialog.dismiss();
                    RecordsActivity.this.finish();
                }
            }, 2000);
        } else {
            RecordsActivity.this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor =
                getSharedPreferences("pl.caldezo.callbee.lastAvtivity", MODE_PRIVATE).edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the live fragments by position: entries are added when a page is instantiated and
         * removed when it is destroyed. As a result, getRegisteredFragment returns null for any
         * page not currently alive.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    InfoFragment tab1 = InfoFragment.newInstance();
                    return tab1;
                case 1:
                    View1Fragment tab2 = View1Fragment.newInstance();
                    return tab2;
                case 2:
                    View2Fragment tab3 = View2Fragment.newInstance();
                    return tab3;
                case 3:
                    View3Fragment tab4 = View3Fragment.newInstance();
                    return tab4;
                case 4:
                    View4Fragment tab5 = View4Fragment.newInstance();
                    return tab5;
            }
            return null;
        }

        /**
         * With 2 project views in Globals the pager has 3 pages: info, View1 and View2.
         */
        @Override
        public int getCount() {
            // Info page plus one page per project view.
            return globals.getGlobalProjectViews() + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returning null saves no page state, so pages are built afresh after the activity is
         * recreated.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * POSITION_NONE marks every page as changed, which forces recreation on each
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Only the first two pages get titles, "Informacje" (information) and "KONTAKTY"
         * (contacts), and later tabs are left blank.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = "Informacje";
                    break;
                case 1:
                    title = "KONTAKTY";
                    break;
            }
            return title;
        }
    }

    /**
     * A fragment that inflates fragment_main. Its newInstance is an instance method that returns a
     * new fragment carrying the section number in its arguments.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

}
