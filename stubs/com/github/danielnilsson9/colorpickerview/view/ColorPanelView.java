// Stand-in for danielnilsson9's color-picker-view (not served): a view that shows one colour.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
