/*
 * Stand-in for BadgeView of android-viewbadger (com.readystatesoftware.viewbadger), which no
 * registry serves: a small TextView badge laid over the top right corner of a target view. The
 * target is wrapped in a FrameLayout at its place in its parent, and the badge sits on top of it.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setTypeface(Typeface.DEFAULT_BOLD);
		setPadding(8, 2, 8, 2);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		container.addView(target, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.RIGHT));
	}

	public void show(Animation anim) {
		setVisibility(View.VISIBLE);
		startAnimation(anim);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
