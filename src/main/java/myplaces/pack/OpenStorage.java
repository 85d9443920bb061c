package myplaces.pack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RatingBar;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form to add or edit a place: name, type (its tags, comma-separated), quality and price (1 to 5),
 * comments, address, city, phone and position. Extras it reads:
 * - add a place at the person's position (MyPlaces): "latitude", "longitude" (double), nothing else;
 * - edit one of my places (ListPlaces2): "Update"=true and "_id" (long), read with DBAdapter.getPlace;
 * - add a friend's place to mine (ListPlaces2): "name", "type", "comments", "address", "address_city" (String),
 *   "quality", "price" (int), "Longitude", "Latitude" (double, capitalised), "friend"=true, "Update"=true, no "_id".
 * Saving inserts (insertPlace) or updates (updatePlace) the place, keeps its tags in step (updateTags with
 * cleanTags of its type) and, when sharing is on (pref Account_preference and a UserMail), sends it to the
 * server (post.php; an edit first removes the old copy with deleteplace.php). It finishes with RESULT_OK
 * and the place's "_id".
 */
public class OpenStorage extends Activity {
	private static final int END_SEND = 0;

	private DBAdapter db;
	private EditText name;
	private MultiAutoCompleteTextView type;
	private RatingBar quality;
	private RatingBar price;
	private EditText comments;
	private EditText address;
	private EditText city;
	private EditText phone;
	private EditText latitude;
	private EditText longitude;
	private long rowId = 0;
	private boolean update = false;
	private ProgressDialog progressDialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_storage);

		name = (EditText) findViewById(R.id.storage_name);
		type = (MultiAutoCompleteTextView) findViewById(R.id.storage_type);
		quality = (RatingBar) findViewById(R.id.storage_quality);
		price = (RatingBar) findViewById(R.id.storage_price);
		comments = (EditText) findViewById(R.id.storage_comments);
		address = (EditText) findViewById(R.id.storage_address);
		city = (EditText) findViewById(R.id.storage_city);
		phone = (EditText) findViewById(R.id.storage_phone);
		latitude = (EditText) findViewById(R.id.storage_latitude);
		longitude = (EditText) findViewById(R.id.storage_longitude);

		db = new DBAdapter(this);
		db.open();

		//suggest the tags already used
		Cursor tags = db.getTags();
		String[] tagNames = new String[tags.getCount()];
		for (int i = 0; i < tags.getCount(); i++) {
			tagNames[i] = tags.getString(0);
			tags.moveToNext();
		}
		tags.close();
		type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tagNames));
		type.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean("Update") && extras.containsKey("_id")) {
				//edit one of my places
				update = true;
				rowId = extras.getLong("_id");
				Cursor place = db.getPlace(rowId);
				if (place.getCount() > 0) {
					fillForm(place.getString(1), place.getString(2), place.getFloat(3), place.getFloat(4),
							place.getDouble(6), place.getDouble(5), place.getString(7), place.getString(8),
							place.getString(9), place.getString(12));
				}
				place.close();
			} else if (extras.getBoolean("friend")) {
				//a friend's place added to mine
				fillForm(extras.getString("name"), extras.getString("type"), extras.getInt("quality"),
						extras.getInt("price"), extras.getDouble("Latitude"), extras.getDouble("Longitude"),
						extras.getString("comments"), extras.getString("address"), extras.getString("address_city"), null);
			} else if (extras.containsKey("latitude")) {
				//new place at the person's position
				latitude.setText(String.valueOf(extras.getDouble("latitude")));
				longitude.setText(String.valueOf(extras.getDouble("longitude")));
			}
		}
		setTitle(update ? R.string.storage_title_edit : R.string.storage_title_add);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == END_SEND) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					finish();
				}
			}
		};

		Button save = (Button) findViewById(R.id.storage_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePlace();
			}
		});

		Button cancel = (Button) findViewById(R.id.storage_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		db.close();
		super.onDestroy();
	}

	private void fillForm(String placeName, String placeType, float placeQuality, float placePrice, double lat, double lng,
			String placeComments, String placeAddress, String placeCity, String placePhone) {
		name.setText(placeName);
		type.setText(placeType);
		quality.setRating(placeQuality);
		price.setRating(placePrice);
		latitude.setText(String.valueOf(lat));
		longitude.setText(String.valueOf(lng));
		comments.setText(placeComments);
		address.setText(placeAddress);
		city.setText(placeCity);
		phone.setText(placePhone);
	}

	//record the place in the DB, its tags, and share it when sharing is on
	public void savePlace() {
		String placeName = name.getText().toString().trim();
		String placeType = type.getText().toString().trim();
		int placeQuality = (int) quality.getRating();
		int placePrice = (int) price.getRating();
		String[] placeTags = db.cleanTags(placeType);
		if (placeName.equals("") || placeTags[0].trim().equals("") || placeQuality < 1 || placePrice < 1) {
			Toast.makeText(this, R.string.storage_missing, Toast.LENGTH_SHORT).show();
			return;
		}
		double lat;
		double lng;
		try {
			lat = Double.parseDouble(latitude.getText().toString().trim());
			lng = Double.parseDouble(longitude.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.storage_bad_position, Toast.LENGTH_SHORT).show();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String usermail = prefs.getString(EditPreferences.Account_Email, "");
		boolean sharing = prefs.getBoolean(EditPreferences.Account_Preference_Check, false) && !usermail.equals("");

		JSONArray oldKey = null;
		if (update) {
			//the shared copy of the old version is found on the server by this key
			Cursor old = db.getPlace(rowId);
			if (sharing && old.getCount() > 0) {
				oldKey = createDeleteArray(old, usermail);
			}
			old.close();
			if (!db.updatePlace(rowId, placeName, placeType, placeQuality, placePrice, lng, lat,
					comments.getText().toString(), address.getText().toString(), city.getText().toString(), phone.getText().toString())) {
				Toast.makeText(this, R.string.storage_not_saved, Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			long id = db.insertPlace(placeName, placeType, placeQuality, placePrice, lng, lat, comments.getText().toString(),
					address.getText().toString(), city.getText().toString(), 0, "", phone.getText().toString());
			if (id == 0) {
				Toast.makeText(this, R.string.storage_duplicate, Toast.LENGTH_SHORT).show();
				return;
			} else if (id < 0) {
				Toast.makeText(this, R.string.storage_not_saved, Toast.LENGTH_SHORT).show();
				return;
			}
			rowId = id;
		}
		db.updateTags((int) rowId, placeTags);

		Toast.makeText(this, R.string.storage_saved, Toast.LENGTH_SHORT).show();
		Intent back = new Intent();
		back.putExtra("_id", rowId);
		setResult(RESULT_OK, back);

		if (sharing) {
			final JSONArray deleteArray = oldKey;
			final MyPlaces myplace = new MyPlaces();
			final JSONArray placesArray;
			Cursor place = db.getPlace(rowId);
			try {
				placesArray = myplace.CreateArray(place, usermail);
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
				return;
			} finally {
				place.close();
			}
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.storage_sending), true);
			Thread thread = new Thread() {
				public void run() {
					try {
						if (deleteArray != null) {
							myplace.addWeb(myplace.urlDelete, "?data=true", deleteArray);
						}
						myplace.addWeb(myplace.urlPost, "?data=true", placesArray);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(END_SEND);
				}
			};
			thread.start();
		} else {
			finish();
		}
	}

	//same key as ListPlaces2.createDeleteArray: name, type, quality, price, longitude, latitude, usermail
	private JSONArray createDeleteArray(Cursor c, String usermail) {
		JSONArray array = new JSONArray();
		try {
			JSONObject json = new JSONObject();
			json.put("name", c.getString(1));
			json.put("type", c.getString(2));
			json.put("quality", c.getString(3));
			json.put("price", c.getLong(4));
			json.put("longitude", c.getDouble(5));
			json.put("latitude", c.getDouble(6));
			json.put("usermail", usermail);
			array.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
}
