package com.telnerex.mobile.edge.event;

/**
 * Asks the browse lists to redraw their rows. Carries no data; its type is its only content.
 */
public class RefreshBrowseEvent {
}
