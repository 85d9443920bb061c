/*
 * Tests the friends and sharing screens under Robolectric against the server from
 * TestSupport.startServer, with a newly registered user, me, signed in before MyPlaces starts.
 * Helpers seed users, friend requests and shared places straight through the server's PHP
 * endpoints; the tests then drive the screens through menus, long presses, list clicks and dialog
 * buttons, and check both the rows shown and what the server reports. Background work is awaited
 * with TestSupport.waitFor. waitForProgress and ShadowToast.reset keep earlier dialogs and toasts
 * from satisfying a later wait.
 */
package myplaces.pack;

import static myplaces.pack.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Friends and sharing: ListFriends, SearchFriends, RecommendPlace, EditSharedTypes, SettingsFriends, tags and friends' places, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private Application app;
	private String me;
	private MyPlaces home;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// me is registered and signed in before MyPlaces is built, so home starts with an account.
		me = user("me");
		login(me);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		home = Robolectric.buildActivity(MyPlaces.class).setup().get(); // the launcher makes its tables
	}

	private void login(String mail) {
		// Only the mail and the sharing flag are stored; no name or password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserMail", mail)
				.putBoolean("Account_preference", true).commit();
	}

	/** A new registered user. */
	private static String user(String name) throws Exception {
		// The nanoTime suffix makes the mail unique, and name is the user's display name. The
		// password is never used to log in here.
		String mail = name + System.nanoTime() + "@test.example";
		server("requete.php?do=addUser", "{\"usermail\":\"" + mail + "\",\"username\":\"" + name + "\",\"password\":\"x\"}");
		return mail;
	}

	private static void request(String from, String to) throws Exception {
		// A request from one mail to another; from is also passed as the user in the query.
		server("requestfriends.php?data=true&user=" + from, "{\"friends\":[{\"friendmail\":\"" + to + "\"}]}");
	}

	private static void befriend(String a, String b) throws Exception {
		// One request each way makes a friendship; a request only one way stays pending, as with
		// carl.
		request(a, b);
		request(b, a);
	}

	private static void share(String owner, String name, String type) throws Exception {
		// One place with fixed values; type may hold several tags separated by commas.
		server("post.php?data=true", "{\"mydata\":[{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"quality\":3,\"price\":2,"
				+ "\"longitude\":2.3,\"latitude\":48.8,\"comments\":\"\",\"address\":\"\",\"address_city\":\"Paris\",\"usermail\":\"" + owner + "\"}]}");
	}

	private long addPlace(String name, String type) {
		DBAdapter db = new DBAdapter(app).open();
		// Only the phone database gets the place; nothing is sent to the server.
		long id = db.insertPlace(name, type, 3, 2, 2.3, 48.8, "", "", "Paris", 0, "", "");
		db.close();
		return id;
	}

	/** What each row shows: headers and texts, the names of places. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// A list with no adapter yet gives no rows, so waitFor keeps polling.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Friends' places are JSONObjects and show as "friend:" plus their name; own places
			// are Cursor rows and give column 1, the name; headers and other rows go through
			// String.valueOf.
			rows.add(item instanceof JSONObject ? "friend:" + ((JSONObject) item).optString("name")
					: item instanceof Cursor ? ((Cursor) item).getString(1) : String.valueOf(item));
		}
		return rows;
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private static void longPress(ListView list, int position, String entry) {
		// Measuring and laying out make the ListView create its child views; 3000 pixels leaves
		// room for every row from the top, so the child index equals the position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		// The context menu then appears as the latest AlertDialog.
		assertTrue(list.getChildAt(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Entries are matched by their shown text.
			if (menu.getListView().getAdapter().getItem(i).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	private static void clickButton(int which) {
		// Always the newest dialog, so it must be the one just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String pending(String mail) throws Exception {
		// The mail goes in the username parameter, with an empty body.
		return server("requete.php?do=listPendingFriends&username=" + mail, "");
	}

	/** Waits until every progress dialog shown so far is closed. */
	private static void waitForProgress() {
		// getShownDialogs keeps every dialog shown so far, including ones already closed, so only
		// the open ones count.
		TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/**
	 * Kept so a test can hand the list's result back to home with receiveResult.
	 */
	private Intent listIntent;

	/** ListPlaces2 opened from the launcher's menu, once it shows its rows. */
	private ListPlaces2 openList() {
		shadowOf(home).clickMenuItem(R.id.myplaces_list);
		// The list is started for a result; its intent is taken from that record.
		listIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		ListPlaces2 activity = Robolectric.buildActivity(ListPlaces2.class, listIntent).setup().get();
		// Waits until at least one row, even just a header, is shown.
		TestSupport.waitFor(() -> rows(activity.getListView()).size() > 0);
		return activity;
	}

	/** Chooses friends in the list's friends filter: all of them, or those at the given positions. */
	private static void chooseFriends(ListPlaces2 activity, String shown, int... positions) {
		activity.findViewById(R.id.friends).performClick();
		AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
		for (int p : positions) {
			// Each click toggles the friend at that position.
			friends.getListView().performItemClick(null, p, p);
		}
		// Positive with nothing ticked takes every friend; neutral applies the ticked ones.
		clickButton(positions.length == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL);
		TestSupport.waitFor(() -> rows(activity.getListView()).contains(shown));
	}

	@Test
	public void listFriendsShowsFriendsAndRequestsDeletesThemAndAddsFriends() throws Exception {
		String bob = user("bob");
		// carl is never registered, so the request to him stays pending.
		String carl = "carl" + System.nanoTime() + "@test.example";
		befriend(me, bob);
		request(me, carl);
		ShadowActivity homeShadow = shadowOf(home);
		homeShadow.clickMenuItem(R.id.myplaces_friends);
		ListFriends activity = Robolectric.buildActivity(ListFriends.class, homeShadow.getNextStartedActivity()).setup().get();
		final ListView list = activity.getListView();
		// Two headers, one friend and one pending request.
		TestSupport.waitFor(() -> rows(list).size() == 4);
		assertEquals(Arrays.asList("Friends", "Bob", "Pending requests", carl), rows(list));

		// Position 1 is the friend row under the Friends header; positive confirms the deletion.
		longPress(list, 1, "Delete link");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> rows(activity.getListView()).equals(Arrays.asList("Friends", "Pending requests", carl)));
		// The link is removed on both sides, so bob's list is empty too.
		assertEquals("[]", server("requete.php?do=listFriends&username=" + bob, ""));

		// After the deletion, the pending request sits at position 2.
		longPress(activity.getListView(), 2, "Delete request");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// With no friends and no requests left, the noFriends view is shown.
		TestSupport.waitFor(() -> activity.findViewById(R.id.noFriends).getVisibility() == View.VISIBLE);
		assertEquals("[]", pending(me));

		// clickMenuItem returns true when the screen's menu has the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.add_friend_btn));
		assertEquals(SearchFriends.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchFriendsByEmailSendsRequestsAndRefusesAnEmptyAddress() throws Exception {
		String dave = user("dave");
		String stranger = "stranger" + System.nanoTime() + "@test.example";
		SearchFriends activity = Robolectric.buildActivity(SearchFriends.class).setup().get();
		EditText email = (EditText) activity.findViewById(R.id.email);
		View add = activity.findViewById(R.id.addEmail);

		// An empty field gives a toast at once, with no request.
		add.performClick();
		assertEquals(activity.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());

		// a user: request sent, then the friends list opens
		email.setText(dave);
		add.performClick();
		// peek leaves the intent, so the next line can read it.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ListFriends.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(activity.getString(R.string.user_found_message_search), ShadowToast.getTextOfLatestToast());
		assertTrue(pending(me).contains(dave));

		// not a user: "send anyway?"
		email.setText(stranger);
		add.performClick();
		// An unknown address opens a dialog asking to send the request anyway; positive sends it.
		TestSupport.waitFor(() -> activity.getString(R.string.search_user_not_found)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		clickButton(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> activity.getString(R.string.request_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pending(me).contains(stranger));

		// offline: neither the request nor the search is told as done
		email.setText("other" + stranger);
		add.performClick();
		// The search dialog is waited for while the server is still up; only its "send anyway"
		// step runs offline.
		waitForProgress();
		TestSupport.whileServerDown(() -> {
			clickButton(AlertDialog.BUTTON_POSITIVE);
			TestSupport.waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			// The earlier toast is cleared, so the next wait needs a new error.
			ShadowToast.reset();
			email.setText(dave);
			add.performClick();
			TestSupport.waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		// the search answers, then the server goes down before the request
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		email.setText(user("eve"));
		add.performClick();
		TestSupport.whileServerDown(() -> {
			TestSupport.waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			// The found toast is never shown when the request fails.
			assertFalse(ShadowToast.showedToast(activity.getString(R.string.user_found_message_search)));
		});
	}

	/** The phone's contacts, as the contacts provider serves them to SearchFriends. */
	public static class Contacts extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; query returns this same cursor for
		 * any uri, columns or filter.
		 */
		static MatrixCursor rows;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void searchContactsAddsUsersAndInvitesTheOthersByMail() throws Exception {
		String eve = user("eve");
		String fred = "fred" + System.nanoTime() + "@test.example";
		// Columns _id, name and data; the third contact has an empty name.
		Contacts.rows = new MatrixCursor(new String[] { "_id", "name", "data" });
		Contacts.rows.addRow(new Object[] { 1, "Eve", eve });
		Contacts.rows.addRow(new Object[] { 2, "Fred", fred });
		Contacts.rows.addRow(new Object[] { 3, "", "nameless@test.example" });
		// Registered under the authority "contacts", which the search queries.
		Robolectric.setupContentProvider(Contacts.class, "contacts");
		SearchFriends activity = Robolectric.buildActivity(SearchFriends.class).setup().get();

		activity.findViewById(R.id.searchAll).performClick();
		TestSupport.waitFor(() -> activity.getString(R.string.existing_users).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// eve is the first existing user listed.
		assertEquals(eve, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
		clickButton(AlertDialog.BUTTON_POSITIVE); // add all
		TestSupport.waitFor(() -> activity.getString(R.string.users_not_found_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(pending(me).contains(eve));
		// Only fred is listed as not found; the contact with an empty name isn't listed.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

		// Invite all opens a mail chooser addressed to fred alone, and no friend request is sent
		// to him.
		clickButton(AlertDialog.BUTTON_POSITIVE); // invite all
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList(fred), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertFalse(pending(me).contains(fred));

		TestSupport.whileServerDown(() -> {
			activity.findViewById(R.id.searchAll).performClick(); // offline: the failure shows
			TestSupport.waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	@Test
	public void recommendPlaceSendsToChosenFriendsAndTypedAddresses() throws Exception {
		String bob = user("bob");
		befriend(me, bob);
		addPlace("Chez Paul", "restaurant");
		// Position 1 is the place under the "Your places" header.
		longPress(openList().getListView(), 1, "Recommend");
		RecommendPlace activity = Robolectric.buildActivity(RecommendPlace.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = activity.getListView();
		// One header and the friend bob.
		TestSupport.waitFor(() -> rows(list).equals(Arrays.asList("Friends", "bob")));

		// Done with no friend picked only toasts.
		activity.findViewById(R.id.BT_done_reco).performClick();
		assertEquals(activity.getString(R.string.no_friend_selected), ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 1, 1);
		((EditText) activity.findViewById(R.id.ET_recommend_emails)).setText("Ann@test.example, joe@test.example;");
		activity.findViewById(R.id.BT_done_reco).performClick();
		// Positive confirms sending.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// The ticked friend comes first, then the typed addresses in their order.
		assertEquals(Arrays.asList(bob, "ann@test.example", "joe@test.example"), Arrays.asList(activity.emails));
		TestSupport.waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.reco_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedTypesSendTheirPlacesAndUnsharedOnesAreDeletedOnline() throws Exception {
		addPlace("Bar A", "bar");
		addPlace("Cafe B", "cafe");
		DBAdapter db = new DBAdapter(app).open();
		// bar starts shared, both on the phone and on the server.
		db.addSetting("type", "bar", true);
		db.close();
		share(me, "Bar A", "bar");

		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		// Idling lets the preference list fill its rows before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			// Rows are compared by identity to find the Sharing_List preference's position.
			if (prefs.getAdapter().getItem(i) == settings.findPreference("Sharing_List")) {
				prefs.performItemClick(null, i, i);
			}
		}
		EditSharedTypes activity = Robolectric.buildActivity(EditSharedTypes.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = activity.getListView();
		// The types come from the phone's places; bar is ticked because it is shared.
		assertEquals(Arrays.asList("bar", "cafe"), rows(list));
		assertTrue(list.isItemChecked(0));
		// Both rows toggle: bar becomes unshared and cafe shared.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		activity.findViewById(R.id.OkUpdateTypes).performClick();
		TestSupport.waitFor(activity::isFinishing);

		// Unsharing bar deletes its place online; sharing cafe uploads it.
		String online = server("requete.php?do=getUserPlaces", "{\"usermail\":\"" + me + "\"}");
		assertTrue(online.contains("Cafe B"));
		assertFalse(online.contains("Bar A"));
		db.open();
		assertTrue(db.testSharedType("cafe"));
		assertFalse(db.testSharedType("bar"));
		db.close();

		// Built without an intent; bar, unshared now, is position 0, so clicking it shares it
		// again.
		EditSharedTypes offline = Robolectric.buildActivity(EditSharedTypes.class).setup().get();
		offline.getListView().performItemClick(null, 0, 0); // bar shared again, offline: the failure shows
		TestSupport.whileServerDown(() -> {
			offline.findViewById(R.id.OkUpdateTypes).performClick();
			TestSupport.waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			// On failure the screen stays open.
			assertFalse(offline.isFinishing());
		});
	}

	@Test
	public void settingsFriendsDeletesTickedFriendsSharesTypesAndDeletesTheAccountOnlyOnline() throws Exception {
		String bob = user("bob");
		String carl = user("carl");
		befriend(me, bob);
		befriend(me, carl);
		addPlace("Bar A", "bar");
		addPlace("Cafe B", "cafe");
		DBAdapter db = new DBAdapter(app).open();
		db.addSetting("type", "bar", true);
		db.close();
		share(me, "Bar A", "bar");
		SettingsFriends activity = Robolectric.buildActivity(SettingsFriends.class).setup().get(); // as Android starts it
		ListView menu = activity.getListView();

		// Position 1 of the settings menu opens the friend list to delete from.
		menu.performItemClick(null, 1, 1); // Delete Friends: bob ticked then unticked, carl ticked
		TestSupport.waitFor(() -> "Delete Friends".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ListView friends = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Two clicks on bob tick and untick him; carl is at position 1.
		friends.performItemClick(null, 0, 0);
		friends.performItemClick(null, 0, 0);
		friends.performItemClick(null, 1, 1);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// The second positive confirms the deletion.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitForProgress();
		// Only the ticked friend is gone.
		String left = server("requete.php?do=listFriends&username=" + me, "");
		assertTrue(left.contains(bob));
		assertFalse(left.contains(carl));

		menu.performItemClick(null, 2, 2); // Shared types: bar unshared and cafe shared at once
		shadowOf(Looper.getMainLooper()).idle();
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// bar at 0 is unticked and cafe at 1 ticked in one pass.
		types.performItemClick(null, 0, 0);
		types.performItemClick(null, 1, 1);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitForProgress();
		String online = server("requete.php?do=getUserPlaces", "{\"usermail\":\"" + me + "\"}");
		assertTrue(online.contains("Cafe B"));
		assertFalse(online.contains("Bar A"));

		// Position 4 asks to delete the account; offline, the first confirmation fails.
		menu.performItemClick(null, 4, 4); // Delete your account, offline: nothing is deleted
		TestSupport.whileServerDown(() -> {
			clickButton(AlertDialog.BUTTON_POSITIVE);
			TestSupport.waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(activity.isFinishing());
			// The local sharing settings survive the failed deletion.
			assertTrue(db.open().testSharedType("cafe"));
			db.close();
		});
		menu.performItemClick(null, 4, 4);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(activity::isFinishing);
		// On success the activity toasts and sets RESULT_OK for its caller.
		assertEquals("All your data has been deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void typesBecomeTagsAndPrivateTagsHidePlacesFromFriends() throws Exception {
		String fay = user("fay");
		befriend(me, fay);
		addPlace("Bar A", "Bar");
		// A type with a comma gives the place two tags.
		addPlace("Cafe B", "Cafe, Terrace");
		share(me, "Bar A", "Bar");
		share(me, "Cafe B", "Cafe, Terrace");

		// The next activity this new MyPlaces starts is createTagsActivity.
		ShadowActivity start = shadowOf(Robolectric.buildActivity(MyPlaces.class).setup().get());
		createTagsActivity tags = Robolectric.buildActivity(createTagsActivity.class, start.getNextStartedActivity()).setup().get();
		// View id 1 proposes the tags lower-cased: "Cafe, Terrace" becomes "cafe, terrace".
		assertEquals("cafe, terrace", ((EditText) tags.findViewById(1)).getText().toString());
		ViewGroup form = (ViewGroup) tags.findViewById(1).getParent();
		// The last child of the form is clicked to move on to the privacy step.
		form.getChildAt(form.getChildCount() - 1).performClick();
		TestSupport.waitFor(() -> shadowOf(tags).peekNextStartedActivity() != null);

		EditListTags privacy = Robolectric.buildActivity(EditListTags.class, shadowOf(tags).getNextStartedActivity()).setup().get();
		ListView list = privacy.getListView();
		// The tags are listed lower-case and in order.
		assertEquals(Arrays.asList("bar", "cafe", "terrace"), rows(list));
		list.performItemClick(null, 0, 0); // bar is private
		privacy.findViewById(R.id.OkPrivacyTags).performClick();
		TestSupport.waitFor(privacy::isFinishing);
		// Tags_stage is 2 once the privacy step is saved.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("Tags_stage", 0));

		// Signing in as fay shows me's places as a friend's.
		login(fay);
		ListPlaces2 friendView = openList();
		// With no positions, every friend is chosen.
		chooseFriends(friendView, "friend:Cafe B");
		assertFalse(rows(friendView.getListView()).contains("friend:Bar A"));
	}

	@Test
	public void friendsPlacesAreFilteredShownOnTheMapAndAddedToMine() throws Exception {
		String ann = user("ann");
		String ben = user("ben");
		befriend(me, ann);
		befriend(me, ben);
		share(ann, "Ann Cafe", "cafe");
		share(ben, "Ben Bar", "bar");
		ListPlaces2 activity = openList();
		// Until a friend is chosen, the friends section shows its placeholder row.
		assertTrue(rows(activity.getListView()).contains("No Friend Selected"));

		// Position 0 picks ann alone, so ben's place is not shown.
		chooseFriends(activity, "friend:Ann Cafe", 0);
		assertFalse(rows(activity.getListView()).contains("friend:Ben Bar"));
		chooseFriends(activity, "friend:Ben Bar");
		// Own places come first with their empty placeholder, then friends' places under their
		// header.
		assertEquals(Arrays.asList("Your places", "No Place Found", "Friends' places", "friend:Ann Cafe", "friend:Ben Bar"),
				rows(activity.getListView()));

		// Position 3 is Ann Cafe; OpenStorage saves it among my places.
		longPress(activity.getListView(), 3, "Add to my places");
		OpenStorage storage = Robolectric.buildActivity(OpenStorage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		storage.findViewById(R.id.storage_save).performClick();
		TestSupport.waitFor(storage::isFinishing);
		DBAdapter db = new DBAdapter(app).open();
		Cursor mine = db.getPlaces();
		assertTrue(mine.moveToFirst());
		assertEquals("Ann Cafe", mine.getString(1));
		db.close();

		// View on map closes the list with a result; handing it to home adds a marker, and the
		// last marker is Ben Bar's.
		longPress(activity.getListView(), 4, "View on map");
		assertTrue(activity.isFinishing());
		shadowOf(home).receiveResult(listIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals("Ben Bar", home.map.getMarkers().get(home.map.getMarkers().size() - 1).getTitle());
	}
}
