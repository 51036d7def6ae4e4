/*
 * Shows the current user's notes for the current list as a scrollable list. When the view is
 * created, it opens the ORMLite database helper and joins notes with users and lists, filtered by
 * the user and list ids held in the Globals singleton. It copies the rows into memory and binds
 * each one to a row showing the note text, creation time and translated status. The helper is
 * released once the list is built, so the adapter works only from the in-memory copy. A
 * SQLException is reported through ACRA, and the list is then left without an adapter.
 */
package layout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amigold.fundapter.BindDictionary;
import com.amigold.fundapter.FunDapter;
import com.amigold.fundapter.extractors.StringExtractor;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.R;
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

public class ViewDetail2Fragment extends Fragment implements AdapterView.OnItemClickListener{
    private ListView lvRecords;
    TextView textView;
    BindDictionary<SFNotes> dict = null;
    /**
     * Process-wide singleton that supplies the current user id, list id, username, locale and
     * translations used below.
     */
    Globals g = Globals.getInstance();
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

    DatabaseHelper dbHelper;
    /**
     * In-memory copy of the queried notes; it backs the adapter after the database helper has been
     * released.
     */
    ArrayList<SFNotes> arrList1;

    SimpleDateFormat dateFormat_new = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss");

    /**
     * Creates the fragment with no arguments; everything it shows is read from Globals when its
     * view is created.
     */
    public static ViewDetail2Fragment newInstance() {
        ViewDetail2Fragment fragment = new ViewDetail2Fragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_detail_2, container, false);

        textView = (TextView)root.findViewById(R.id.textView);
        // The title text is the translation of the key "Notatki" for the current locale.
        textView.setText(g.getTranslation("Notatki", g.getLocale()));

        dbHelper = OpenHelperManager.getHelper(root.getContext(), DatabaseHelper.class);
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

        SFList list = sfLists.queryForId(g.getGlobalListId());

        try {
            QueryBuilder<SFNotes, Integer> notesSFQueryBuilder = sfNotes.queryBuilder();
            QueryBuilder<SFUser, Integer> userQueryBuilder = sfUsers.queryBuilder();
            // Each join links the notes query to the users or lists table through the foreign
            // fields ORMLite knows for SFNotes. The where clauses set on the joined builders then
            // restrict the result to notes whose user id is the global user id and whose list id
            // is the global list id.
            notesSFQueryBuilder.join(userQueryBuilder);
            QueryBuilder<SFList, Integer> listQueryBuilder = sfLists.queryBuilder();
            notesSFQueryBuilder.join(listQueryBuilder);
            userQueryBuilder.where().eq("id", g.getGlobalUserId());
            listQueryBuilder.where().eq("id", g.getGlobalListId());

            List<SFNotes> notes = notesSFQueryBuilder.query();

            arrList1 = new ArrayList<SFNotes>();

            for (SFNotes note : notes) {
                arrList1.add(note);
            }
            dict = new BindDictionary<SFNotes>();

            SimpleDateFormat dateFormat_new = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'+0200'");

            // Empty note text is replaced by a single space, so the row's note view is always
            // given a non-empty string.
            dict.addStringField(R.id.tvNote, new StringExtractor<SFNotes>()
            {
                @Override
                public String getStringValue(SFNotes item, int position)
                {
                    String note = "";
                    if(item.getNote().isEmpty()){
                        note = " ";
                    }else{
                        note = item.getNote();
                    }
                    return note;
                }
            });
            dict.addStringField(R.id.tvDate, new StringExtractor<SFNotes>()
            {
                @Override
                public String getStringValue(SFNotes item, int position)
                {
                    // "kk" prints hours 1 to 24, so a note created at 00:05 shows 24:05 in this
                    // column.
                    SimpleDateFormat dateFormat_new = new SimpleDateFormat("dd-MM-yyyy kk:mm");
                    return dateFormat_new.format(item.getCreated());
                }
            });
            dict.addStringField(R.id.tvStatus, new StringExtractor<SFNotes>()
            {
                @Override
                public String getStringValue(SFNotes item, int position)
                {
                    // The status object's string form is used as a translation key, and the
                    // translated text is what the row shows.
                    return String.valueOf(g.getTranslation(item.getStatus().toString(), g.getLocale()));
                }
            });

            // Each row inflates layout_list_view_2 and fills tvNote, tvDate and tvStatus through
            // the three extractors above.
            FunDapter<SFNotes> adapter = new FunDapter<SFNotes>(root.getContext(), arrList1, R.layout.layout_list_view_2, dict);

            lvRecords = (ListView)root.findViewById(R.id.lvRecords_view_2);
            lvRecords.setAdapter(adapter);
            lvRecords.setOnItemClickListener(this);

            TextView tvResult = (TextView) root.findViewById(R.id.emptyText);
            // The emptyText view is shown in place of the list when the query returned no notes.
            lvRecords.setEmptyView(tvResult);
        } catch (SQLException e) {
            // The username is attached to the ACRA report before the exception is sent; on this
            // path no adapter or empty view is set.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
        // Runs on both the success and the SQLException path. By this point the rows have been
        // copied into arrList1, so the adapter no longer needs the helper.
        OpenHelperManager.releaseHelper();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
