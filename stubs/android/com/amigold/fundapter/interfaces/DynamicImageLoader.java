// Stand-in for FunDapter (com.amigold.fundapter), which no registry here serves: fills an image
// view from the string extracted for its row.
package com.amigold.fundapter.interfaces;

import android.widget.ImageView;

public interface DynamicImageLoader {
    void loadImage(String url, ImageView view);
}
