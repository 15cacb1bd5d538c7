/*
 * Height animation. The constructor measures the view's natural height once. Each frame,
 * applyTransformation sets the layout height from the interpolated time and requests layout.
 */
package com.qs.baseframe.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height: type 0 expands it from 0 to its measured height, type 1 collapses it
 * to 0 and then hides it (GONE).
 */
public class ExpandCollapseAnimation extends Animation {
    private final View mAnimatedView;
    private final int mType;
    private final int mEndHeight;

    public ExpandCollapseAnimation(View view, int type) {
        mAnimatedView = view;
        mType = type;
        // Measures at the parent's width once the parent is laid out, so wrapping text gets its
        // true height; otherwise the width is unconstrained.
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mEndHeight = view.getMeasuredHeight();
        if (mType == 0) {
            // An expand starts at zero height before it turns visible, so the view does not flash
            // at full size.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1.0f) {
            // With an end height of 200, time 0.25 gives 50 when expanding and 150 when
            // collapsing.
            mAnimatedView.getLayoutParams().height = (int) (mEndHeight * (mType == 0 ? interpolatedTime : 1 - interpolatedTime));
        } else if (mType == 0) {
            // Ends on WRAP_CONTENT rather than the fixed 200, so later content changes can still
            // resize the view.
            mAnimatedView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            mAnimatedView.getLayoutParams().height = 0;
            mAnimatedView.setVisibility(View.GONE);
        }
        mAnimatedView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
