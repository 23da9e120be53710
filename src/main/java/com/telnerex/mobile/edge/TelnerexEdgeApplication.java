package com.telnerex.mobile.edge;

import android.app.Application;

/**
 * The app's Application, named in the manifest.
 */
public class TelnerexEdgeApplication extends Application {
}
