/*
 * Tests MyPlaces with location permissions granted and a simulated GPS fix at 48.85, 2.35, which
 * appears as the "You are here" marker. Places are written through DBAdapter before each start,
 * and the map's marker titles and visible region are compared. Results from ListPlaces2 and
 * DeletePlaces are fed back with receiveResult on the intent the activity started. This requires
 * opening the menu item first, so there is a pending request to answer.
 */
package myplaces.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** MyPlaces, the launcher: first-run tables, places and position on the map, its menu and ListPlaces2's results. */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before any start, so the activity reads the
		// simulated fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		// A current timestamp is set so the fix is recent when the activity reads it.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** A place stored as the app stores one; with tags unless tagged is false. */
	private long addPlace(String name, String type, int quality, double lat, double lng, boolean tagged) {
		DBAdapter db = new DBAdapter(app).open();
		// Longitude is passed before latitude, matching insertPlace's parameter order.
		long id = db.insertPlace(name, type, quality, 2, lng, lat, "", "", "Paris", 0, "", "");
		if (tagged) {
			// With tagged false the place has no tag rows; a later test relies on that to trigger
			// tag definition.
			db.updateTags((int) id, db.cleanTags(type));
		}
		db.close();
		return id;
	}

	private static List<String> markers(MyPlaces activity) {
		List<String> titles = new ArrayList<String>();
		// Titles keep the map's marker order; the assertions expect the position marker first.
		for (Marker m : activity.map.getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	private static MyPlaces start() {
		return Robolectric.buildActivity(MyPlaces.class).setup().get();
	}

	@Test
	public void firstStartMakesTablesAndShowsPlacesPositionMapAndMenu() {
		addPlace("Chez Paul", "Restaurant", 4, 48.86, 2.34, true);
		MyPlaces activity = start();

		DBAdapter db = new DBAdapter(app).open();
		// TestSettings returns true once the first start has made the tables.
		assertTrue(db.TestSettings());
		assertEquals(2, db.getTypes().getCount());
		db.close();
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.myplaces_map).getView());
		assertEquals(Arrays.asList("You are here", "Chez Paul"), markers(activity));
		assertEquals(48.86, activity.map.getMarkers().get(1).getPosition().latitude, 1e-9);
		LatLng shown = activity.map.getProjection().getVisibleRegion().latLngBounds.getCenter();
		// The view is centred between the position and the one place: (48.85 + 48.86) / 2 =
		// 48.855.
		assertEquals(48.855, shown.latitude, 1e-6);
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.myplaces_list).isVisible());
		// No UserMail is stored in this test, and the friends entry is expected to be hidden.
		assertTrue(!shadowOf(activity).getOptionsMenu().findItem(R.id.myplaces_friends).isVisible());
		// places already tagged: no tag definition
		assertNull(shadowOf(activity).getNextStartedActivity());
		// a second start finds the tables made
		assertEquals(2, markers(start()).size());
	}

	@Test
	public void untaggedPlacesStartTagDefinitionOnlyAtStageZero() {
		addPlace("Chez Paul", "Restaurant", 4, 48.86, 2.34, false);
		// An untagged place at the default tag stage makes the start open createTagsActivity.
		assertEquals(createTagsActivity.class.getName(),
				shadowOf(start()).getNextStartedActivity().getComponent().getClassName());
		// Once Tags_stage is 1, the same untagged place no longer starts tag definition.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Tags_stage", 1).commit();
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void eachMenuEntryOpensItsScreen() {
		// A stored UserMail is set, and the friends entry is expected to open ListFriends.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserMail", "menu@test.example").commit();
		MyPlaces activity = start();
		ShadowActivity shadow = shadowOf(activity);
		int[] items = { R.id.myplaces_add, R.id.myplaces_list, R.id.myplaces_delete, R.id.myplaces_friends,
				R.id.myplaces_maps, R.id.myplaces_settings, R.id.myplaces_account };
		Class<?>[] screens = { OpenStorage.class, ListPlaces2.class, DeletePlaces.class, ListFriends.class,
				ListMaps.class, EditPreferences.class, LoginActivity.class };
		// items and screens are parallel arrays, so the i-th menu item must start the i-th class.
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadow.clickMenuItem(items[i]));
			Intent started = shadow.getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Only the first two entries, add and list, are checked for the current position as
			// extras.
			if (i < 2) {
				assertEquals(48.85, started.getDoubleExtra("latitude", 0), 1e-9);
				assertEquals(2.35, started.getDoubleExtra("longitude", 0), 1e-9);
			}
		}
	}

	@Test
	public void listPlacesResultsAreShownOnTheMap() {
		addPlace("Chez Paul", "Restaurant", 4, 48.86, 2.34, true);
		long zinc = addPlace("Le Zinc", "Bar, Café", 2, 48.87, 2.36, true);
		MyPlaces activity = start();
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(R.id.myplaces_list);
		// This intent is kept so each later result is delivered as the answer to the list request.
		Intent list = shadow.getNextStartedActivityForResult().intent;

		// one place (a friend's), as ListPlaces2's "View on map" returns it
		Bundle place = new Bundle();
		place.putString("name", "Friend's Bistro");
		place.putDouble("latitude", 45.76);
		place.putDouble("longitude", 4.83);
		place.putBoolean("friend", true);
		// A "unique_place" result replaces the place markers with that single place and centres
		// the map on it.
		shadow.receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("type", "unique_place").putExtra("data", place));
		assertEquals(Arrays.asList("You are here", "Friend's Bistro"), markers(activity));
		assertEquals(45.76, activity.map.getProjection().getVisibleRegion().latLngBounds.getCenter().latitude, 1e-6);

		// filter on a tag, other filters open, no friends
		Intent filter = new Intent().putExtra("type", "filter").putExtra("tags", new String[] { "bar" })
				.putExtra("quality", new int[] { 1, 2, 3, 4, 5 }).putExtra("price", new int[] { 1, 2, 3, 4, 5 })
				.putExtra("cities", new String[] { "***all***" }).putExtra("friends", new String[] { "***none***" });
		shadow.receiveResult(list, Activity.RESULT_OK, filter);
		assertEquals(Arrays.asList("You are here", "Le Zinc"), markers(activity));

		// all tags, quality 4 only, and the friends' places
		filter.putExtra("tags", new String[] { "***all***" }).putExtra("quality", new int[] { 4 })
				.putExtra("friends", new String[] { "***all***" })
				.putExtra("friendsPlaces", "[{\"name\":\"Ana's Cafe\",\"latitude\":48.8,\"longitude\":2.3,\"usermail\":\"ana@test.example\"}]");
		shadow.receiveResult(list, Activity.RESULT_OK, filter);
		assertEquals(Arrays.asList("You are here", "Chez Paul", "Ana's Cafe"), markers(activity));

		// Home or back from the list (no result) shows the places as the list left them
		DBAdapter db = new DBAdapter(app).open();
		db.deletePlace(zinc);
		db.close();
		// A cancelled result with no data still redraws the map from the database. Le Zinc was
		// deleted above, so only Chez Paul is left.
		shadow.receiveResult(list, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("You are here", "Chez Paul"), markers(activity));
	}

	@Test
	public void deletingPlacesRedrawsTheMap() {
		long id = addPlace("Chez Paul", "Restaurant", 4, 48.86, 2.34, true);
		MyPlaces activity = start();
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(R.id.myplaces_delete);
		DBAdapter db = new DBAdapter(app).open();
		db.deletePlace(id);
		db.close();
		// The delete screen's result makes the map redraw, and the deleted place's marker is gone.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("You are here"), markers(activity));
	}
}
