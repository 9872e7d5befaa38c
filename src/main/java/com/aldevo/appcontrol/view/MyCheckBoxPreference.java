/*
 * Defines a checkbox preference whose title and summary text sizes come from the app dimensions t1
 * and ts_summary. The sizes are read once in the constructor and applied each time the row is
 * bound, after the base binding has filled in the text.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.autouniquesecurityalarm.R;

public class MyCheckBoxPreference extends CheckBoxPreference {
    private int titleSize;
    private int summarySize;

    /**
     * The only constructor takes just a Context, so instances are made in code rather than
     * inflated from preference XML.
     */
    public MyCheckBoxPreference(Context context) {
        super(context);

        titleSize = context.getResources().getDimensionPixelSize(R.dimen.t1);
        summarySize = context.getResources().getDimensionPixelSize(R.dimen.ts_summary);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        int titleId = ActivityUtil.getSystemId("title");
        int summaryId = ActivityUtil.getSystemId("summary");
        View titleView = view.findViewById(titleId);
        View summaryView = view.findViewById(summaryId);
        if(titleView != null && titleView instanceof TextView) {
            TextView textView = (TextView)titleView;
            if(textView.getId() == titleId) {
                // getDimensionPixelSize already gave pixels, so COMPLEX_UNIT_PX applies them
                // without scaling again; the title's padding is also zeroed.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,titleSize);
                titleView.setPadding(0,0,0,0);
            }
        }

        if(summaryView != null && summaryView instanceof TextView) {
            TextView textView = (TextView)summaryView;
            if(textView.getId() == summaryId) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,summarySize);
            }
        }
    }
}
