/*
 * Shows a loading image that spins with the rotate_and_scale animation. startAnimation makes it
 * visible and plays the animation, and stopAnimation clears it and removes it from layout. Built
 * from XML, it starts on its own unless anim is false; built in code with one argument, it stays
 * still until startAnimation is called.
 */
package com.qs.baseframe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qs.baseframe.R;

public class WaitProgressBar extends ImageView {

	private Context mContext;
	private Animation mRotateAnim;

	private boolean startAnim;

	public WaitProgressBar(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public WaitProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initAttrs(attrs);
		initView();
	}

	public WaitProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initAttrs(attrs);
		initView();
	}

	private void initAttrs(AttributeSet attrs) {
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.WaitProgressBar);
		// Defaults to true, so XML instances animate unless anim is set to false.
		startAnim = typedArray.getBoolean(R.styleable.WaitProgressBar_anim, true);
	}

	private void initView() {
		setImageDrawable(mContext.getResources().getDrawable(R.mipmap.loading_small));

		mRotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_and_scale);

		if (startAnim) {
			startAnimation();
		}
	}

	public void startAnimation() {
		setVisibility(View.VISIBLE);
		startAnimation(mRotateAnim);
	}

	public void stopAnimation() {
		clearAnimation();
		setVisibility(View.GONE);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
