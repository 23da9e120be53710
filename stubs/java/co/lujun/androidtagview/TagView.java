/*
 * Stand-in for the androidtagview library (co.lujun.androidtagview), which no registry here
 * serves. One tag: its text on a rounded chip in the colours its TagContainerLayout gives it. A
 * tap and a long press are reported with the tag's current position and text.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TagView extends TextView {

	/** Told when a tag is tapped or long-pressed. */
	public interface OnTagClickListener {
		void onTagClick(int position, String text);

		void onTagLongClick(int position, String text);
	}

	private final GradientDrawable chip = new GradientDrawable();
	private OnTagClickListener listener;

	public TagView(Context context, String text) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setText(text);
		setSingleLine(true);
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setPadding((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
		chip.setCornerRadius(15 * density);
		setBackground(chip);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTagClick(getPosition(), getText().toString());
				}
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onTagLongClick(getPosition(), getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	void setColors(int backgroundColor, int borderColor, int textColor) {
		chip.setColor(backgroundColor);
		chip.setStroke((int) getResources().getDisplayMetrics().density, borderColor);
		setTextColor(textColor);
	}

	void setOnTagClickListener(OnTagClickListener listener) {
		this.listener = listener;
	}

	/** The tag's index in its container; it changes as tags before it are removed. */
	private int getPosition() {
		return getParent() instanceof TagContainerLayout ? ((TagContainerLayout) getParent()).indexOfChild(this) : -1;
	}
}
