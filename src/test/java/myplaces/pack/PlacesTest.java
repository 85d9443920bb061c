/*
 * Drives the place screens end to end under Robolectric. Places are added through the OpenStorage
 * form, then checked in the local database through DBAdapter and on the server through its
 * getUserPlaces script. ListPlaces2 is worked through its buttons, dialogs and context menus.
 * TestSupport starts the server process before every test and keeps it for the whole JVM, so each
 * test uses a fresh mail address to keep its server rows apart. Screens that save, delete or load
 * in the background are awaited with TestSupport.waitFor, which runs the main looper until the
 * expected state or rows appear.
 */
package myplaces.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Place screens: OpenStorage (add, edit), ListPlaces2 (filters, details, map, directions, delete, friend's place), DeletePlaces. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	private Application app;
	/**
	 * Owner address for this test's places; unique per test because the server keeps data across
	 * all tests in the JVM.
	 */
	private String mail;

	@Before
	public void setUp() throws Exception {
		// Must come before any screen reaches the server; it returns only once the server's port
		// accepts connections, and throws otherwise.
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// nanoTime makes the address differ per test, so places posted earlier under another
		// address never show in this test's server counts.
		mail = "places" + System.nanoTime() + "@test.example";
	}

	/**
	 * Turns account sharing on for the given address. Tests that check server copies call this
	 * before adding places. commit writes synchronously, so the next activity built already reads
	 * the setting.
	 */
	private void share(String usermail) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Account_preference", true)
				.putString("UserMail", usermail).commit();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills OpenStorage (started with the intent) and presses Save. */
	private OpenStorage save(Intent intent, String name, String type, int quality, int price, String city) {
		// setup() creates, starts and resumes the form, so its views exist and any intent extras
		// are already applied.
		OpenStorage a = Robolectric.buildActivity(OpenStorage.class, intent).setup().get();
		// With a null name the fields are left as the intent filled them; this is how a friend's
		// place is saved unchanged.
		if (name != null) {
			type(a, R.id.storage_name, name);
			type(a, R.id.storage_type, type);
			type(a, R.id.storage_city, city);
			((RatingBar) a.findViewById(R.id.storage_quality)).setRating(quality);
			((RatingBar) a.findViewById(R.id.storage_price)).setRating(price);
		}
		a.findViewById(R.id.storage_save).performClick();
		// Saving ends by finishing the form, possibly after background work, so the looper is run
		// until then; a save that never finishes fails the test after 30 s.
		TestSupport.waitFor(a::isFinishing);
		return a;
	}

	/** A new place at a position, as MyPlaces opens the form. */
	private OpenStorage add(String name, String type, int quality, int price, String city, double lat, double lng) {
		// Position extras are doubles, read back as the place's latitude and longitude.
		Intent i = new Intent(app, OpenStorage.class).putExtra("latitude", lat).putExtra("longitude", lng);
		return save(i, name, type, quality, price, city);
	}

	private List<String> tags(long id) {
		// A new adapter is opened and closed per call, so no connection is held between steps of a
		// test.
		DBAdapter db = new DBAdapter(app).open();
		String[] t = db.getTagsSelection(new int[] { (int) id });
		db.close();
		// getTagsSelection can give null, for instance after a delete; that becomes an empty list
		// so callers can test isEmpty().
		return t == null ? new ArrayList<String>() : Arrays.asList(t);
	}

	private Cursor place(long id) {
		DBAdapter db = new DBAdapter(app).open();
		Cursor c = db.getPlace(id);
		// getCount makes the cursor run its query now, so the rows stay readable after the
		// database is closed.
		c.getCount();
		db.close();
		return c;
	}

	private static JSONArray serverPlaces(String usermail) {
		try {
			// The body is built by string joining; the generated addresses contain no quotes, so
			// no escaping is needed. The answer is parsed as a JSON array of place objects.
			return new JSONArray(TestSupport.server("requete.php?do=getUserPlaces", "{\"usermail\":\"" + usermail + "\"}"));
		} catch (Exception e) {
			// Wraps checked failures so test methods that call this need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Rows of the list: place names, "-" for headers and messages. */
	private static List<String> rows(ListPlaces2 a) {
		List<String> names = new ArrayList<String>();
		ListAdapter ad = a.getListView().getAdapter();
		// A null adapter gives an empty list rather than a failure.
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			// Local rows come as Cursors (column 1 is the name), friends' rows as JSONObjects,
			// anything else is a header or message. Example: a header plus Cafe Flore gives ["-",
			// "Cafe Flore"].
			names.add(o instanceof Cursor ? ((Cursor) o).getString(1) : o instanceof JSONObject ? ((JSONObject) o).optString("name") : "-");
		}
		return names;
	}

	private static ListPlaces2 list(String... expected) {
		ListPlaces2 a = Robolectric.buildActivity(ListPlaces2.class).setup().get();
		expect(a, expected);
		return a;
	}

	private static void expect(ListPlaces2 a, String... expected) {
		try {
			// Polls until the rows match, as the list may still be loading from the database or
			// the server.
			TestSupport.waitFor(() -> rows(a).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			// On timeout the check is repeated as assertEquals, so the failure shows the expected
			// and actual rows.
			assertEquals(Arrays.asList(expected), rows(a));
		}
	}

	/** Opens the tags dialog and taps a tag. */
	private static void tapTag(ListPlaces2 a, String tag) {
		a.findViewById(R.id.tags).performClick();
		// Idling the looper lets the tags dialog appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Dialog rows follow allTags, so a tag's index there is its row; a tag not in the list
		// gives -1.
		int i = Arrays.asList(a.allTags).indexOf(tag);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
	}

	/** Shows every friend's places: the friends dialog's "all". */
	private static void allFriends(ListPlaces2 a) {
		a.findViewById(R.id.friends).performClick();
		// The positive button of the friends dialog selects every friend.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A friend of mail's who shares Chez Lulu (bistro, jazz) in Lyon. */
	private void friendSharesChezLulu() throws Exception {
		String friend = "friend" + System.nanoTime() + "@test.example";
		// Friendship is registered in both directions, each as a POST to the server's
		// requestfriends script.
		TestSupport.server("requestfriends.php?data=true&user=" + mail, "{\"friends\":[{\"friendmail\":\"" + friend + "\"}]}");
		TestSupport.server("requestfriends.php?data=true&user=" + friend, "{\"friends\":[{\"friendmail\":\"" + mail + "\"}]}");
		// Chez Lulu is owned by the friend, with the city Lyon and two tags taken from its type.
		TestSupport.server("post.php?data=true", "{\"mydata\":[{\"name\":\"Chez Lulu\",\"type\":\"bistro, jazz\",\"quality\":4,\"price\":2,"
				+ "\"longitude\":4.83,\"latitude\":45.76,\"comments\":\"live music\",\"address\":\"1 rue Neuve\","
				+ "\"address_city\":\"Lyon\",\"usermail\":\"" + friend + "\"}]}");
	}

	/** A Geocoder that finds the region of a position but no city. */
	@Implements(Geocoder.class)
	public static class RegionOnlyGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address region = new Address(Locale.FRANCE);
			// Only the admin area is set, so the address has no locality.
			region.setAdminArea("Paris");
			return Arrays.asList(region);
		}
	}

	/** Long-presses a row: builds its context menu, picks the item with that title; returns the menu's header. */
	private static CharSequence longPress(ListPlaces2 a, int position, int title) {
		// Position and id are both the row index; no row view is needed.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, a.getListView(), info);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			// If several items share the title, the last one wins.
			if (menu.getItem(i).getTitle().toString().equals(a.getString(title))) {
				found = menu.getItem(i);
			}
		}
		assertNotNull("no menu item " + a.getString(title), found);
		// The item carries the row's menu info, so the activity can tell which row was pressed.
		a.onContextItemSelected(new RoboMenuItem(found.getItemId()) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// The header is what onCreateContextMenu set; for a friend's place it is the place name.
		return menu.getHeaderTitle();
	}

	/** Opens a filter dialog with its button, taps its rows to the given ticks, presses its selection button. */
	private static void filter(ListPlaces2 a, int buttonId, boolean... ticks) {
		a.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < ticks.length; i++) {
			// Only rows whose ticked state differs are clicked, so the dialog ends as given
			// whatever was ticked before; rows past the given ticks are untouched.
			if (items.isItemChecked(i) != ticks[i]) {
				items.performItemClick(null, i, i);
			}
		}
		// The negative button applies the selection, as the doc comment above says.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void addPlaceStoresItsTagsAndSharesIt() {
		share(mail);
		// Mixed case and a trailing space in the type check how tags are derived: "Cafe, Terrace "
		// is stored as ["cafe", "terrace"].
		OpenStorage a = add("Cafe Flore", "Cafe, Terrace ", 4, 2, "Paris", 48.854, 2.332);
		// The form returns the new row id as "_id"; 0 would mean it was missing.
		long id = shadowOf(a).getResultIntent().getLongExtra("_id", 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Cursor c = place(id);
		// Column 1 holds the name, 3 the quality and 6 the latitude, as these asserts check.
		assertEquals("Cafe Flore", c.getString(1));
		assertEquals(4, c.getInt(3));
		assertEquals(48.854, c.getDouble(6), 1e-9);
		assertEquals(Arrays.asList("cafe", "terrace"), tags(id));
		JSONArray online = serverPlaces(mail);
		assertEquals(1, online.length());
		assertEquals("Cafe Flore", online.optJSONObject(0).optString("name"));

		// the same place again, or a form without a name, stores nothing
		OpenStorage twice = Robolectric.buildActivity(OpenStorage.class, new Intent().putExtra("latitude", 48.854).putExtra("longitude", 2.332)).setup().get();
		type(twice, R.id.storage_name, "Cafe Flore");
		type(twice, R.id.storage_type, "cafe");
		((RatingBar) twice.findViewById(R.id.storage_quality)).setRating(3);
		((RatingBar) twice.findViewById(R.id.storage_price)).setRating(3);
		twice.findViewById(R.id.storage_save).performClick();
		assertEquals(app.getString(R.string.storage_duplicate), ShadowToast.getTextOfLatestToast());
		type(twice, R.id.storage_name, "");
		twice.findViewById(R.id.storage_save).performClick();
		assertEquals(app.getString(R.string.storage_missing), ShadowToast.getTextOfLatestToast());
		// Neither failed save closes the form or sends a second copy to the server.
		assertFalse(twice.isFinishing());
		assertEquals(1, serverPlaces(mail).length());
	}

	@Test
	public void editFromTheListUpdatesPlaceTagsAndServerCopy() {
		share(mail);
		long id = shadowOf(add("Le Bistrot", "restaurant", 3, 3, "Lyon", 45.76, 4.83)).getResultIntent().getLongExtra("_id", 0);
		// Row 0 is the "Your places" header, row 1 the place.
		ListPlaces2 list = list("-", "Le Bistrot");
		longPress(list, 1, R.string.edit_place);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(OpenStorage.class.getName(), edit.getComponent().getClassName());
		// The form is built from the edit intent, so it comes prefilled; the city shows Lyon.
		OpenStorage form = Robolectric.buildActivity(OpenStorage.class, edit).setup().get();
		assertEquals("Lyon", ((TextView) form.findViewById(R.id.storage_city)).getText().toString());
		type(form, R.id.storage_type, "bistro, wine");
		((RatingBar) form.findViewById(R.id.storage_quality)).setRating(5);
		form.findViewById(R.id.storage_save).performClick();
		TestSupport.waitFor(form::isFinishing);

		Cursor c = place(id);
		assertEquals("bistro, wine", c.getString(2));
		assertEquals(5, c.getInt(3));
		assertEquals(Arrays.asList("bistro", "wine"), tags(id));
		JSONArray online = serverPlaces(mail);
		// Still one server copy: an edit updates the existing record rather than adding one.
		assertEquals(1, online.length());
		assertEquals("bistro, wine", online.optJSONObject(0).optString("type"));
		assertEquals(5, online.optJSONObject(0).optInt("quality"));
	}

	@Test
	public void listFiltersNarrowThePlacesAndClearFiltersShowsAllAgain() {
		add("Cafe Flore", "cafe, terrace", 4, 2, "Paris", 48.854, 2.332);
		add("Le Bistrot", "restaurant", 3, 3, "Lyon", 45.76, 4.83);
		add("Bar Zinc", "bar, cafe", 5, 1, "Paris", 48.86, 2.35);
		// The list sorts by name after its header.
		String[] all = { "-", "Bar Zinc", "Cafe Flore", "Le Bistrot" };
		ListPlaces2 a = list(all);

		// Only Cafe Flore has the terrace tag.
		tapTag(a, "terrace");
		expect(a, "-", "Cafe Flore");
		shadowOf(a).clickMenuItem(R.id.clear_filters);
		expect(a, all);

		// Ticking the third of five rows leaves only Le Bistrot, the place rated 3.
		filter(a, R.id.rating, false, false, true, false, false);
		expect(a, "-", "Le Bistrot");
		shadowOf(a).clickMenuItem(R.id.clear_filters);
		expect(a, all);

		// The first price row leaves only Bar Zinc, priced 1.
		filter(a, R.id.price, true, false, false, false, false);
		expect(a, "-", "Bar Zinc");
		shadowOf(a).clickMenuItem(R.id.clear_filters);
		expect(a, all);

		// One tick per known city; only Paris is ticked, which keeps both Paris places.
		boolean[] cities = new boolean[a.citiesAll.length];
		cities[Arrays.asList(a.citiesAll).indexOf("Paris")] = true;
		filter(a, R.id.cities_filter_button, cities);
		expect(a, "-", "Bar Zinc", "Cafe Flore");
		shadowOf(a).clickMenuItem(R.id.clear_filters);
		expect(a, all);
	}

	@Test
	public void detailsShowOnMapGivesThePlaceBackThroughTheList() {
		add("Cafe Flore", "cafe", 4, 2, "Paris", 48.854, 2.332);
		ListPlaces2 list = list("-", "Cafe Flore");
		list.getListView().performItemClick(null, 1, 1);
		// Details are opened for a result, which the list passes on later.
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(OpenDescription.class.getName(), open.getComponent().getClassName());

		ActivityController<OpenDescription> opened = Robolectric.buildActivity(OpenDescription.class, open);
		// The calling activity must be set before setup: with a caller the details screen shows
		// "Show on map", without one the button is gone.
		shadowOf(opened.get()).setCallingActivity(list.getComponentName());
		OpenDescription details = opened.setup().get();
		assertEquals("Cafe Flore", ((TextView) details.findViewById(R.id.description_name)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.description_map).getVisibility());
		details.findViewById(R.id.description_map).performClick();
		assertTrue(details.isFinishing());
		Intent result = shadowOf(details).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

		// Handing the details' result back makes the list finish with a "unique_place" result
		// holding the place's fields.
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, result);
		assertTrue(list.isFinishing());
		Intent back = shadowOf(list).getResultIntent();
		assertEquals("unique_place", back.getStringExtra("type"));
		Bundle data = back.getBundleExtra("data");
		assertEquals("Cafe Flore", data.getString("name"));
		assertEquals(4f, data.getFloat("quality"), 0);
		assertEquals(48.854, data.getDouble("latitude"), 1e-9);
		assertFalse(data.getBoolean("friend"));
		assertTrue(data.getLong("_id") > 0);
	}

	@Test
	public void directionsOpenTheMapsAddressOfThePlace() {
		add("Cafe Flore", "cafe", 4, 2, "Paris", 48.854, 2.332);
		ListPlaces2 list = list("-", "Cafe Flore");
		longPress(list, 1, R.string.get_directions);
		Intent maps = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The directions link is built from the place's latitude and longitude.
		assertEquals("http://maps.google.com/maps?&daddr=48.854,2.332", maps.getDataString());
	}

	@Test
	public void deleteFromTheListRemovesRowTagsAndServerCopy() {
		share(mail);
		long id = shadowOf(add("Cafe Flore", "cafe, terrace", 4, 2, "Paris", 48.854, 2.332)).getResultIntent().getLongExtra("_id", 0);
		add("Bar Zinc", "bar", 5, 1, "Paris", 48.86, 2.35);
		ListPlaces2 list = list("-", "Bar Zinc", "Cafe Flore");
		// Sorted by name, row 2 is Cafe Flore.
		longPress(list, 2, R.string.delete_place);
		// The delete asks for confirmation; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		expect(list, "-", "Bar Zinc");
		// The row, its tags and its server copy all go; Bar Zinc stays in each.
		assertEquals(0, place(id).getCount());
		assertTrue(tags(id).isEmpty());
		JSONArray online = serverPlaces(mail);
		assertEquals(1, online.length());
		assertEquals("Bar Zinc", online.optJSONObject(0).optString("name"));
	}

	@Test
	public void deletePlacesRemovesTheTickedPlacesTheirTagsAndServerCopies() {
		share(mail);
		long a = shadowOf(add("Bar Zinc", "bar", 5, 1, "Paris", 48.86, 2.35)).getResultIntent().getLongExtra("_id", 0);
		long b = shadowOf(add("Cafe Flore", "cafe", 4, 2, "Paris", 48.854, 2.332)).getResultIntent().getLongExtra("_id", 0);
		long c = shadowOf(add("Le Bistrot", "restaurant", 3, 3, "Lyon", 45.76, 4.83)).getResultIntent().getLongExtra("_id", 0);
		DeletePlaces d = Robolectric.buildActivity(DeletePlaces.class).setup().get();
		// Rows 0 and 2 are Bar Zinc and Le Bistrot (a and c), so only b stays.
		d.getListView().setItemChecked(0, true);
		d.getListView().setItemChecked(2, true);
		d.findViewById(R.id.confirm_list_Delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(0, place(a).getCount());
		assertEquals(1, place(b).getCount());
		assertEquals(0, place(c).getCount());
		assertTrue(tags(a).isEmpty() && tags(c).isEmpty());
		assertEquals(Arrays.asList("cafe"), tags(b));
		JSONArray online = serverPlaces(mail);
		assertEquals(1, online.length());
		assertEquals("Cafe Flore", online.optJSONObject(0).optString("name"));
	}

	@Test
	public void tagsOnlyAFriendHasNarrowTheListToNoPlaceOfMine() throws Exception {
		add("Cafe Flore", "cafe, terrace", 4, 2, "Paris", 48.854, 2.332);
		friendSharesChezLulu();
		share(mail);
		// With sharing on and no friend picked: my header, my place, the friends' header and a
		// message row.
		ListPlaces2 a = list("-", "Cafe Flore", "-", "-");
		allFriends(a);
		expect(a, "-", "Cafe Flore", "-", "Chez Lulu");
		// With a tag selected, the friends' section is no longer listed.
		tapTag(a, "cafe");
		expect(a, "-", "Cafe Flore");
		// a friend's tag leaves no place of mine; one more tag still lists none
		tapTag(a, "bistro");
		expect(a, "-", "-");
		tapTag(a, "jazz");
		// Taps add up in tap order.
		assertEquals(Arrays.asList("cafe", "bistro", "jazz"), Arrays.asList(a.tagsSelection));
		expect(a, "-", "-");
	}

	@Test
	public void listWithSharingAndNoNetworkShowsMyPlaces() {
		add("Cafe Flore", "cafe", 4, 2, "Paris", 48.854, 2.332);
		share(mail);
		// A null active network means no connection: the list still shows local places and toasts
		// the no-connection message.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list("-", "Cafe Flore", "-", "-");
		assertEquals(app.getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = RegionOnlyGeocoder.class)
	public void listFromAPositionWithNoCityFiltersOnItsRegion() {
		add("Cafe Flore", "cafe", 4, 2, "Paris", 48.854, 2.332);
		add("Le Bistrot", "restaurant", 3, 3, "Lyon", 45.76, 4.83);
		// opened from a position whose city the Geocoder can't name: the list filters on the region
		Intent i = new Intent(app, ListPlaces2.class).putExtra("latitude", 48.85).putExtra("longitude", 2.35);
		expect(Robolectric.buildActivity(ListPlaces2.class, i).setup().get(), "-", "Cafe Flore");
		// The toast names the region the list filters on, and Le Bistrot in Lyon is left out.
		assertEquals(app.getString(R.string.filtering_on) + "Paris", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsPlaceWithoutACityStillGetsItsRow() throws Exception {
		// No address_city in this place, and the type is capitalised.
		JSONArray places = new JSONArray("[{\"name\":\"Chez Lulu\",\"usermail\":\"lulu@test.example\",\"type\":\"Bistro\",\"quality\":4,\"price\":2}]");
		View row = new placeJSONAdapter(app, 0, places).getView(0, null, null);
		assertEquals("Chez Lulu", ((TextView) row.findViewById(R.id.toptext_friends)).getText().toString());
		// The type is shown in lower case.
		assertEquals("bistro", ((TextView) row.findViewById(R.id.bottomtext_friends)).getText().toString());
	}

	@Test
	public void friendsPlaceAddedToMineFromTheListWithNoPlaceOfMine() throws Exception {
		friendSharesChezLulu();
		share(mail);
		// No place of mine: header, "No Place Found", friends' header, message.
		ListPlaces2 list = list("-", "-", "-", "-");
		allFriends(list);
		// "Your places" with "No Place Found", then the friends' section: its first place is row 3
		expect(list, "-", "-", "-", "Chez Lulu");
		// a tap opens its details, with no result to give back: no "Show on map"
		list.getListView().performItemClick(null, 3, 3);
		OpenDescription details = Robolectric.buildActivity(OpenDescription.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Chez Lulu", ((TextView) details.findViewById(R.id.description_name)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.description_map).getVisibility());
		assertEquals("Chez Lulu", longPress(list, 3, R.string.add_place).toString());
		Intent add = shadowOf(list).getNextStartedActivity();
		// A null name saves the form as the intent filled it, so every field comes from the
		// friend's place.
		OpenStorage form = save(add, null, null, 0, 0, null);

		long id = shadowOf(form).getResultIntent().getLongExtra("_id", 0);
		Cursor c = place(id);
		assertEquals("Chez Lulu", c.getString(1));
		assertEquals(4, c.getInt(3));
		assertEquals(45.76, c.getDouble(6), 1e-9);
		// Column 9 holds the city; tags come from the type "bistro, jazz".
		assertEquals("Lyon", c.getString(9));
		assertEquals(Arrays.asList("bistro", "jazz"), tags(id));
		assertEquals("Chez Lulu", serverPlaces(mail).optJSONObject(0).optString("name"));
	}
}
