/*
 * Defines a LinearLayout that logs the result and action of trackball dispatch, touch interception
 * and its own touch handling, returning each base result unchanged. addOnTouchListener wraps a
 * caller's listener so that touches reaching the layout's listener go to it and are reported as
 * handled.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.aldevo.appcontrol.util.LogUtil;

public class MyLinearLayout extends LinearLayout {
    private static final String TAG = MyLinearLayout.class.getSimpleName();
    private View.OnTouchListener touchListener;

    public MyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLinearLayout(Context context) {
        super(context);
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        boolean res = super.dispatchTrackballEvent(event);
        LogUtil.log(TAG + " dispatchTrackballEvent res:" + res + ",action:" + event.getAction());

        return res;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean res = super.onInterceptTouchEvent(ev);
        LogUtil.log(TAG + " onInterceptTouchEvent res:" + res + ",action:" + ev.getAction());
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = super.onTouchEvent(event);

        LogUtil.log(TAG + " onTouchEvent res:" + res + ",action:" + event.getAction());

        return res;
    }

    /**
     * Only the latest listener is kept: each call replaces both the field and the wrapper set by
     * the previous call.
     */
    public void addOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        // Forward touches to the given listener and always consume them
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checks the listener captured from this call's argument, not the field; a null
                // argument yields a wrapper that just consumes events.
                if(touchListener != null) {
                    touchListener.onTouch(v,event);
                }
                // Returning true whatever the inner listener returned means that, while the layout
                // is enabled, its onTouchEvent is skipped for these events, so that override does
                // not log them.
                return true;
            }
        });
        LogUtil.log(TAG + " addOnTouchListener touchListener:" + touchListener);
    }

}
