package com.telnerex.mobile.edge.event;

/**
 * Tells that the user's drive has just been set up, so the client list is loaded again. Carries
 * no data; its type is its only content.
 */
public class EdgeDriveConfiguredEvent {
}
