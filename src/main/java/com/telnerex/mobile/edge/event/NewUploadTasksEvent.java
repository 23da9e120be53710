package com.telnerex.mobile.edge.event;

/**
 * Posted when a media scan has queued new upload tasks, so the upload list reloads. Carries no
 * data; its type is its only content.
 */
public class NewUploadTasksEvent {
}
