/*
 * Displays the logged-in user's profile. onCreate loads the SFUser row whose id is held in Globals
 * and blanks out a first or last name that is null or the text "null". It shows the full name and
 * login in the header and builds twelve label/value rows in a fixed order for the inner
 * ListAdapter. The adapter blanks any other null or "null" value when it draws the row. onPause
 * stores this class name as the last shown activity in shared preferences.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    TextView agent_name, login;
    ListView profile_list;
    SFUser sf_user;
    DatabaseHelper dbHelper;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    Globals globals = Globals.getInstance();
    Map<String, String> profile = new HashMap<String, String>();
    ArrayList<ProfileData> profileList;
    ListAdapter customAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Turns off StrictMode thread checks, so the database read below on the main thread is not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        agent_name = (TextView) findViewById(R.id.name);
        login = (TextView) findViewById(R.id.login);
        dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        // Reads the user by primary key, and the id comes from Globals, so it must be set before
        // this activity starts.
        sf_user = sfUsers.queryForId(globals.getGlobalUserId());

        // Both names are normalised here because the header joins them directly; otherwise a first
        // name stored as "null" would print as the word null before the last name.
        if(sf_user.first_name==null){
            sf_user.first_name = "";
        } else if(sf_user.first_name.equals("null")){
            sf_user.first_name = "";
        }

        if(sf_user.last_name==null){
            sf_user.last_name = "";
        } else if(sf_user.last_name.equals("null")){
            sf_user.last_name = "";
        }

        // The separating space stays even when a name is blank, so an empty first name with last
        // name X gives the header " X".
        agent_name.setText(sf_user.first_name + " " + sf_user.last_name);
        login.setText(sf_user.username);

        profile_list = (ListView) findViewById(R.id.profile_list);
        // Labels are fixed Polish strings, and the order they are added here is the order on
        // screen. The password row ("Hasło") shows the fixed text "Zmień hasło", meaning change
        // password, instead of any stored value. The first-name and last-name rows reuse the
        // values already normalised above.
        profileList = new ArrayList<ProfileData>();
        profileList.add(new ProfileData("Login", sf_user.username));
        profileList.add(new ProfileData("E-Mail", sf_user.email));
        profileList.add(new ProfileData("Telefon", sf_user.phone_number));
        profileList.add(new ProfileData("Hasło", "Zmień hasło"));
        profileList.add(new ProfileData("Imię", sf_user.first_name));
        profileList.add(new ProfileData("Drugię imię", sf_user.middle_name));
        profileList.add(new ProfileData("Nazwisko", sf_user.last_name));
        profileList.add(new ProfileData("Ulica", sf_user.street));
        profileList.add(new ProfileData("Nr domu", sf_user.house));
        profileList.add(new ProfileData("Nr lokalu", sf_user.apt));
        profileList.add(new ProfileData("Kod pocztowy", sf_user.postal_code));
        profileList.add(new ProfileData("Miejscowość", sf_user.city));

        customAdapter = new ListAdapter(this, R.layout.layout_list_profile, profileList);
        profile_list.setAdapter(null);
        profile_list.setAdapter(customAdapter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this screen as the last shown activity, written synchronously by commit.
        SharedPreferences.Editor editor =
                getSharedPreferences("pl.caldezo.callbee.lastAvtivity", MODE_PRIVATE).edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Renders each ProfileData as a name/value row from layout_list_profile; recycled rows are
     * reused, and both texts are set again on each call.
     */
    public class ListAdapter extends ArrayAdapter<ProfileData> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public ListAdapter(Context context, int resource, List<ProfileData> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Boolean recordStatus = false;
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.layout_list_profile, null);
            }

            ProfileData profileData = getItem(position);
            if (profileData != null) {
                TextView textName = (TextView) v.findViewById(R.id.tvName);
                TextView textValue = (TextView) v.findViewById(R.id.tvValue);

                textName.setText(profileData.name);
                // A missing value and the literal text "null" both show as empty, so fields not
                // normalised in onCreate, such as email or city, still display blank.
                if(profileData.value==null){
                    textValue.setText("");
                } else if(profileData.value.equals("null")){
                    textValue.setText("");
                } else {
                    textValue.setText(profileData.value);
                }
            }
            return v;
        }
    }

    /**
     * A plain label/value pair for one profile row, whose value may be null and is handled by the
     * adapter. It is a non-static inner class, so each instance is tied to the activity.
     */
    public class ProfileData {
        public String name;
        public String value;

        public ProfileData(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
