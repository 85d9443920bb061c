/*
 * Tests map listing and map creation against the server through TestSupport.server, which takes a
 * path and a request body and returns the reply text. openMapOn drives the place search until the
 * map has moved to the first prediction. addLocalPlace then stores places in the local database,
 * and fillAndAccept fills in the form and presses accept. The tests check the tag dialog, the
 * share-mail chooser and what getMaps.php returns afterwards. The cases cover the server being
 * down, no place picked yet, and no local place inside the shown area.
 */
package myplaces.pack;

import static myplaces.pack.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shared maps: ListMaps and CreateMap against the server stand-in and its Places service. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * Set fresh before each test, so maps and friends stored on the server under earlier users are
	 * not counted.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// nanoTime makes each user unique. The assertions rely on this, for example the map count
		// of 1 and the "[]" result.
		user = "maps" + System.nanoTime() + "@test.example";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("UserMail", user).commit();
	}

	/** A local place, stored as the app stores one (place row, then its tags). */
	private void addLocalPlace(CreateMap activity, String name, String type, double lat, double lng) {
		DBAdapter db = new DBAdapter(activity).open();
		// insertPlace takes longitude before latitude, the reverse of this helper's own
		// parameters.
		long id = db.insertPlace(name, type, 4, 2, lng, lat, "", "", "Paris", 0, "", "");
		// Tags are built from the type text by cleanTags, so the tag dialog offers them.
		db.updateTags((int) id, db.cleanTags(type));
		db.close();
	}

	/** Types a place name, picks the first prediction and waits for the map to move to it. */
	private CreateMap openMapOn(String typed) {
		// Window focus is given so the search field can take focus and show its suggestions.
		ActivityController<CreateMap> controller = Robolectric.buildActivity(CreateMap.class).setup().windowFocusChanged(true);
		final CreateMap activity = controller.get();
		final AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.add_map_search_autocomplete);
		search.requestFocus();
		search.setText(typed);
		// Predictions arrive asynchronously, so the test waits until the adapter has at least one
		// before opening the list.
		TestSupport.waitFor(() -> search.getAdapter().getCount() > 0);
		search.showDropDown(); // the widget only opens it itself in a visible window
		// The popup list is read from the widget's private mPopup field, and its first row is
		// clicked the way a user would pick it.
		ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
		drop.performItemClick(drop.getAdapter().getView(0, null, drop), 0, 0);
		// mapViewDescription becomes non-null once the activity has moved the map to the picked
		// place; later bounds checks depend on this.
		TestSupport.waitFor(() -> activity.mapViewDescription != null);
		return activity;
	}

	private void fillAndAccept(CreateMap activity, String name, boolean friends) {
		((EditText) activity.findViewById(R.id.map_name_creation)).setText(name);
		((EditText) activity.findViewById(R.id.add_map_description_et)).setText("Good spots");
		// Clicking the checkable view toggles it, so this is called only to switch mailing to
		// friends on.
		if (friends)
			activity.findViewById(R.id.checked_TV_map_create).performClick();
		shadowOf(activity).clickMenuItem(R.id.accept_map_creation);
	}

	@Test
	public void listMapsShowsTheMapsMadeOnTheServer() throws Exception {
		// A map is created directly on the server, so the list has exactly one entry to show.
		server("v5_3/create_map.php", "{\"usermail\":\"" + user + "\",\"nelat\":48.9,\"nelng\":2.47,\"swlat\":48.81,"
				+ "\"swlng\":2.22,\"name\":\"Paris cafés\",\"description\":\"Terraces\",\"friends\":false,\"tags\":[]}");

		final ListMaps activity = Robolectric.setupActivity(ListMaps.class);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// ListMaps loads asynchronously; the wait ends only when the adapter holds exactly one
		// map.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Paris cafés", ((TextView) row.findViewById(R.id.list_complex_map_title)).getText().toString());
		assertEquals("Terraces", ((TextView) row.findViewById(R.id.list_complex_comments)).getText().toString());

		// a map without a description still gives its row, with no text left from the row it reuses
		JSONArray older = new JSONArray("[{\"map\":{\"name\":\"Old\",\"places_number\":\"2\",\"contributors\":\"1\"}}]");
		// The earlier row is passed in for reuse. The adapter must clear its comments text when a
		// map has no description, or "Terraces" would remain.
		row = new mapsJSONAdapter(activity, older).getView(0, row, list);
		assertEquals("Old", ((TextView) row.findViewById(R.id.list_complex_map_title)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.list_complex_comments)).getText().toString());
	}

	@Test
	public void createMapMakesTheMapAndMailsItToTheFriends() throws Exception {
		String friend = "friend" + System.nanoTime() + "@test.example";
		// Friendship is registered in both directions; the mail later lists only the other user,
		// not this user.
		server("v5_0_4/requestfriends.php?data=true&user=" + user, "{\"friends\":[{\"friendmail\":\"" + friend + "\"}]}");
		server("v5_0_4/requestfriends.php?data=true&user=" + friend, "{\"friends\":[{\"friendmail\":\"" + user + "\"}]}");

		final CreateMap activity = openMapOn("Par");
		// With the first prediction for "Par" picked, the visible region must have these corners.
		// Places outside it are not put on the map.
		LatLngBounds shown = activity.mapViewDescription.getProjection().getVisibleRegion().latLngBounds;
		assertEquals(48.9021, shown.northeast.latitude, 1e-9);
		assertEquals(2.2241, shown.southwest.longitude, 1e-9);

		// At 48.854, 2.333 the place lies inside the bounds checked above, so the map has one
		// place to include.
		addLocalPlace(activity, "Café de Flore", "café, terrace", 48.854, 2.333);
		fillAndAccept(activity, "Saint-Germain", true);
		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is pressed with nothing checked in the tag dialog, and the map is
		// then sent and shared.
		tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// The started activity is a chooser; the actual ACTION_SEND mail travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList(friend), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(0, activity.createArray(new JSONArray()).length); // a server's empty friends list: no recipients
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		String start = activity.getString(R.string.share_map_text1) + "Saint-Germain" + activity.getString(R.string.share_map_text2);
		// The text begins with the two share strings around the map name, and the next character
		// must be a digit.
		assertTrue(text, text.startsWith(start) && Character.isDigit(text.charAt(start.length())));

		// getMaps.php returns the user's maps as a JSON array, each entry wrapping its fields
		// under "map".
		JSONArray maps = new JSONArray(server("v5_3/getMaps.php", "{\"usermail\":\"" + user + "\"}"));
		assertEquals(1, maps.length());
		assertEquals("Saint-Germain", maps.getJSONObject(0).getJSONObject("map").getString("name"));
	}

	@Test
	public void selectedTagsOnlyAndNoFriendsGiveAMailWithoutRecipients() throws Exception {
		// The user's two places are also posted to the server before the map is made.
		server("v5_0_2/post.php?data=true", "{\"mydata\":["
				+ "{\"name\":\"Flore\",\"type\":\"café\",\"quality\":4,\"price\":2,\"longitude\":2.333,\"latitude\":48.854,"
				+ "\"comments\":\"\",\"address\":\"\",\"address_city\":\"Paris\",\"usermail\":\"" + user + "\"},"
				+ "{\"name\":\"Louvre\",\"type\":\"museum\",\"quality\":5,\"price\":3,\"longitude\":2.337,\"latitude\":48.861,"
				+ "\"comments\":\"\",\"address\":\"\",\"address_city\":\"Paris\",\"usermail\":\"" + user + "\"}]}");
		final CreateMap activity = openMapOn("Paris");
		addLocalPlace(activity, "Flore", "café", 48.854, 2.333);
		addLocalPlace(activity, "Louvre", "museum", 48.861, 2.337);
		fillAndAccept(activity, "Museums", false);

		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = tags.getListView();
		// The order of the dialog's tag list is not assumed: whichever position holds "museum" is
		// checked.
		int museum = choices.getAdapter().getItem(0).equals("museum") ? 0 : 1;
		choices.setItemChecked(museum, true);
		// The neutral button is pressed after checking one tag. The server must then count one
		// place, only the Louvre.
		tags.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// With friends left off, the mail carries no EXTRA_EMAIL at all, rather than an empty
		// array.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		JSONArray maps = new JSONArray(server("v5_3/getMaps.php", "{\"usermail\":\"" + user + "\"}"));
		// places_number comes back from the server as a string, hence "1" and not 1.
		assertEquals("1", maps.getJSONObject(0).getJSONObject("map").getString("places_number"));
	}

	@Test
	public void createBeforeAPlaceIsPickedAsksForOne() throws Exception {
		CreateMap activity = Robolectric.setupActivity(CreateMap.class);
		// No place has been searched for, so accept only shows the toast asking for a place.
		shadowOf(activity).clickMenuItem(R.id.accept_map_creation);
		assertEquals(activity.getString(R.string.label_search_place), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDownGivesAConnectionError() throws Exception {
		CreateMap activity = openMapOn("Par");
		addLocalPlace(activity, "Flore", "café", 48.854, 2.333);
		// The dialog press and the wait both run inside whileServerDown, so the request fails and
		// the connection-error toast must appear.
		TestSupport.whileServerDown(() -> {
			fillAndAccept(activity, "Cafés", false);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			String error = activity.getString(R.string.connection_error);
			TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	@Test
	public void noLocalPlaceInTheAreaSendsNoMap() throws Exception {
		// The first prediction for "Tok" moves the map away from Paris, so the Paris place is
		// outside the shown area.
		CreateMap activity = openMapOn("Tok");
		addLocalPlace(activity, "Flore", "café", 48.854, 2.333);
		fillAndAccept(activity, "Empty", true);

		// Because no place is in the area, no tag dialog opens and nothing reaches the server.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[]", server("v5_3/getMaps.php", "{\"usermail\":\"" + user + "\"}"));
	}
}
