// Stand-in for the cast companion library's MiniController widget: a plain, empty View.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MiniController extends View {
    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
