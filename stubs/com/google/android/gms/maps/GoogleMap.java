// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served: a map
// that draws nothing but keeps the camera and the markers it is given, so the visible region is the
// area last moved to and getMarkers() (stand-in only) lists what is shown.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public final class GoogleMap {
	private LatLngBounds bounds = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
	private final List<Marker> markers = new ArrayList<Marker>();

	public void moveCamera(CameraUpdate update) {
		bounds = update.bounds;
	}

	public void animateCamera(CameraUpdate update) {
		// Moves at once here; the real map animates, so its region changes only later.
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(new VisibleRegion(bounds));
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/** Stand-in only: the markers on the map, for tests. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}
}
