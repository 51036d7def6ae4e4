/*
 * A Spinner that calls its item-selected listener even when setSelection is given the position it
 * already shows twice in a row. In that case the plain Spinner does not report anything.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
* Spinner class that facilitates listening to selection of an
* already-selected item.
*/
public class NoDefaultSpinner extends Spinner {

    int prevPos = 0;  // Previously requested position, used to detect reselection
    AdapterView.OnItemSelectedListener listener;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int pos) {
        super.setSelection(pos);
        // For example, after setSelection(2), a second setSelection(2) finds 2 selected and
        // prevPos 2, so the listener runs with position 2. A listener must be set first, since it
        // is called directly.
        if(pos == getSelectedItemPosition() && prevPos == pos) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), pos, getSelectedItemId());
        }
        prevPos = pos;
    }
}
