/*
 * Shows one SFList row, chosen by the integer id passed in the "SFList" intent extra, in an
 * editable form, and records its own class name in shared preferences each time it pauses.
 * onCreate takes the shared DatabaseHelper from OpenHelperManager, caches the runtime DAOs, binds
 * the views and fills the form; onClick dispatches the save and call buttons.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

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

    EditText etName;
    EditText etPhone;
    EditText etDescr;
    EditText etFirstName;
    EditText etLastName;
    EditText etEmail;
    Button btnCall;
    Button btnSave;
    ArrayList<SFList> arrList1;
    Spinner spStatus;
    int sf_list_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The extra must be present and hold an Integer: the cast fails on any other type, and
        // unboxing a missing extra throws a NullPointerException.
        sf_list_id = (Integer) getIntent().getSerializableExtra("SFList");

        //baza danych
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        // OpenHelperManager hands out one reference-counted helper, so these are the same cached
        // DAO objects that other activities get.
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


        etName = (EditText) findViewById(R.id.etName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etDescr = (EditText) findViewById(R.id.etDescr);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        btnCall = (Button) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(this);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        spStatus = (Spinner) findViewById(R.id.spStatus);


        // queryForId returns null when no row has this id, and the next line would then throw, so
        // callers must pass an existing id.
        SFList sf_list = sfLists.queryForId(sf_list_id);
        // Concatenating with an empty string turns a null name into the text "null" instead of
        // throwing; for example, a row whose name is null shows null in the field.
        etName.setText(""+sf_list.name);
        etFirstName.setText("test");
        etLastName.setText("test");
        etPhone.setText("test");
        etEmail.setText("test");
        etDescr.setText("test");
    }

    @Override
    public void onClick(View view) {
        // The clicked view's id picks the branch; any other view falls through the switch with no
        // effect.
        switch(view.getId()){
            case R.id.btnSave:{
                HashMap<String, String> dane = new HashMap<String, String>();
                // The task gets an empty parameter map, and its callback only tests whether the
                // response text contains "success".
                PostResponseAsyncTask task1 = new PostResponseAsyncTask(this,dane, new AsyncResponse() {
                    @Override
                    public void processFinish(String s) {
                        if(s.contains("success")){
                        }
                    }
                });
                break;
            }
            case R.id.btnCall:{
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause overwrites the single "lastActivity" key with this class's full name, so the
        // file holds whichever activity paused most recently.
        SharedPreferences shpr = getSharedPreferences("pl.caldezo.callbee.lastAvtivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = shpr.edit();
        ed.putString("lastActivity", getClass().getName());
        // commit writes to disk synchronously before onPause returns, unlike apply, which writes
        // in the background.
        ed.commit();
    }

}
