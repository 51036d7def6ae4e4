// Stand-in for the time picker fork (com.sleepbot.datetimepicker): the picker view that
// TimePickerDialog hands to its listener.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    /**
     * It has no children and draws nothing, unlike the library's clock-face picker.
     */
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
