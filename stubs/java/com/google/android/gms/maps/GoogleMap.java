/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that no
 * machine here has. The map behind a MapView: it keeps the markers added to it and the camera
 * (centre and zoom), and asks its view to redraw when either changes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private final MapView view;
	private final List<Marker> markers = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float zoom = MIN_ZOOM;

	private final Marker.ChangeListener markerChangeListener = new Marker.ChangeListener() {
		@Override
		public void onMarkerChanged(Marker marker) {
			view.postInvalidate();
		}
	};

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markerChangeListener);
		synchronized (markers) {
			markers.add(marker);
		}
		view.postInvalidate();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
		view.postInvalidate();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	List<Marker> getMarkers() {
		synchronized (markers) {
			return Collections.unmodifiableList(new ArrayList<>(markers));
		}
	}

	void clear() {
		synchronized (markers) {
			markers.clear();
		}
		view.postInvalidate();
	}

	LatLng getCameraTarget() {
		return cameraTarget;
	}

	float getZoom() {
		return zoom;
	}

	/** Moves the centre by a drag of dx, dy world pixels (see MapView's projection). */
	void panBy(double dx, double dy, double worldSize) {
		double x = MapView.longitudeToX(cameraTarget.longitude, worldSize) - dx;
		double y = MapView.latitudeToY(cameraTarget.latitude, worldSize) - dy;
		y = Math.max(0, Math.min(worldSize, y));
		cameraTarget = new LatLng(MapView.yToLatitude(y, worldSize), MapView.xToLongitude(x, worldSize));
		view.postInvalidate();
	}
}
