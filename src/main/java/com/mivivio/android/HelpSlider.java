package com.mivivio.android;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivivio.R;

/**
 * Shows the current fragment's help layout over the whole screen of its activity.
 */
public class HelpSlider {

	private final BaseActivity activity;
	private View helpView;

	public HelpSlider(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Inflates the help layout, replacing any earlier one. -1 means no help layout is set, so
	 * nothing is created.
	 */
	public void createHelpSlider(int layoutResId) {
		hide();
		helpView = null;
		if (layoutResId != -1) {
			helpView = activity.getLayoutInflater().inflate(layoutResId, null);
			// A tap anywhere on the help closes it.
			helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
		}
	}

	public void show(boolean animate) {
		if (helpView != null && !isShowing()) {
			activity.addContentView(helpView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (animate) {
				Animator animator = AnimatorInflater.loadAnimator(activity, R.anim.slide_in_right);
				animator.setTarget(helpView);
				animator.start();
			}
		}
	}

	public boolean isShowing() {
		return helpView != null && helpView.getParent() != null;
	}

	public void hide() {
		if (isShowing()) {
			((ViewGroup) helpView.getParent()).removeView(helpView);
		}
	}
}
