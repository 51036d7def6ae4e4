// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry here serves: a progress
// spinner shown and hidden by the screens that load a page.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {
    private String indicator;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The name is only stored, so the animation never changes, whereas the library switches to the
     * named indicator style.
     */
    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
