// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served: makes
// camera moves. A move to a point at a zoom level shows a box 360/2^zoom degrees wide around it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		// Width, height and padding are ignored here; the real map fits the bounds inside that
		// padding.
		return new CameraUpdate(bounds);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds);
	}

	public static CameraUpdate newLatLngZoom(LatLng point, float zoom) {
		double half = 180 / Math.pow(2, zoom);
		return new CameraUpdate(new LatLngBounds(
				new LatLng(point.latitude - half / 2, point.longitude - half),
				new LatLng(point.latitude + half / 2, point.longitude + half)));
	}
}
