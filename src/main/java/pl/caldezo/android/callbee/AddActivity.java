/*
 * An activity whose whole content is the new-contact form fragment.
 */
package pl.caldezo.android.callbee;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import layout.ViewAddFragment;

/**
 * Hosts ViewAddFragment, the form for a new contact of the current project view.
 */
public class AddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a first creation: after a restore the fragment manager
        // brings it back by itself, and adding it again would stack a second form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ViewAddFragment()).commit();
        }
    }
}
