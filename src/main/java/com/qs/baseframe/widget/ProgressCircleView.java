/*
 * Shows a circular progress gauge. A vector drawable set as the background supplies a ring path
 * and a bar path, looked up by name, and text views in the center show the value, unit and title.
 * The constructor finds or inflates the child views, then initAttrs applies XML styling to both
 * text and paths. setProgress turns a value out of mTotalProgress into a 0–1 fraction and trims
 * the bar path to that length.
 */
package com.qs.baseframe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.qs.baseframe.R;
import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable;
import com.sdsmdg.harjot.vectormaster.models.PathModel;

public class ProgressCircleView extends ConstraintLayout {
    /**
     * Paths inside the background drawable; changing them recolors or trims what the background
     * draws.
     */
    private PathModel mPathProgress, mPathBackground;
    private TextView tvProgress, tvUnit, tvTitle;
    private ConstraintLayout clRoot;
    private float mProgress;
    /**
     * Denominator for setProgress, fixed at 100.
     */
    private int mTotalProgress = 100;
    private String title;

    public ProgressCircleView(Context context) {
        this(context, null);
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        VectorMasterDrawable drawable = new VectorMasterDrawable(context, R.drawable.ic_progress_circle);
        setBackground(drawable);
        mPathBackground = drawable.getPathModelByName(getResources().getString(R.string.path_progress_circle_background));
        mPathProgress = drawable.getPathModelByName(getResources().getString(R.string.path_progress_circle_bar));
        // Uses children already declared in XML when the percent view exists. Otherwise it
        // inflates the default layout once and loops to look the views up again; the loop ends
        // only when the percent view is found.
        while (true) {
            tvProgress = findViewById(R.id.id_progress_circle_percent);
            tvUnit = findViewById(R.id.id_progress_circle_unit);
            tvTitle = findViewById(R.id.id_progress_circle_title);
            if (tvProgress != null) {
                break;
            }
            View.inflate(context, R.layout.widget_progress_circle, this);
            clRoot = findViewById(R.id.cl_widget_progress_circle);
            LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.startToStart = 0;
            param.topToTop = 0;
            param.endToEnd = 0;
            param.bottomToBottom = 0;
            // Insets the inflated content by the bar's stroke width plus 16dp on every side so it
            // sits inside the ring, e.g. a 10px stroke at density 3 gives 58px.
            final int margin = (int) (mPathProgress.getStrokeWidth() + getResources().getDisplayMetrics().density * 16);
            param.setMargins(margin, margin, margin, margin);
            clRoot.setLayoutParams(param);
        }
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AttrCircleProgressView, 0, 0);
        // Runs before the text attribute below, so a text attribute replaces the number written
        // here.
        setProgress(ta.getInt(R.styleable.AttrCircleProgressView_progress, 0));
        float size = ta.getDimensionPixelSize(R.styleable.AttrCircleProgressView_textSize, 0);
        // A size of 0 means not set. Below, a color equal to white is treated as not set and
        // leaves the current color.
        if (size != 0) {
            tvProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (tvUnit != null) {
                tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        int color = ta.getColor(R.styleable.AttrCircleProgressView_textColor, Color.WHITE);
        if (color != Color.WHITE) {
            tvProgress.setTextColor(color);
            if (tvUnit != null) {
                tvUnit.setTextColor(color);
            }
        }
        String text = ta.getString(R.styleable.AttrCircleProgressView_text);
        // The same text goes to both the value view and the unit view.
        if (text != null) {
            tvProgress.setText(text);
            if (tvUnit != null) {
                tvUnit.setText(text);
            }
        }
        // Title attributes apply only when the layout has a title view.
        if (tvTitle != null) {
            size = ta.getDimensionPixelSize(R.styleable.AttrCircleProgressView_titleSize, 0);
            if (size != 0) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            color = ta.getColor(R.styleable.AttrCircleProgressView_titleColor, Color.WHITE);
            if (color != Color.WHITE) {
                tvTitle.setTextColor(color);
            }
            String titleText = ta.getString(R.styleable.AttrCircleProgressView_title);
            if (titleText != null) {
                tvTitle.setText(titleText);
            }
        }
        color = ta.getColor(R.styleable.AttrCircleProgressView_colorCenter, Color.WHITE);
        if (color != Color.WHITE) {
            mPathBackground.setFillColor(color);
        }
        color = ta.getColor(R.styleable.AttrCircleProgressView_colorRing, Color.WHITE);
        if (color != Color.WHITE) {
            mPathBackground.setStrokeColor(color);
        }
        color = ta.getColor(R.styleable.AttrCircleProgressView_colorBar, Color.WHITE);
        if (color != Color.WHITE) {
            mPathProgress.setStrokeColor(color);
        }
        ta.recycle();
    }

    public void setProgress(int progress) {
        setProgress(progress, String.valueOf(progress));
    }

    public void setProgress(int progress, String progressText) {
        // E.g. 25 gives 0.25, so the bar path is drawn up to a quarter of its length; the shown
        // text may differ from the number.
        mProgress = progress * 1.0f / mTotalProgress;
        tvProgress.setText(progressText);
        mPathProgress.setTrimPathEnd(mProgress);
    }

    public void setTitle(String title) {
        this.title = title;
        tvTitle.setText(title);
    }
}
