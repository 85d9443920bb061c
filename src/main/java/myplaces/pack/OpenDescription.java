package myplaces.pack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a place handed over by ListPlaces2 (openItemInfo): "name", "type", "address", "address_city",
 * "comments" (String), "quality", "price" (float), "latitude", "longitude" (double), "friend" (boolean); my own
 * place also has "_id" (long), a friend's place "friendName" (the friend's mail); "latitudeUser"/"longitudeUser"
 * (double) when known. "Show on map", shown when started for a result, finishes with RESULT_OK, "type"="unique_place"
 * and the place in "data", a Bundle in the format of ListPlaces2.createBundleUser / createBundleFriend, which
 * ListPlaces2 passes on.
 */
public class OpenDescription extends Activity {
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_description);

		extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}

		((TextView) findViewById(R.id.description_name)).setText(extras.getString("name"));
		((TextView) findViewById(R.id.description_type)).setText(extras.getString("type"));
		((RatingBar) findViewById(R.id.description_quality)).setRating(extras.getFloat("quality"));
		((TextView) findViewById(R.id.description_price)).setText(getString(R.string.description_price, (int) extras.getFloat("price")));
		((TextView) findViewById(R.id.description_address)).setText(extras.getString("address"));
		((TextView) findViewById(R.id.description_city)).setText(extras.getString("address_city"));
		((TextView) findViewById(R.id.description_comments)).setText(extras.getString("comments"));
		if (extras.getBoolean("friend")) {
			TextView friend = (TextView) findViewById(R.id.description_friend);
			friend.setText(getString(R.string.description_shared_by, extras.getString("friendName")));
			friend.setVisibility(View.VISIBLE);
		}

		Button map = (Button) findViewById(R.id.description_map);
		//only a caller that waits for a result can show the place on the map
		map.setVisibility(getCallingActivity() != null ? View.VISIBLE : View.GONE);
		map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent back = new Intent();
				back.putExtra("type", "unique_place");
				back.putExtra("data", createBundle());
				setResult(RESULT_OK, back);
				finish();
			}
		});
	}

	//the place as ListPlaces2 gives it to the map
	private Bundle createBundle() {
		Bundle place = new Bundle();
		boolean friend = extras.getBoolean("friend");
		if (!friend) {
			place.putLong("_id", extras.getLong("_id"));
		}
		place.putString("name", extras.getString("name"));
		place.putString("type", extras.getString("type"));
		place.putString("address", extras.getString("address"));
		place.putString("address_city", extras.getString("address_city"));
		place.putFloat("quality", extras.getFloat("quality"));
		place.putFloat("price", extras.getFloat("price"));
		place.putDouble("latitude", extras.getDouble("latitude"));
		place.putDouble("longitude", extras.getDouble("longitude"));
		place.putString("comments", extras.getString("comments"));
		place.putDouble("latitudeUser", extras.getDouble("latitudeUser"));
		place.putDouble("longitudeUser", extras.getDouble("longitudeUser"));
		place.putBoolean("friend", friend);
		if (friend) {
			//same fields as a place of getPlacesFriends.php
			try {
				JSONObject json = new JSONObject();
				json.put("name", extras.getString("name"));
				json.put("type", extras.getString("type"));
				json.put("quality", (int) extras.getFloat("quality"));
				json.put("price", (int) extras.getFloat("price"));
				json.put("longitude", extras.getDouble("longitude"));
				json.put("latitude", extras.getDouble("latitude"));
				json.put("comments", extras.getString("comments"));
				json.put("address", extras.getString("address"));
				json.put("address_city", extras.getString("address_city"));
				json.put("usermail", extras.getString("friendName"));
				place.putString("jsonFriend", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return place;
	}
}
