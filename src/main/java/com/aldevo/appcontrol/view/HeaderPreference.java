/*
 * Defines a preference row whose view is created and bound entirely by the base Preference, so it
 * shows only what the base class draws from its attributes. Each constructor passes its arguments
 * to the matching base constructor.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HeaderPreference extends Preference {
    private static final String TAG = HeaderPreference.class.getSimpleName();

    /**
     * Holds the construction context; it stays null when built with the Context-only constructor.
     */
    private Context mContext;

    public HeaderPreference(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;
    }

    public HeaderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }

    public HeaderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public HeaderPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
}
