/*
 * Lists every stored message, newest first, and marks a message as read when it is tapped.
 * onCreate gets the message DAO from DatabaseHelper, queries the whole table ordered by the
 * created column descending, and backs the inner ListAdapter with arrList1. onItemClick sets the
 * tapped message's readed column to true by id, then re-queries the table and replaces the
 * adapter's contents so the row labels update. Back always leads to ListActivity, and onPause
 * stores this screen's class name in shared preferences. SQL errors go to ACRA with the username.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class MessageActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener  {

    Globals g = Globals.getInstance();
    ListAdapter customAdapter;
    ListView lvRecords;
    TextView emptyText;

    ArrayList<SFMessages> arrList1;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFMessages, Integer> sfMessages;
    DatabaseHelper dbHelper;

    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Allow network and disk access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); StrictMode.setThreadPolicy(policy);


        Globals g =Globals.getInstance();

        //Setup database connection
        dbHelper = OpenHelperManager.getHelper(MessageActivity.this, DatabaseHelper.class);
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfMessages = dbHelper.getSFMessagesRuntimeDao();

        lvRecords = (ListView) findViewById(R.id.lvRecords);
        emptyText = (TextView) findViewById(R.id.emptyText);

        lvRecords.setEmptyView(emptyText);
        // The activity itself receives row taps through onItemClick.
        lvRecords.setOnItemClickListener(this);

        try {
            //Fetch messages, newest first
            QueryBuilder<SFMessages, Integer> queryBuilder = sfMessages.queryBuilder();
            QueryBuilder<SFUser, Integer> userQb = sfUsers.queryBuilder();
            // The query has no user filter, so every row of the messages table is listed, newest
            // created first.
            queryBuilder.orderBy("created", false);

            List<SFMessages> msgList = queryBuilder.query();
            arrList1 = new ArrayList<SFMessages>();

            for (SFMessages m : msgList) {
                arrList1.add(m);
            }

            //Bind data to the list adapter
            customAdapter = new MessageActivity.ListAdapter(MessageActivity.this,R.layout.layout_list_message, arrList1);

            // The adapter keeps arrList1 as its backing list. onItemClick relies on that to map a
            // tapped position to a message.
            lvRecords.setAdapter(customAdapter);


        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes arrList1. This stays valid after refreshes because the adapter's
        // clear and addAll act on arrList1 itself.
        SFMessages m = arrList1.get(position);

        UpdateBuilder<SFMessages, Integer> queryBuilder = sfMessages.updateBuilder();

        try {
            // Only the row with this id changes. Tapping a message that is already read rewrites
            // the same true value.
            queryBuilder.where().eq("id", m.getId());
            queryBuilder.updateColumnValue("readed", true);
            queryBuilder.update();

            // The whole table is reloaded in the same order instead of patching one item, so the
            // list matches the database after the update.
            QueryBuilder<SFMessages, Integer> queryBuilder2 = sfMessages.queryBuilder();
            queryBuilder2.orderBy("created", false);

            List<SFMessages> msgList = queryBuilder2.query();
            ArrayList arrList2 = new ArrayList<SFMessages>();

            for (SFMessages mx : msgList) {
                arrList2.add(mx);
            }

            // Emptying and refilling the adapter replaces the rows in arrList1 with the fresh
            // query result.
            customAdapter.clear();
            customAdapter.addAll(arrList2);

            customAdapter.notifyDataSetChanged();

        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }





    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = getSharedPreferences("pl.caldezo.callbee.lastAvtivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, and ListActivity is then started explicitly.
        // Back therefore opens ListActivity whatever screen was below.
        super.onBackPressed();
        startActivity(new Intent(MessageActivity.this, ListActivity.class));
        finish();

    }

    @Override
    public void onClick(View v) {

    }

    public class ListAdapter extends ArrayAdapter<SFMessages> {

        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ListAdapter(Context context, int resource, List<SFMessages> items) {
            super (context, resource, items);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Boolean status = false;

            View v = convertView;

            if (v ==null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.layout_list_message, null);
            }

            SFMessages m = getItem(position);


            if (m != null) {
                TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
                TextView tvReaded = (TextView) v.findViewById(R.id.tvReaded);
                TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                TextView tvMessage = (TextView) v.findViewById(R.id.tvMessage);


                // The title is set bold on every bind, including recycled rows.
                tvTitle.setTypeface(null,Typeface.BOLD);
                // The row background is made faint (alpha 100 of 255). Its colour is never reset
                // here.
                v.getBackground().setAlpha(100);

                if  ((tvDate != null) && (!m.getCreated().equals("null"))) {
                    tvDate.setText(format.format(m.getCreated()));
                } else {
                    tvDate.setText(" ");
                }

                // The first label is shown when the read flag is true and the second when it is
                // false. If tvReaded is absent, nothing is set.
                if  ((tvReaded != null) && (!m.getReaded().equals("null"))) {
                    if (m.getReaded()) {
                        tvReaded.setText("Przeczytane");
                    } else {
                        tvReaded.setText("Nieprzeczytane");
                    }
                }

                // A missing title falls back to "CallBee". A literal "null" title is shown as it
                // is.
                if  ((tvTitle != null) && (m.getTitle() != null)) {
                    tvTitle.setText(m.getTitle());
                } else {
                    tvTitle.setText("CallBee");
                }

                if  ((tvMessage != null) && (m.getMessage() != null) && (!m.getMessage().equals("null"))) {
                    tvMessage.setText(m.getMessage());
                } else {
                    tvMessage.setText(" ");
                }

            }

            return v;
        }

    }

}
