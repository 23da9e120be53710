/*
 * Bundles one entry's launch target (an activity class with an argument bundle, plus an optional
 * fragment class), its texts and extras, and a set of boolean flags, mostly through plain getters
 * and setters. A ClickAction can be set, and if none is, getClickAction creates a toast-showing
 * fallback on first call, using the context kept by the Context constructor. The lock state is
 * split over two fields, and only locked2 is ever read.
 */
package com.telnerex.mobile.edge.model;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

public class ActionItem {

    private Object tag;
    private Bundle arguments;
    private Class activityClass;
    private Class fragmentClass;
    private String title, subtitle, summary;
    /**
     * visible and hidden are independent flags with separate setters, and nothing here keeps them
     * consistent.
     */
    private boolean visible, expanded, enabled, locked, hidden, locked2, selected;
    private int offset, position;
    private Bundle extras;
    private Context context;

    /**
     * Creates the fallback only once and keeps it, so callers can always call run() without a null
     * check. Its toast relies on context, which only the Context constructor sets.
     */
    public ClickAction getClickAction() {
        if (clickAction == null) {
            clickAction = new ClickAction() {
                @Override
                public void run() {
                    Toast.makeText(context, "No click action defined", Toast.LENGTH_SHORT).show();
                }
            };
        }
        return clickAction;
    }

    public void setClickAction(ClickAction clickAction) {
        this.clickAction = clickAction;
    }

    /**
     * Null until setClickAction is called or getClickAction installs the fallback.
     */
    private ClickAction clickAction;

    public interface ClickAction {

        void run();

    }

    /**
     * Chains to the two-argument constructor with a null class and null arguments, then keeps the
     * context for the fallback toast.
     */
    public ActionItem(Context context) {
        this(null, null);
        this.context = context;

    }

    public ActionItem(Class targetClass, Bundle arguments) {
        this.activityClass = targetClass;
        this.arguments = arguments;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Class getFragmentClass() {
        return fragmentClass;
    }

    public void setFragmentClass(Class fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Writes both lock fields, while setLocked changes only locked2, the one getLocked returns.
     */
    public void setLockedFlag(boolean locked) {
        this.locked = locked;
        this.locked2 = locked;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Reads locked2, which both setLocked and setLockedFlag write.
     */
    public boolean getLocked() {
        return this.locked2;
    }

    public void setLocked(boolean locked) {
        this.locked2 = locked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
