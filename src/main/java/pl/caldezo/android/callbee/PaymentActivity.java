/*
 * Shows the current user's payout history as a list, newest first. onCreate takes the user id held
 * in the shared Globals and joins payout rows to user rows through the ORMLite DAOs. It copies the
 * matching rows into arrList1 and hands that list to the inner ListAdapter, which fills one row
 * per payout with date, action, status and amount. A query error is reported to ACRA tagged with
 * the username, and the list is then left without an adapter. onPause records this class name as
 * the last shown activity in shared preferences.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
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
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class PaymentActivity extends AppCompatActivity implements View.OnClickListener {

    ListView lvRecords;
    DatabaseHelper dbHelper;
    Globals globals = Globals.getInstance();
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFUserPayout, Integer> sfUsersPayout;
    ArrayList<SFUserPayout> arrList1;
    ListAdapter customAdapter;
    /**
     * Pattern letter "kk" is the hour of day from 1 to 24, so a payout made at midnight shows its
     * time as 24:00:00 rather than 00:00:00.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Lifts all StrictMode thread checks, so disk and network work on the main thread, such as
        // the query below, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Globals globals = Globals.getInstance();

        // OpenHelperManager hands out a shared, reference-counted helper, and both DAOs below come
        // from it.
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfUsersPayout = dbHelper.getSFUserPayoutRuntimeDao();

        lvRecords = (ListView) findViewById(R.id.lvRecords);
        TextView emptyText = (TextView)findViewById(R.id.emptyText);
        // The empty view appears whenever the list has no rows, for example when the user has no
        // payouts.
        lvRecords.setEmptyView(emptyText);

        try {
            QueryBuilder<SFUserPayout, Integer> qbUserPayout = sfUsersPayout.queryBuilder();
            QueryBuilder<SFUser, Integer> qbUser = sfUsers.queryBuilder();
            // The join on the payout's foreign key to the user lets the where clause on the user
            // table filter payouts, so only rows of the user whose id is in Globals come back.
            qbUserPayout.join(qbUser);
            qbUser.where().eq("id", globals.getGlobalUserId());
            // Passing false sorts descending, so the latest action_date comes first.
            qbUserPayout.orderBy("action_date", false);
            List<SFUserPayout> listUserPayout = qbUserPayout.query();
            // The adapter is backed by this list, so row order on screen is the query order.
            arrList1 = new ArrayList<SFUserPayout>();
            for (SFUserPayout sfUserPayout : listUserPayout) {
                arrList1.add(sfUserPayout);
            }
            customAdapter = new ListAdapter(this, R.layout.layout_list_history, arrList1);
            lvRecords.setAdapter(customAdapter);
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", globals.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores this class's full name under "lastActivity", and commit writes it synchronously
        // before the pause goes on.
        SharedPreferences.Editor editor =
                getSharedPreferences("pl.caldezo.callbee.lastAvtivity", MODE_PRIVATE).edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Binds each payout to one layout_list_history row.
     */
    public class ListAdapter extends ArrayAdapter<SFUserPayout> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public ListAdapter(Context context, int resource, List<SFUserPayout> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so every text and the background are set again
            // below to avoid showing values left from an earlier payout.
            View v = convertView;
            Boolean recordStatus = false;
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                // Inflating with a null parent drops the layout params of the row's root element.
                v = vi.inflate(R.layout.layout_list_history, null);
            }

            SFUserPayout sfPayout = getItem(position);
            if (sfPayout != null) {
                TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
                TextView tvProject = (TextView) v.findViewById(R.id.tvProject);
                TextView tvStatus = (TextView) v.findViewById(R.id.tvStatus);
                TextView tvPayment = (TextView) v.findViewById(R.id.tvPayment);

                // Gives the row a transparent color drawable, then sets that drawable's alpha to
                // 100 out of 255.
                v.setBackgroundColor(Color.TRANSPARENT);
                v.getBackground().setAlpha(100);

                if (tvDate != null && !sfPayout.getActionDate().equals("null")) {
                    tvDate.setText(format.format(sfPayout.getActionDate()));
                } else {
                    tvDate.setText(" ");
                }
                // Action, status and payment fall back to a single space when their stored text is
                // the literal string "null".
                if (tvProject != null && !sfPayout.action.equals("null")) {
                    tvProject.setText(sfPayout.action);
                } else {
                    tvProject.setText(" ");
                }
                if (tvStatus != null && !sfPayout.status.equals("null")) {
                    tvStatus.setText(sfPayout.status);
                } else {
                    tvStatus.setText(" ");
                }
                if (tvPayment != null && !sfPayout.payment_value.equals("null")) {
                    // Appends the currency suffix, so a stored value of 150 shows as "150 PLN".
                    tvPayment.setText(sfPayout.payment_value + " PLN");
                } else {
                    tvPayment.setText(" ");
                }
            }
            return v;
        }
    }
}
