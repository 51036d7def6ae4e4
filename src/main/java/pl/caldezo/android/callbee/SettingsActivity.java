/*
 * Language picker screen that shows one button per distinct locale found in the SFAppTranslation
 * table. Tapping a button saves that locale in shared preferences and in Globals, returns
 * RESULT_OK and closes the screen. The title and label are translated through Globals when the
 * screen is created. onPause records this class name as the last activity.
 */
package pl.caldezo.android.callbee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.kosalgeek.genasync12.AsyncResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class SettingsActivity extends AppCompatActivity implements AsyncResponse, AdapterView.OnItemClickListener, View.OnClickListener  {

    Globals g = Globals.getInstance();

    DatabaseHelper dbHelper;

    RuntimeExceptionDao<SFAppTranslation, Integer> sfAppTranslations;

    ArrayList<SFAppTranslation> arrAppTranslations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout's own text serves as the translation key for the current locale.
        setTitle(g.getTranslation(getTitle().toString(), g.getLocale()));
        TextView textViewLang = (TextView) findViewById(R.id.textViewLang);
        textViewLang.setText(g.getTranslation(textViewLang.getText().toString(), g.getLocale()));

        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        sfAppTranslations = dbHelper.getSfAppTranslationRuntimeDao();

        LinearLayout ll = (LinearLayout) findViewById(R.id.buttonLayout);
        try {
            QueryBuilder<SFAppTranslation, Integer> queryBuilder = sfAppTranslations.queryBuilder();
            // Grouping by locale yields one row per locale, so each language gets exactly one
            // button; an empty table leaves no buttons, and only back or up leave the screen.
            queryBuilder.groupBy("locale");
            List<SFAppTranslation> records = queryBuilder.query();
            arrAppTranslations = new ArrayList<SFAppTranslation>();
            // One params object is shared by all buttons, with a 10-pixel top margin to space
            // them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0,10,0,0);
            for (SFAppTranslation v: records){
                Button myButton = new Button(this);
                myButton.setLayoutParams(layoutParams);
                // A generated id keeps each button distinct, so onClick can look it up by id.
                myButton.setId(View.generateViewId());
                // The button text is the locale value that onClick will save.
                myButton.setText(v.getLocale());
                myButton.setBackgroundResource(R.drawable.roundshapebtn);
                myButton.setOnClickListener(this);
                ll.addView(myButton, layoutParams);
            }
        } catch (SQLException e) {
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Looks up the clicked button again by its id; its text is the chosen locale.
        Button b = (Button) findViewById(v.getId());
        SharedPreferences userDetails = getSharedPreferences("pl.caldezo.android.ccagent.user", MODE_PRIVATE);
        SharedPreferences.Editor edit = userDetails.edit();
        edit.putString("locale", b.getText().toString());
        edit.apply();
        // apply updates the in-memory preferences at once, so this reads back the new locale, and
        // "pl" appears only if the key is missing.
        g.setLocale(userDetails.getString("locale", "pl"));
        Intent returnIntent = new Intent();
        // The activity that started this screen for a result gets RESULT_OK with an empty intent.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // Up navigation acts like back.
            case android.R.id.home:
                onBackPressed();

        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    @Override
    public void processFinish(String output){

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        // commit writes this synchronously before the next screen starts.
        SharedPreferences lastActivityPrefs = getSharedPreferences("pl.caldezo.callbee" + ".lastAvtivity", MODE_PRIVATE);
        SharedPreferences.Editor edit = lastActivityPrefs.edit();
        edit.putString("lastActivity", this.getClass().getName());
        edit.commit();
    }

}
