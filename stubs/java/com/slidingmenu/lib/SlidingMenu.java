/*
 * Stand-in for the SlidingMenu library (not served by any registry here): a menu view that lies
 * behind the content and is shown by sliding the content aside. Only the members the app calls.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private static final float OPEN_FRACTION = 0.8f;
	private static final long SLIDE_MILLIS = 250;

	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean slidingEnabled = true;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
	}

	public void setMenu(View menu, ViewGroup.LayoutParams params) {
		behind.removeAllViews();
		behind.addView(menu, params);
	}

	public void setContent(View content, ViewGroup.LayoutParams params) {
		above.removeAllViews();
		above.addView(content, params);
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu(boolean animate) {
		slide(OPEN_FRACTION, animate);
	}

	/** The secondary menu opens from the other side, showing the same view behind. */
	public void showSecondaryMenu(boolean animate) {
		slide(-OPEN_FRACTION, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		slide(0, animate);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private void slide(final float fraction, final boolean animate) {
		if (getWidth() == 0 && fraction != 0) {
			// not laid out yet: slide once the width is known
			post(new Runnable() {
				public void run() {
					slide(fraction, animate);
				}
			});
			return;
		}
		menuShowing = fraction != 0;
		float x = getWidth() * fraction;
		if (menuShowing) {
			// the menu takes the width the content leaves, so that its rows' right ends show
			int covered = getWidth() - (int) Math.abs(x);
			behind.setPadding(fraction < 0 ? covered : 0, 0, fraction > 0 ? covered : 0, 0);
			behind.setVisibility(View.VISIBLE);
		}
		above.animate().cancel();
		if (animate) {
			above.animate().translationX(x).setDuration(SLIDE_MILLIS).withEndAction(new Runnable() {
				public void run() {
					behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
				}
			});
		} else {
			above.setTranslationX(x);
			behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
