// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served: a camera
// move, kept as the area it shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLngBounds bounds;

	CameraUpdate(LatLngBounds bounds) {
		this.bounds = bounds;
	}
}
