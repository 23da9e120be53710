/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that no
 * machine here has. A view that draws its GoogleMap without tiles: a plain ground with the tile
 * grid of the current zoom, each marker as a pin at its place (Web Mercator projection around the
 * camera centre) with its info window text when shown, and the camera's centre and zoom in a
 * corner. getMapAsync hands the map to the callback on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {

	private static final int TILE_SIZE_DP = 256;
	private static final int GROUND_COLOR = Color.rgb(232, 228, 216);
	private static final int GRID_COLOR = Color.rgb(206, 201, 188);
	private static final int PIN_COLOR = Color.rgb(219, 68, 55);

	private final GoogleMap map;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> pendingCallbacks = new ArrayList<>();
	private final Paint gridPaint = new Paint();
	private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private Bitmap groundCache;
	private double groundOriginX;
	private double groundOriginY;
	private float lastTouchX;
	private float lastTouchY;
	private boolean destroyed;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
		density = context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		gridPaint.setColor(GRID_COLOR);
		gridPaint.setStrokeWidth(density);
		pinPaint.setColor(PIN_COLOR);
		windowPaint.setColor(Color.WHITE);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
	}

	/** The stand-in saves no state of its own, so there is nothing to restore from the bundle. */
	public void onCreate(Bundle savedInstanceState) {
		destroyed = false;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				synchronized (pendingCallbacks) {
					pendingCallbacks.remove(this);
				}
				callback.onMapReady(map);
			}
		};
		synchronized (pendingCallbacks) {
			pendingCallbacks.add(deliver);
		}
		mainHandler.post(deliver);
	}

	public void onResume() {
		destroyed = false;
		invalidate();
	}

	/** Lets go of the drawn ground while the screen is not shown; it is drawn again when needed. */
	public void onPause() {
		releaseGround();
	}

	/** Drops callbacks not yet delivered and the markers; the view draws nothing afterwards. */
	public void onDestroy() {
		destroyed = true;
		synchronized (pendingCallbacks) {
			for (Runnable callback : pendingCallbacks) {
				mainHandler.removeCallbacks(callback);
			}
			pendingCallbacks.clear();
		}
		map.clear();
		releaseGround();
	}

	public void onLowMemory() {
		releaseGround();
	}

	private void releaseGround() {
		if (groundCache != null) {
			groundCache.recycle();
			groundCache = null;
		}
	}

	private double worldSize() {
		return TILE_SIZE_DP * density * Math.pow(2, map.getZoom());
	}

	static double longitudeToX(double longitude, double worldSize) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	static double latitudeToY(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double xToLongitude(double x, double worldSize) {
		return x / worldSize * 360.0 - 180.0;
	}

	static double yToLatitude(double y, double worldSize) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
	}

	/**
	 * Only a one-finger drag pans the map in this stub, whereas the library's MapView also zooms
	 * on a pinch or double tap and opens a marker's info window when the marker is tapped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!map.getUiSettings().isScrollGesturesEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				map.panBy(event.getX() - lastTouchX, event.getY() - lastTouchY, worldSize());
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				return true;
			default:
				return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (destroyed || width == 0 || height == 0) {
			return;
		}
		double worldSize = worldSize();
		LatLng center = map.getCameraTarget();
		double originX = longitudeToX(center.longitude, worldSize) - width / 2.0;
		double originY = latitudeToY(center.latitude, worldSize) - height / 2.0;

		drawGround(canvas, originX, originY);

		for (Marker marker : map.getMarkers()) {
			if (marker.getPosition() == null) {
				continue;
			}
			float x = (float) (longitudeToX(marker.getPosition().longitude, worldSize) - originX);
			float y = (float) (latitudeToY(marker.getPosition().latitude, worldSize) - originY);
			drawPin(canvas, x, y);
			if (marker.isInfoWindowShown()) {
				drawInfoWindow(canvas, x, y - 30 * density, marker.getTitle(), marker.getSnippet());
			}
		}

		textPaint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(String.format(Locale.US, "%.5f, %.5f  zoom %.0f", center.latitude, center.longitude, map.getZoom()),
				6 * density, height - 6 * density, textPaint);
	}

	/** Ground and tile grid, kept as a picture until the camera or the view size changes. */
	private void drawGround(Canvas canvas, double originX, double originY) {
		if (groundCache == null || groundCache.getWidth() != getWidth() || groundCache.getHeight() != getHeight()
				|| groundOriginX != originX || groundOriginY != originY) {
			releaseGround();
			groundCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			groundOriginX = originX;
			groundOriginY = originY;
			Canvas ground = new Canvas(groundCache);
			ground.drawColor(GROUND_COLOR);
			float tile = TILE_SIZE_DP * density;
			for (float x = (float) -(((originX % tile) + tile) % tile); x < getWidth(); x += tile) {
				ground.drawLine(x, 0, x, getHeight(), gridPaint);
			}
			for (float y = (float) -(((originY % tile) + tile) % tile); y < getHeight(); y += tile) {
				ground.drawLine(0, y, getWidth(), y, gridPaint);
			}
		}
		canvas.drawBitmap(groundCache, 0, 0, null);
	}

	private void drawPin(Canvas canvas, float x, float y) {
		float radius = 8 * density;
		canvas.drawLine(x, y, x, y - 2 * radius, pinPaint);
		canvas.drawCircle(x, y - 2 * radius, radius, pinPaint);
		canvas.drawCircle(x, y, 2 * density, pinPaint);
	}

	private void drawInfoWindow(Canvas canvas, float centerX, float bottom, String title, String snippet) {
		float padding = 8 * density;
		float lineHeight = textPaint.getTextSize() * 1.3f;
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		float titleWidth = title == null ? 0 : textPaint.measureText(title);
		textPaint.setTypeface(Typeface.DEFAULT);
		float snippetWidth = snippet == null ? 0 : textPaint.measureText(snippet);
		int lines = (title == null ? 0 : 1) + (snippet == null ? 0 : 1);
		if (lines == 0) {
			return;
		}
		float boxWidth = Math.max(titleWidth, snippetWidth) + 2 * padding;
		float boxHeight = lines * lineHeight + 2 * padding;
		RectF box = new RectF(centerX - boxWidth / 2, bottom - boxHeight, centerX + boxWidth / 2, bottom);
		windowPaint.setColor(Color.GRAY);
		canvas.drawRoundRect(new RectF(box.left - 1, box.top - 1, box.right + 1, box.bottom + 1), 4 * density, 4 * density, windowPaint);
		windowPaint.setColor(Color.WHITE);
		canvas.drawRoundRect(box, 4 * density, 4 * density, windowPaint);
		float baseline = box.top + padding + textPaint.getTextSize();
		if (title != null) {
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(title, box.left + padding, baseline, textPaint);
			baseline += lineHeight;
		}
		if (snippet != null) {
			textPaint.setTypeface(Typeface.DEFAULT);
			canvas.drawText(snippet, box.left + padding, baseline, textPaint);
		}
	}
}
