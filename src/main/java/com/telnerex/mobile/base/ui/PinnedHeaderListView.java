/*
 * Extends ListView so that, when its adapter is a BaseListAdapter, flat positions map to sections
 * and items, and the header of the topmost section is drawn again over the rows after each draw
 * pass. setAdapter resets the cached header, clicks are translated through the adapter, and
 * dispatchDraw sizes the header to the list's width and shifts it up as the next section's header
 * nears the top.
 */
package com.telnerex.mobile.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of sections (BaseListAdapter) whose current section header stays pinned at the top while
 * its items scroll under it. Clicks are reported as a section or an item of a section.
 */
public class PinnedHeaderListView extends ListView {

	public interface OnItemClickListener {
		void onItemClick(BaseListAdapter adapter, View view, int section, int position, long id, int flatPosition);

		void onSectionClick(BaseListAdapter adapter, View view, int section, long id, int flatPosition);
	}

	private BaseListAdapter sections;
	private View pinnedHeader;
	/**
	 * Section whose header view is cached in pinnedHeader; -1 means none is built yet.
	 */
	private int pinnedSection = -1;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		sections = adapter instanceof BaseListAdapter ? (BaseListAdapter) adapter : null;
		pinnedHeader = null;
		pinnedSection = -1;
		super.setAdapter(adapter);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List header views come before adapter rows, so they are subtracted; clicks on
				// them or on footers fall outside 0..count-1 and are dropped.
				int flat = position - getHeaderViewsCount();
				if (sections == null || flat < 0 || flat >= sections.getCount()) {
					return;
				}
				int section = sections.getSectionForPosition(flat);
				int inSection = sections.getPositionInSection(flat);
				if (inSection == -1) {
					listener.onSectionClick(sections, view, section, id, flat);
				} else {
					listener.onItemClick(sections, view, section, inSection, id, flat);
				}
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (sections == null || first < 0 || first >= sections.getCount() || getChildCount() == 0) {
			return;
		}
		int section = sections.getSectionForPosition(first);
		if (section != pinnedSection || pinnedHeader == null) {
			// A fresh header view, with no convertView, is made only when the top section changes,
			// so the list's recycled rows are never reused for it.
			pinnedHeader = sections.getSectionHeaderView(section, null, this);
			pinnedSection = section;
		}
		ViewGroup.LayoutParams params = pinnedHeader.getLayoutParams();
		int height = params != null && params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), height);
		pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
		// the next section's header pushes the pinned one up as it arrives
		int offset = 0;
		int nextHeader = -1;
		// Child i shows flat position first + i; the loop starts at 1 because child 0 is the top
		// row itself.
		for (int i = 1; i < getChildCount() && first + i < sections.getCount(); i++) {
			if (sections.isSectionHeader(first + i)) {
				nextHeader = i;
				break;
			}
		}
		if (nextHeader > 0) {
			// Example: a header 40px tall with the next header's top at 25 gives min(0, -15) =
			// -15, drawn 15px higher; at 60 it gives 0 and stays put.
			offset = Math.min(0, getChildAt(nextHeader).getTop() - pinnedHeader.getMeasuredHeight());
		}
		canvas.save();
		canvas.translate(0, offset);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}
}
