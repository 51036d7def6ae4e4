/*
 * Shows the current user's payment history as a list, newest first. onCreate opens the shared
 * DatabaseHelper and gets its user and payment DAOs. It runs a join query that keeps payments
 * whose user id matches the one in Globals, copies the rows into arrList1 and hands that list to
 * the inner ListAdapter. ListAdapter.getView fills each row with date, project, status and amount,
 * and tints rows with a positive amount orange. SQL errors are sent to ACRA with the username, and
 * onPause records this screen's class name in shared preferences.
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

import com.amigold.fundapter.BindDictionary;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared singleton that supplies the current user id for the query and the username for crash
     * reports.
     */
    Globals g = Globals.getInstance();

    BindDictionary<SFUserPayment> dict = null;

    ListAdapter customAdapter;
    ListView lvRecords;

    ArrayList<SFUserPayment> arrList1;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFUserPayment, Integer> sfUsersPayment;
    DatabaseHelper dbHelper;

    /**
     * Shared by every row. The "kk" pattern gives the hour as 1 to 24, so an action just after
     * midnight shows hour 24 rather than 00.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");
    SimpleDateFormat sdf1;


    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Allow network and disk access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); StrictMode.setThreadPolicy(policy);


        Globals g =Globals.getInstance();

        //Setup database connection
        dbHelper = OpenHelperManager.getHelper(HistoryActivity.this, DatabaseHelper.class);
        // The payment DAO drives the query and the user DAO only supplies the joined table used
        // for filtering.
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfUsersPayment = dbHelper.getSFUserPaymentRuntimeExceptionDao();

        lvRecords = (ListView) findViewById(R.id.lvRecords);

        //Show text when the list is empty
        TextView emptyText = (TextView)findViewById(R.id.emptyText);
        // The list hides itself and shows emptyText while its adapter is missing or empty. This
        // covers both a user with no payments and a query that throws before the adapter is set.
        lvRecords.setEmptyView(emptyText);

        try {
            //Fetch payment history of the current user
            QueryBuilder<SFUserPayment, Integer> queryBuilder = sfUsersPayment.queryBuilder();
            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
            // The join follows the payment-to-user relation, so the where clause on the user
            // builder limits the payments to those of that one user.
            queryBuilder.join(userQb);
            userQb.where().eq("id", g.getGlobalUserId());
            // false makes the sort descending, so the latest action_date comes first.
            queryBuilder.orderBy("action_date", false);

            List<SFUserPayment> listSFUserPayment = queryBuilder.query();
            // ArrayAdapter keeps the list it is given as its backing store, so arrList1 and the
            // adapter share the same rows.
            arrList1 = new ArrayList<SFUserPayment>();


            for (SFUserPayment p : listSFUserPayment) {
                arrList1.add(p);
            }

            //Bind data to the list adapter
            customAdapter = new HistoryActivity.ListAdapter(HistoryActivity.this,R.layout.layout_list_history, arrList1);

            lvRecords.setAdapter(customAdapter);


        } catch (SQLException e) {
            // The username is attached before handleException so that it travels with this report.
            // The screen stays open, showing the empty text.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously, so the class name is stored under "lastActivity" before the
        // pause completes. Each screen doing the same leaves the most recently paused one there.
        SharedPreferences prefs = getSharedPreferences("pl.caldezo.callbee.lastAvtivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
    }





    @Override
    public void onClick(View v) {

    }


    /**
     * Inner, not static, so each row can use the activity's shared date format.
     */
    public class ListAdapter extends ArrayAdapter<SFUserPayment> {

        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ListAdapter(Context context, int resource, List<SFUserPayment> items) {
            super (context, resource, items);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Boolean status = false;

            View v = convertView;

            // Recycled rows are reused. New ones are inflated with a null parent, which drops the
            // layout params of the row's root.
            if (v ==null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.layout_list_history, null);
            }

            SFUserPayment p = getItem(position);


            if (p != null) {
                TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
                TextView tvProject = (TextView) v.findViewById(R.id.tvProject);
                TextView tvStatus = (TextView) v.findViewById(R.id.tvStatus);
                TextView tvPayment = (TextView) v.findViewById(R.id.tvPayment);


                // The background is reset to transparent on every bind, because a recycled row may
                // still carry the orange tint of an earlier payment. Alpha 100 out of 255 then
                // keeps it faint.
                v.setBackgroundColor(0);
                v.getBackground().setAlpha(100);

                if  ((tvDate != null) && (p.getActionDate() != null)) {
                    tvDate.setText(format.format(p.getActionDate()));
                } else {
                    tvDate.setText(" ");
                }

                // The literal text "null" is treated like a missing value, so neither shows up in
                // the row.
                if  ((tvProject != null) && (p.project != null) && (!p.project.equals("null"))) {
                    tvProject.setText(p.project);
                } else {
                    tvProject.setText(" ");
                }

                if  ((tvStatus != null) && (p.status != null) && (!p.status.equals("null"))) {
                    tvStatus.setText(p.status);
                } else {
                    tvStatus.setText(" ");
                }

                // Default with a trailing space. It stays when the amount is not positive or does
                // not parse, for example "-3,00" or "0,00".
                tvPayment.setText("0 PLN ");

                if  ((p.payment_value != null) && (!p.payment_value.equals("null"))) {

                    // A decimal comma becomes a dot so that Float.valueOf accepts it. For example,
                    // "12,50" becomes "12.50", parses as 12.5 > 0, and the row turns orange
                    // showing "12.50 PLN". The converted text is written back into the item.
                    p.payment_value = p.payment_value.replace(",",".");

                    try {
                        if (Float.valueOf(p.payment_value) > 0) {
                            v.setBackgroundColor( Color.parseColor("#f77a00"));
                            v.getBackground().setAlpha(100);
                            tvPayment.setText(p.payment_value+" PLN");
                        }
                    } catch (NumberFormatException e) {
                        // An amount that is empty or no number keeps "0 PLN ".
                        e.printStackTrace();
                    }

                } else {
                    // A missing or "null" amount shows "0 PLN" without the trailing space.
                    tvPayment.setText("0 PLN");
                }

            }

            return v;
        }

    }

}
