package com.telnerex.mobile.edge.thumbnail;

import android.content.Context;

/**
 * A simple subclass of {@link ThumbnailLoader} that fetches and resizes images fetched from a URL.
 */
public class BrowseThumbnailLoader extends ThumbnailLoader {

    public BrowseThumbnailLoader(Context context) {
        super(context);
    }

}
