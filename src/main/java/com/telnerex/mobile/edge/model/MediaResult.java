/*
 * Public mutable holder of upload tasks with a timestamp and count.
 */
package com.telnerex.mobile.edge.model;

import com.telnerex.mobile.base.model.UploadTask;

import java.util.List;

public class MediaResult {
    public List<UploadTask> items;
    public long timestamp;
    public int count;
}
