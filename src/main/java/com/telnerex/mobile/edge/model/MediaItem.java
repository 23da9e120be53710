/*
 * Models one media or navigation entry: either a target class with arguments or, when built with a
 * Context, an entry driven by a click action. setFilesAndCategory attaches a file list and derives
 * a canonical type from the category. equals and hashCode use only label, key and type, so items
 * that share those three values match in sets and maps even when their url, files or other fields
 * differ.
 */
package com.telnerex.mobile.edge.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class MediaItem {

    private boolean selectable;
    private boolean hidden;
    private String url;
    private boolean primary;
    private boolean checked;
    private String category;
    private String description;
    private String label, key, alias;
    private String iconName;
    private String type;
    private ArrayList<String> files;
    private int width, height;
    private int priority;

    private Class targetClass;
    private Bundle arguments;
    private Context context;

    /**
     * Nested interface of its own, a separate type from ActionItem.ClickAction.
     */
    public interface ClickAction {
        void run();
    }

    public MediaItem(Context context) {
        // Chains to the two-argument constructor with a null target class, which makes
        // hasClickAction true for items built this way.
        this(null, null);
        this.context = context;
    }

    public MediaItem(Class targetClass, Bundle arguments) {
        this.targetClass = targetClass;
        this.arguments = arguments;
    }

    /**
     * Installs a no-op action the first time it finds none, so run() can always be called. From
     * then on hasClickAction returns true even for items that have a target class.
     */
    public ClickAction getClickAction() {
        if (clickAction ==null){
            clickAction = new ClickAction() {
                @Override
                public void run() {

                }
            };
        }
        return clickAction;
    }

    /**
     * The normalised content type set by setFilesAndCategory, or null when none was set.
     */
    public String getType() {
        return type;
    }

    /**
     * True when the item acts through its click action instead of opening a target class: items
     * built with a context have no target class.
     */
    public boolean hasClickAction() {
        // Also true once getClickAction has installed its no-op action, whatever the target class.
        return clickAction != null || targetClass == null;
    }

    public String getLabel(){
        return this.label;
    }

    public ArrayList<String> getFiles(){
        return this.files;
    }

    public String getCategory(){
        return this.category;
    }

    /**
     * Matches category ignoring case against Audio, Video, Office and Image and stores the
     * canonical spelling in type, so "video" gives "Video". Any other category leaves type
     * unchanged (null if never set), while category itself is kept exactly as passed. category
     * must not be null because equalsIgnoreCase is called on it. type feeds equals and hashCode,
     * so calling this on an item already held in a hash set or map changes its bucket.
     */
    public void setFilesAndCategory(ArrayList<String> files, String category) {

        if (category.equalsIgnoreCase("Audio"))
            this.type = "Audio";
        else if(category.equalsIgnoreCase("Video"))
            type = "Video";
        else if(category.equalsIgnoreCase("Office"))
            type = "Office";
        else if(category.equalsIgnoreCase("Image"))
            type = "Image";

        this.category = category;
        this.files = files;
    }

    public void setLabel(String label) {

        this.label = label;
    }

    public String getDescription() {

        return this.description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public String getIconName() {

        return this.iconName;
    }

    public void setIconName(String iconName) {

        this.iconName = iconName;
    }

    public String getUrl() {

        return this.url;
    }

    public void setSelectable(boolean selectable) {

        this.selectable = selectable;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getHidden(){
        return this.hidden;
    }

    public void setHidden(boolean enable){
        this.hidden = enable;

    }

    public Bundle getArguments() {
        return arguments;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public boolean getPrimary() {
        return primary;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {

        this.alias = alias;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int p) {
        this.priority = p;
    }

    /**
     * Combines label, key and type with the multiplier 31, counting null as 0, which keeps it
     * consistent with equals. With all three null the result is ((1*31)*31)*31 = 29791.
     */
    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MediaItem other = (MediaItem) obj;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }
    /**
     * Assigned only inside getClickAction.
     */
    private ClickAction clickAction;
}
