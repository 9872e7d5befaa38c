/*
 * Defines a preference row drawn from the app layout layout_pre_logo2 instead of the base
 * Preference view, with its click listener cleared at each bind. Every constructor stores the
 * context, which onCreateView needs to get its inflater.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevo.autouniquesecurityalarm.R;

public class LogoPreference2 extends Preference {
    private static final String TAG = LogoPreference2.class.getSimpleName();

    private Context mContext;

    public LogoPreference2(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public LogoPreference2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public LogoPreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LogoPreference2(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base view is still built, but its result is discarded; the row shown is the layout
        // inflated below.
        super.onCreateView(parent);

        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given, so the layout root's layout_ attributes are not applied here and the
        // view is returned unattached.
        return inflater.inflate(R.layout.layout_pre_logo2, null);
    }

    @Override
    protected void onBindView(View view) {

        view.setOnClickListener(null);

        super.onBindView(view);
    }

}
