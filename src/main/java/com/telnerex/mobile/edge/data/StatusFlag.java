/*
 * Pairs an enabled flag with a count, both from the constructor, but only the flag has a getter.
 */
package com.telnerex.mobile.edge.data;

public class StatusFlag {

    private boolean enabled;
    private int count;

    public StatusFlag(boolean enabled, int count) {
        this.enabled = enabled;
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
