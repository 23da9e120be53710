package com.telnerex.mobile.edge.event;

/**
 * Posted after a share or a public link was created, changed or removed, so the share lists
 * reload. Carries no data; its type is its only content.
 */
public class ShareChangedEvent {
}
