/*
 * ViewPager subclass that differs only in touch interception: if the base class throws while
 * deciding whether to intercept, the exception is swallowed and the event is left to the child
 * views.
 */
package com.qs.movementdetect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isIntercept = false;
        // Either caught exception yields false, not a crash.
        try {
            isIntercept = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            isIntercept = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            isIntercept = false;
        }
        return isIntercept;
    }

}
