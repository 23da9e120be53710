/*
 * Stand-in for the androidtagview library (co.lujun.androidtagview), which no registry here
 * serves. A layout that shows a list of tags as TagView chips, placed left to right and wrapped to
 * a new row when a row is full, inside a rounded border. With theme NONE (-1) the chips use the
 * colours set here; with any other theme they use the library's default cyan look.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TagContainerLayout extends ViewGroup {

	/** The theme that takes the colours set on the layout. */
	public static final int THEME_NONE = -1;

	private static final int DEFAULT_TAG_BACKGROUND = Color.parseColor("#3300BCD4");
	private static final int DEFAULT_TAG_BORDER = Color.parseColor("#8800BCD4");
	private static final int DEFAULT_TAG_TEXT = Color.parseColor("#FF00838F");

	private final float density;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF borderRect = new RectF();
	private final int horizontalInterval;
	private final int verticalInterval;
	private int theme = 0;
	private int borderColor = Color.parseColor("#22FF0000");
	private int tagBackgroundColor = DEFAULT_TAG_BACKGROUND;
	private int tagBorderColor = DEFAULT_TAG_BORDER;
	private int tagTextColor = DEFAULT_TAG_TEXT;
	private TagView.OnTagClickListener onTagClickListener;

	public TagContainerLayout(Context context) {
		this(context, null);
	}

	/**
	 * Unlike the library's layout, which reads its own XML attributes such as the tag theme and
	 * colours, this stub passes attrs only to the ViewGroup, so the look changes only through the
	 * setters.
	 */
	public TagContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		horizontalInterval = (int) (5 * density);
		verticalInterval = (int) (5 * density);
		int padding = (int) (10 * density);
		setPadding(padding, padding, padding, padding);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(0.5f * density);
		setWillNotDraw(false);
	}

	public void setTheme(int theme) {
		this.theme = theme;
		restyleTags();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public void setTagBackgroundColor(int color) {
		tagBackgroundColor = color;
		restyleTags();
	}

	public void setTagBorderColor(int color) {
		tagBorderColor = color;
		restyleTags();
	}

	public void setTagTextColor(int color) {
		tagTextColor = color;
		restyleTags();
	}

	public void setOnTagClickListener(TagView.OnTagClickListener listener) {
		onTagClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			((TagView) getChildAt(i)).setOnTagClickListener(listener);
		}
	}

	/** Replaces the shown tags with these, in this order. */
	public void setTags(List<String> tags) {
		removeAllViews();
		if (tags != null) {
			for (String tag : tags) {
				addTag(tag);
			}
		}
	}

	public void addTag(String text) {
		TagView tagView = new TagView(getContext(), text);
		styleTag(tagView);
		tagView.setOnTagClickListener(onTagClickListener);
		addView(tagView);
	}

	public void removeTag(int position) {
		if (position < 0 || position >= getChildCount()) {
			throw new IndexOutOfBoundsException("Illegal position " + position + " for " + getChildCount() + " tags");
		}
		removeViewAt(position);
	}

	private void restyleTags() {
		for (int i = 0; i < getChildCount(); i++) {
			styleTag((TagView) getChildAt(i));
		}
	}

	/**
	 * Every theme other than THEME_NONE gets these fixed colours in this stub, whereas in the
	 * library the themes differ and the random theme colours each tag on its own.
	 */
	private void styleTag(TagView tagView) {
		if (theme == THEME_NONE) {
			tagView.setColors(tagBackgroundColor, tagBorderColor, tagTextColor);
		} else {
			tagView.setColors(DEFAULT_TAG_BACKGROUND, DEFAULT_TAG_BORDER, DEFAULT_TAG_TEXT);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int contentWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), contentWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int rowWidth = 0;
		int rowHeight = 0;
		int widestRow = 0;
		int totalHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
			int childWidth = child.getMeasuredWidth();
			if (rowWidth > 0 && rowWidth + horizontalInterval + childWidth > contentWidth) {
				widestRow = Math.max(widestRow, rowWidth);
				totalHeight += rowHeight + verticalInterval;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += (rowWidth > 0 ? horizontalInterval : 0) + childWidth;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		widestRow = Math.max(widestRow, rowWidth);
		totalHeight += rowHeight;

		int width = widthMode == MeasureSpec.EXACTLY ? widthSize : widestRow + getPaddingLeft() + getPaddingRight();
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			if (x > getPaddingLeft() && x + childWidth > right) {
				x = getPaddingLeft();
				y += rowHeight + verticalInterval;
				rowHeight = 0;
			}
			child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
			x += childWidth + horizontalInterval;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = borderPaint.getStrokeWidth() / 2;
		borderRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		borderPaint.setColor(borderColor);
		canvas.drawRoundRect(borderRect, 5 * density, 5 * density, borderPaint);
	}
}
