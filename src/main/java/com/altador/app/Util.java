package com.altador.app;

import android.view.View;
import android.view.ViewGroup;

public class Util {

    // Sets the same width on each view, such as the spacers between the toolbar's buttons
    public static void SetViewWidth(int width, View... views) {
        for (View view : views) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }
}
