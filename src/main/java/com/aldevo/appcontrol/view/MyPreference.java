/*
 * Defines a preference row that can recolor its title and attach a touch listener to its row view.
 * setTitleColor and setOnTouchListener only store values; onBindView applies both after the base
 * binding, so they take effect the next time the row is bound.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevo.appcontrol.util.ActivityUtil;

public class MyPreference extends Preference {
    private static final String TAG = MyPreference.class.getSimpleName();

    private View.OnTouchListener touchListener;
    private int titleColor;

    public MyPreference(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MyPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    /**
     * Not an override: Preference has no touch listener of its own, so the value reaches a view
     * only through onBindView.
     */
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        int titleId = ActivityUtil.getSystemId("title");
        View titleView = view.findViewById(titleId);
        if(titleView != null && titleView instanceof TextView) {
            TextView textView = (TextView)titleView;
            // A color of 0, the field's default, leaves the theme's title color alone, so fully
            // transparent black cannot be set this way.
            if(textView.getId() == titleId && titleColor != 0) {
                textView.setTextColor(titleColor);
            }
        }
        // Set even when null, which clears a listener left on a reused row view.
        view.setOnTouchListener(touchListener);
    }

}
