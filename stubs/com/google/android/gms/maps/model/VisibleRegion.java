// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served: the area
// the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	/**
	 * No corner points, unlike Play services.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
