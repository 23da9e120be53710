/*
 * Holds a thumbnail's URL and optional share token for ThumbnailLoader.processBitmap.
 */
package com.telnerex.mobile.edge.thumbnail;

public  class ThumbnailRequest {
    public String url;
    public String authShareToken = "";
}
