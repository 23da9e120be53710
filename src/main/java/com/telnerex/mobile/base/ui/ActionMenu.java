/*
 * Builds a white popup holding a LinearLayout of text rows, one per MenuAction appended through
 * addAction, and shows it as a drop-down under an anchor. A row click reports the row's index and
 * action id to the selection listener, then dismisses the popup. Any dismissal, by row click or
 * outside touch, reaches the optional dismiss listener. Both listeners are read when events fire,
 * so they can be set before or after actions are added.
 */
package com.telnerex.mobile.base.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of actions (icon and title) shown beside an anchor view, as a row's menu.
 */
public class ActionMenu {

	public interface ItemSelectedListener {
		/** position is the action's index, id its MenuAction id. */
		void onItemSelected(ActionMenu source, int position, int id);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final List<MenuAction> actions = new ArrayList<>();
	private final PopupWindow window;
	private ItemSelectedListener itemSelectedListener;
	private OnDismissListener dismissListener;

	/** orientation 0 lists the actions one under the other, 1 side by side. */
	public ActionMenu(Context context, int orientation) {
		this.context = context;
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		window = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		// The popup's own dismiss callback is set once here and forwards to whatever
		// dismissListener holds at that moment, which may be null.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addAction(MenuAction action) {
		// The index is taken before the add, so it equals the action's place in actions; since
		// actions are only ever appended, it stays valid for the click handler.
		final int position = actions.size();
		actions.add(action);
		TextView row = new TextView(context);
		// 12dp converted to pixels for this screen; at density 2 that is 24px, giving a 48px right
		// pad and a 48x48 icon.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		row.setPadding(padding, padding, padding * 2, padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextColor(Color.BLACK);
		row.setText(action.getTitle());
		if (action.getIcon() != null) {
			action.getIcon().setBounds(0, 0, padding * 2, padding * 2);
			row.setCompoundDrawables(action.getIcon(), null, null, null);
			row.setCompoundDrawablePadding(padding);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemSelectedListener != null) {
					itemSelectedListener.onItemSelected(ActionMenu.this, position, actions.get(position).getId());
				}
				// Dismissing after the callback also fires the dismiss listener.
				window.dismiss();
			}
		});
		((LinearLayout) window.getContentView()).addView(row);
	}

	public MenuAction getAction(int position) {
		return actions.get(position);
	}

	public void setOnItemSelectedListener(ItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/** Shows the menu below the anchor. */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	/** style 1 grows the menu from the left, 2 from the right, anything else from the centre. */
	public void setAnimStyle(int style) {
		window.setAnimationStyle(style == 1 ? android.R.style.Animation_Dialog : style == 2 ? android.R.style.Animation_Toast : android.R.style.Animation);
	}
}
