package com.telnerex.mobile.edge.event;

/**
 * Posted once a folder has been picked for pending uploads or as the auto-upload folder, so lists
 * showing the pick state redraw. Carries no data; its type is its only content.
 */
public class UploadFolderSelectionEvent {
}
