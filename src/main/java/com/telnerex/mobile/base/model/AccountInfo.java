/*
 * Plain holder for an account's client id, display name, count, description, type and enabled
 * flag. Strings start as "" and numbers as 0, so the getters return null only if a setter was
 * given null.
 */
package com.telnerex.mobile.base.model;

public class AccountInfo {
    int clientId = 0;
    String displayName = "";

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int id) {
        this.clientId = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * These fields are declared after the accessors and are package-private, so code in the same
     * package can set them without the setters.
     */
    int count = 0;
    String description = "";
    int type = 0;
    boolean enabled = false;

}
