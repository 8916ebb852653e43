/*
 * Stand-in for the MaterialDesign widget library's ProgressBarCircularIndetermininate, which no
 * package registry serves. It hands on to android.widget.ProgressBar, whose default style is an
 * indeterminate circle, with the constructors that layout inflation calls.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndetermininate extends ProgressBar {

    public ProgressBarCircularIndetermininate(Context context) {
        super(context);
    }

    public ProgressBarCircularIndetermininate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
