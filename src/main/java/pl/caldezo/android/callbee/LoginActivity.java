/*
 * Checks the entered credentials, stores them in Globals and hands them to Async for a sync. Once
 * Async succeeds, postAsyncLogin looks up the synced user by those same credentials, copies the
 * user's settings into Globals and opens ListActivity. The overlay permission is requested on
 * creation through the generated permissions dispatcher, whose callbacks are the systemAlertWindow
 * methods.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import org.acra.ACRA;

import permissions.dispatcher.PermissionRequest;

/**
 * The launcher: the agent's credentials start a full sync (Async), which calls postAsyncLogin
 * when it succeeds.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * A process-wide singleton: PelreLinService later reads the rec source that postAsyncLogin
     * stores here.
     */
    Globals g = Globals.getInstance();
    EditText etUsername, etPassword;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        // The generated dispatcher runs systemAlertWindow if the overlay is already allowed;
        // otherwise it shows the rationale or asks, and reports a refusal to the
        // OnPermissionDenied or OnNeverAskAgain method.
        LoginActivityPermissionsDispatcher.systemAlertWindowWithPermissionCheck(this);
    }

    @Override
    public void onClick(View view) {
        // The username is trimmed but the password is not, so spaces in a password count.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        // The locale is read before the check below, so even the empty-fields message is
        // translated; "pl" is used when no locale is stored.
        SharedPreferences userDetails = getSharedPreferences("pl.caldezo.android.ccagent.user", MODE_PRIVATE);
        g.setLocale(userDetails.getString("locale", "pl"));
        // Empty fields stop the login here, before anything in Globals changes.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, g.getTranslation("Podaj login i hasło", g.getLocale()), Toast.LENGTH_LONG).show();
            return;
        }
        // The credentials go to Globals before the sync, because postAsyncLogin queries the
        // database with them after Async returns.
        g.setGlobalUsername(username);
        g.setGlobalPassword(password);
        g.setAllowLogin(true);
        g.setForceUpdate(false);
        // The click returns at once; the result arrives later through postAsyncLogin.
        new Async(this).execute(username, password);
    }

    /**
     * Called by Async after a good sync: the synced user row gives the session its globals.
     */
    public void postAsyncLogin() {
        RuntimeExceptionDao<SFUser, Integer> sfUsers = OpenHelperManager.getHelper(this, DatabaseHelper.class).getSFUserRuntimeExceptionDao();
        SFUser user = null;
        try {
            QueryBuilder<SFUser, Integer> qb = sfUsers.queryBuilder();
            // Both values are passed as SelectArg, so they are bound as parameters rather than
            // spliced into the SQL; a match needs the exact username and the stored cc_pass.
            qb.where().eq("username", new SelectArg(g.getGlobalUsername())).and().eq("cc_pass", new SelectArg(g.getGlobalPassword()));
            // queryForFirst gives null when no row matches.
            user = sfUsers.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            // A query failure is reported with the username attached, then handled like a wrong
            // password, because user stays null.
            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
            ACRA.getErrorReporter().handleException(e);
        }
        if (user == null) {
            Toast.makeText(this, g.getTranslation("Błędny login lub hasło", g.getLocale()), Toast.LENGTH_LONG).show();
            return;
        }
        // These values come from the synced row; PelreLinService later parses the rec source as
        // its audio source number.
        g.setGlobalUserId(user.getId());
        g.setPaymentValue(user.getPaymentValue());
        g.setMode(user.getMode());
        g.setGlobalRecSource(user.getRecSource());
        g.setUserSip(user.getSip());
        g.setSipUser(user.getSipUser());
        g.setSipPass(user.getSipPass());
        g.setSipServer(user.getSipServer());
        // Persists the user id; apply writes it to disk in the background.
        getSharedPreferences("pl.caldezo.android.callbee.user", Context.MODE_PRIVATE).edit()
                .putInt("user_id", user.getId()).apply();
        // This screen is not finished, so back returns to the login form.
        startActivity(new Intent(this, ListActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the dispatcher can check the overlay permission again after the
        // user comes back from the system settings screen.
        LoginActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }

    /** The overlay is allowed: calls can bring NotificationActivity over the dialer. */
    void systemAlertWindow() {
    }

    /**
     * The dispatcher shows this before asking: proceed goes on to the request, while cancel routes
     * to the denied callback.
     */
    void systemAlertWindowOnShowRationale(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(g.getTranslation("Aplikacja potrzebuje zgody na wyświetlanie nad innymi aplikacjami", g.getLocale()))
                .setPositiveButton(g.getTranslation("OK", g.getLocale()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(g.getTranslation("Anuluj", g.getLocale()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Only a toast is shown; nothing here stops the login.
     */
    void systemAlertWindowOnPermissionDenied() {
        Toast.makeText(this, g.getTranslation("Brak zgody na wyświetlanie nad innymi aplikacjami", g.getLocale()), Toast.LENGTH_LONG).show();
    }

    /**
     * The system will not ask again, so only a toast is shown, and nothing on this screen requests
     * the permission again.
     */
    void systemAlertWindowOnNeverAskAgain() {
        Toast.makeText(this, g.getTranslation("Zgodę można nadać w ustawieniach aplikacji", g.getLocale()), Toast.LENGTH_LONG).show();
    }
}
