/*
 * Defines a preference row that uses the base Preference view but strips its click listener at
 * each bind. Constructors pass their arguments to the matching base constructors and keep the
 * context, except the Context-only one.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LogoPreference extends Preference {
    private static final String TAG = LogoPreference.class.getSimpleName();

    private Context mContext;

    public LogoPreference(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public LogoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public LogoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LogoPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {

        // Runs on every bind, before the base binding, so any click listener left on the row view
        // is removed each time the row is shown.
        view.setOnClickListener(null);

        super.onBindView(view);
    }

}
