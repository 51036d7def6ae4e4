/*
 * Runs one grouped count over the notes table for the logged-in user and lists each status beside
 * its count; an empty-view text shows when there are none.
 */
package pl.caldezo.android.callbee;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * The user's statistics from the local rows: how many notes the user has under each status.
 */
public class StatsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Up navigation is handled by onSupportNavigateUp, which finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Globals g = Globals.getInstance();
        ListView lvRecords = (ListView) findViewById(R.id.lvRecords);
        // The empty view shows whenever the adapter has no rows, including after a failed query.
        lvRecords.setEmptyView(findViewById(R.id.emptyText));

        RuntimeExceptionDao<SFNotes, Integer> sfNotes = OpenHelperManager.getHelper(this, DatabaseHelper.class).getSFNotesRuntimeExceptionDao();
        // The list starts empty, so a failed query still leaves the adapter a list to show.
        List<String[]> rows = new ArrayList<String[]>();
        try {
            // Each result row is a String array in SELECT order: the status, then its count as
            // text, such as "4". The user id is bound as a parameter, and ORDER BY status sorts
            // the rows by status text.
            rows = sfNotes.queryRaw("SELECT status, COUNT(*) FROM sfnotes WHERE user_id = ? GROUP BY status ORDER BY status",
                    String.valueOf(g.getGlobalUserId())).getResults();
        } catch (SQLException e) {
            // A failure is reported with the username, and the screen then shows the empty text.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
        }
        lvRecords.setAdapter(new ArrayAdapter<String[]>(this, R.layout.layout_list_profile, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.layout_list_profile, parent, false);
                // row[0] and row[1] follow the SELECT's column order, so changing the query's
                // columns changes these indices.
                String[] row = getItem(position);
                ((TextView) v.findViewById(R.id.tvName)).setText(row[0]);
                ((TextView) v.findViewById(R.id.tvValue)).setText(row[1]);
                return v;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened this one, instead of building a parent
        // screen anew.
        finish();
        return true;
    }
}
