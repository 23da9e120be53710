/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that no
 * machine here has. A marker placed on a GoogleMap; its info window shows title and snippet.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	/** Told when the marker's look changes, so the map can redraw. */
	public interface ChangeListener {
		void onMarkerChanged(Marker marker);
	}

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final ChangeListener listener;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, ChangeListener listener) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.listener = listener;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		listener.onMarkerChanged(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
