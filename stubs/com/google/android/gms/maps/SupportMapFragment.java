// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served: a support
// Fragment that shows a plain placeholder view instead of map tiles and hands out its GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView placeholder = new TextView(inflater.getContext());
		placeholder.setText("Map");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.rgb(200, 220, 200));
		return placeholder;
	}

	public GoogleMap getMap() {
		// Never null here, even before the view exists; the real getMap gives null until the map
		// is ready.
		return map;
	}
}
