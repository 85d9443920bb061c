/*
 * Runs the account screens end to end under Robolectric against the server started by
 * TestSupport.startServer. Each test seeds its own user, with a unique mail, through the server's
 * PHP endpoints, then types into fields, clicks buttons and dialog buttons, and checks the default
 * preferences, the DBAdapter database and the server's own answers. Background requests are
 * awaited with TestSupport.waitFor, which polls a condition. setUp must build MyPlaces once before
 * any DBAdapter use, and tearDown clears the Google account a test may set.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs against the server stand-in: login, download, sign-up, forgot password, Google, profile, sign out, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The counter and System.nanoTime together make every mail unique, both within a run and
	 * between runs, so accounts never collide on the server.
	 */
	private static int count;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// Granted before MyPlaces is built, so the app runs as if the user had allowed location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// first start of the app: makes the tables the database helper does not
		Robolectric.buildActivity(MyPlaces.class).setup();
		// Tests read and write the same default preferences the app uses.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// The Google account is static, so it is cleared after each test to keep later
		// LoginActivity starts from signing in with it.
		PlusClient.setTestAccount(null, null, null);
	}

	private static String mail() {
		// The result has the form account3.<nanoTime>@test.example.
		return "account" + (++count) + "." + System.nanoTime() + "@test.example";
	}

	private static void newUser(String mail, String password, String... placeTypes) throws Exception {
		// The password is sent as its md5 hash, the same form the app stores and sends.
		server("requete.php?do=addUser", new JSONObject().put("usermail", mail).put("username", "Ann")
				.put("password", LoginActivity.md5(password)).toString());
		JSONArray places = new JSONArray();
		// Each entry of placeTypes becomes one place named "Place i". For example, ("Bar, Cafe",
		// "Restaurant") gives two places, the first typed with two comma-separated tags, and
		// longitudes 2.3 and 3.3.
		for (int i = 0; i < placeTypes.length; i++) {
			places.put(new JSONObject().put("name", "Place " + i).put("type", placeTypes[i]).put("quality", 3).put("price", 2)
					.put("longitude", 2.3 + i).put("latitude", 48.8).put("comments", "").put("address", "").put("address_city", "Paris")
					.put("usermail", mail));
		}
		server("post.php?data=true", new JSONObject().put("mydata", places).toString());
	}

	/** True when the server accepts this mail and password. */
	private static boolean known(String mail, String password) throws Exception {
		// testUser answers the text "null" when the mail and hash don't match a user.
		return !server("requete.php?do=testUser", new JSONObject().put("usermail", mail)
				.put("password", LoginActivity.md5(password)).toString()).equals("null");
	}

	private void signedIn(String mail, String password) {
		// Leaves the preferences a finished login leaves, so the next LoginActivity opens as the
		// profile screen and the account items are enabled.
		prefs.edit().putString("UserMail", mail).putString("UserName", "Ann").putString("UserPassword", LoginActivity.md5(password))
				.putBoolean("Account_preference", true).commit();
	}

	private static void type(Object where, int id, String text) {
		// Works on an activity or an AlertDialog; any other object makes the cast fail.
		EditText edit = (EditText) (where instanceof Activity ? ((Activity) where).findViewById(id) : ((AlertDialog) where).findViewById(id));
		edit.setText(text);
	}

	private static void ok(AlertDialog dialog) {
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as the next dialog or a
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertWentHome(Activity activity) {
		// getNextStartedActivity removes the intent it returns, and it is null when nothing was
		// started, which makes this check throw.
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPlaces.class.getName(), home.getComponent().getClassName());
		// The flag is tested by bit, because other flags may be set as well.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	private static List<String> column(Cursor c, int index) {
		List<String> out = new ArrayList<String>();
		// Moves the given cursor and leaves it after the last row; an empty cursor gives an empty
		// list.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			out.add(c.getString(index));
		}
		return out;
	}

	@Test
	public void loginOffersDownloadAndSavesPlacesAndTypes() throws Exception {
		String mail = mail();
		// Two online places carrying three tags in all.
		newUser(mail, "secret", "Bar, Cafe", "Restaurant");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		type(login, R.id.user_email, mail);
		type(login, R.id.user_password, "secret");
		login.findViewById(R.id.sign_button).performClick();
		// The login request runs in the background, so the download offer is polled for.
		TestSupport.waitFor(() -> login.dialogGetPlaces.isShowing());
		// The offer's message includes the number of online places, 2 here.
		assertTrue(message(login.dialogGetPlaces).contains("2"));
		controller.pause().resume(); // signed in now, but the login screen has no profile to update
		ok(login.dialogGetPlaces);
		// Accepting downloads the places and then closes the screen.
		TestSupport.waitFor(login::isFinishing);

		assertEquals(mail, prefs.getString("UserMail", ""));
		assertEquals("Ann", prefs.getString("UserName", ""));
		assertEquals(LoginActivity.md5("secret"), prefs.getString("UserPassword", "")); // the hash, not the typed password
		assertTrue(prefs.getBoolean("Account_preference", false)); // logging in turns sharing on
		DBAdapter db = new DBAdapter(login).open();
		assertEquals(2, db.getAllPlaces().getCount());
		// "Bar, Cafe" is split at the comma into two tags, which gives Bar, Cafe and Restaurant in
		// column 0.
		assertEquals(List.of("Bar", "Cafe", "Restaurant"), column(db.getTags(), 0));
		// Downloaded types are marked as shared.
		assertTrue(db.testSharedType("Bar, Cafe") && db.testSharedType("Restaurant"));
		db.close();
	}

	@Test
	public void loginRefusesWrongPasswordAndEmptyField() throws Exception {
		String mail = mail();
		newUser(mail, "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.user_email, mail);
		type(login, R.id.user_password, "wrong");
		login.findViewById(R.id.sign_button).performClick();
		// A wrong password only shows the error toast; nothing is saved.
		TestSupport.waitFor(() -> string(R.string.error_info_user).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs.getString("UserMail", ""));

		// An empty password is caught before any request, so the info dialog is already showing
		// without a wait.
		type(login, R.id.user_password, "");
		login.findViewById(R.id.sign_button).performClick();
		assertTrue(login.alertDialog_info.isShowing());
		assertTrue(message(login.alertDialog_info).contains(string(R.string.no_password_entered)));
		assertFalse(login.isFinishing());
	}

	@Test
	public void signupUploadsPhonePlacesWithPrivateTagsAndGoesHome() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Two phone places, each tagged in lower case; insertPlace returns a long id, and
		// updateTags takes an int.
		db.updateTags((int) db.insertPlace("Chez Paul", "Bar", 4, 2, 2.35, 48.85, "", "", "Paris", 0, "", ""), new String[] { "bar" });
		db.updateTags((int) db.insertPlace("Le Train", "Museum", 3, 1, 2.36, 48.86, "", "", "Paris", 0, "", ""), new String[] { "museum" });
		db.close();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.signup_button).performClick();
		// The same sign-up intent is used twice: once to cancel, once to sign up.
		Intent intent = shadowOf(login).getNextStartedActivity();
		Signup cancelled = Robolectric.buildActivity(Signup.class, intent).setup().get();
		// The negative button cancels, which leaves UserMail empty, so finish starts nothing.
		click(cancelled.dialogNew, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
		assertEquals(null, shadowOf(cancelled).getNextStartedActivity()); // back to the login screen
		Signup signup = Robolectric.buildActivity(Signup.class, intent).setup().get();

		String mail = mail();
		type(signup.dialogNew, R.id.username_edit, "Bob");
		type(signup.dialogNew, R.id.email_edit, mail);
		type(signup.dialogNew, R.id.password1_edit, "pass1");
		// Passwords that differ show an info dialog; after it is closed, dialogNew is still open
		// for a second try.
		type(signup.dialogNew, R.id.password2_edit, "other");
		ok(signup.dialogNew);
		assertTrue(message(signup.alertDialog_info).contains(string(R.string.different_passwords)));
		ok(signup.alertDialog_info);
		assertTrue(signup.dialogNew.isShowing());
		type(signup.dialogNew, R.id.password2_edit, "pass1");
		ok(signup.dialogNew);

		// After sign-up, the newest dialog lists the phone's tags for choosing the private ones;
		// "bar" is first.
		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = tags.getListView();
		assertEquals("bar", list.getItemAtPosition(0));
		shadowOf(list).performItemClick(0); // bar is private
		ok(tags);
		TestSupport.waitFor(signup::isFinishing);
		assertWentHome(signup);

		assertEquals(mail, prefs.getString("UserMail", ""));
		assertEquals(LoginActivity.md5("pass1"), prefs.getString("UserPassword", ""));
		// The account is made online in the background, so the server is polled until it accepts
		// the new password.
		TestSupport.waitFor(() -> {
			try {
				return known(mail, "pass1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Both phone places are counted online.
		assertEquals("2", server("requete.php?do=numberPlaces", new JSONObject().put("usermail", mail).toString()));
		db.open();
		Cursor settings = db.getTagsSettings();
		// The settings rows come as bar then museum; column 1 holds 1 for the ticked private tag
		// and 0 for the other.
		assertEquals(List.of("bar", "museum"), column(settings, 0));
		settings.moveToFirst();
		assertEquals(1, settings.getInt(1));
		settings.moveToNext();
		assertEquals(0, settings.getInt(1));
		db.close();
	}

	@Test
	public void forgotPasswordMailsKnownAddressesOnly() throws Exception {
		String mail = mail();
		newUser(mail, "secret");
		ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		// An empty field gives a toast at once, with no request.
		forgot.findViewById(R.id.forgot_send).performClick();
		assertEquals(string(R.string.no_email_entered), ShadowToast.getTextOfLatestToast());

		// The prefix makes an address the server doesn't know.
		type(forgot, R.id.forgot_email, "nobody." + mail);
		forgot.findViewById(R.id.forgot_send).performClick();
		TestSupport.waitFor(() -> string(R.string.forgot_password_unknown).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.forgot_email, mail);
		forgot.findViewById(R.id.forgot_send).performClick();
		TestSupport.waitFor(forgot::isFinishing);
		assertEquals(string(R.string.forgot_password_sent), ShadowToast.getTextOfLatestToast());
		// The old password no longer works.
		assertFalse(known(mail, "secret")); // a new password was set
	}

	@Test
	public void googleSignInFindsAccountOrOffersSignup() throws Exception {
		String mail = mail();
		newUser(mail, "secret");
		// This Google account's mail already belongs to a user on the server.
		PlusClient.setTestAccount("g1", "Ann G", mail);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// LoginActivity signs in with the Google account on start; the user has no online places,
		// so it toasts no_places and closes.
		TestSupport.waitFor(login::isFinishing); // found, no places online
		assertEquals(mail, prefs.getString("UserMail", ""));
		assertEquals("g1", prefs.getString("Google_code", ""));
		assertEquals(string(R.string.no_places), ShadowToast.getTextOfLatestToast());

		// Clearing preferences lets the second start begin signed out.
		prefs.edit().clear().commit();
		String other = mail();
		PlusClient.setTestAccount("g2", "Bob G", other);
		LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An unknown Google mail offers to sign up.
		TestSupport.waitFor(() -> second.signupChoice.isShowing());
		assertEquals(string(R.string.user_not_found_message), message(second.signupChoice));
		ok(second.signupChoice);
		TestSupport.waitFor(second::isFinishing);
		assertEquals(other, prefs.getString("UserMail", ""));
		assertEquals("Bob G", prefs.getString("UserName", ""));
		// After sign-up, googlelogin.php knows the new mail.
		assertTrue(server("googlelogin.php", new JSONObject().put("usermail", other).toString()).contains("user found"));
	}

	@Test
	public void profileChangesDisplayNameAndPassword() throws Exception {
		String mail = mail();
		newUser(mail, "secret");
		signedIn(mail, "secret");
		LoginActivity profile = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// The name is saved only after the server answers, so the preference is polled; the
		// profile's name view is updated too.
		profile.findViewById(R.id.button_change_name).performClick();
		type(profile.dialogDisplay, R.id.new_display, "Annie");
		ok(profile.dialogDisplay);
		TestSupport.waitFor(() -> "Annie".equals(prefs.getString("UserName", "")));
		assertEquals("Annie", ((TextView) profile.findViewById(R.id.user_display_name)).getText().toString());

		profile.findViewById(R.id.buttonChangePassword).performClick();
		// A wrong old password shows WrongPassword; the change dialog keeps its new passwords, so
		// only the old one is retyped.
		type(profile.alertDialogChangePassword, R.id.old_password, "bad");
		type(profile.alertDialogChangePassword, R.id.new_password1, "newpass");
		type(profile.alertDialogChangePassword, R.id.new_password2, "newpass");
		ok(profile.alertDialogChangePassword);
		assertTrue(message(profile.alertDialog_info).contains(string(R.string.WrongPassword)));
		ok(profile.alertDialog_info);
		type(profile.alertDialogChangePassword, R.id.old_password, "secret");
		ok(profile.alertDialogChangePassword);
		// UserPassword is only replaced by the new hash once the change succeeds.
		TestSupport.waitFor(() -> LoginActivity.md5("newpass").equals(prefs.getString("UserPassword", "")));
		assertTrue(known(mail, "newpass"));
	}

	@Test
	public void changeAccountToNewUserReplacesTheOldOne() throws Exception {
		String old = mail(), mail = mail();
		newUser(old, "secret");
		signedIn(old, "secret");
		LoginActivity profile = Robolectric.buildActivity(LoginActivity.class).setup().get();
		profile.findViewById(R.id.ChangeAccount).performClick();
		// In dialogChoice, positive means a new user; dialogDeleteAccount then confirms the old
		// account's removal.
		ok(profile.dialogChoice); // new user
		ok(profile.dialogDeleteAccount);
		type(profile.dialogNew, R.id.username_edit, "Carl");
		type(profile.dialogNew, R.id.email_edit, mail);
		type(profile.dialogNew, R.id.password1_edit, "pw");
		type(profile.dialogNew, R.id.password2_edit, "pw");
		ok(profile.dialogNew);
		// With no places on the phone, nothing is uploaded, so the screen closes at once.
		assertTrue(profile.isFinishing()); // no places on the phone
		assertEquals(mail, prefs.getString("UserMail", ""));
		TestSupport.waitFor(() -> {
			try {
				// Polls until the new account exists and the old one is gone from the server.
				return known(mail, "pw") && !known(old, "secret");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void changeAccountToExistingUserLogsIn() throws Exception {
		String old = mail(), mail = mail();
		newUser(old, "secret");
		newUser(mail, "theirs", "Bar");
		signedIn(old, "secret");
		LoginActivity profile = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// a wrong password first, then a second try in the same dialog
		for (String password : new String[] { "wrong", "theirs" }) {
			profile.findViewById(R.id.ChangeAccount).performClick();
			// In dialogChoice, negative means an existing user.
			click(profile.dialogChoice, AlertDialog.BUTTON_NEGATIVE); // existing user
			ok(profile.dialogDeleteAccount);
			assertTrue(profile.dialogExisting.isShowing());
			type(profile.dialogExisting, R.id.email_existing, mail);
			type(profile.dialogExisting, R.id.password_existing, password);
			ok(profile.dialogExisting);
			if (password.equals("wrong")) {
				// A wrong password shows the error toast, and the loop opens the dialogs again for
				// the next try.
				TestSupport.waitFor(() -> string(R.string.error_info_user).equals(ShadowToast.getTextOfLatestToast()));
			}
		}
		// The new account has one online place, so a download is offered; negative declines it.
		TestSupport.waitFor(() -> profile.dialogGetPlaces.isShowing());
		click(profile.dialogGetPlaces, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(profile.isFinishing());
		assertEquals(mail, prefs.getString("UserMail", ""));
		assertEquals(LoginActivity.md5("theirs"), prefs.getString("UserPassword", ""));
		// Switching to an existing account also deletes the old one online.
		assertFalse(known(old, "secret"));
	}

	@Test
	public void signoutAndDeleteAccountClearTheAccountAndGoHome() throws Exception {
		String mail = mail();
		newUser(mail, "secret");
		signedIn(mail, "secret");
		Signout signout = Robolectric.buildActivity(Signout.class).setup().get();
		// Signing out clears the account locally and turns sharing off, but keeps the account on
		// the server.
		ok(signout.signoutDialog);
		assertWentHome(signout);
		assertEquals("", prefs.getString("UserMail", ""));
		assertFalse(prefs.getBoolean("Account_preference", true));
		assertTrue(known(mail, "secret"));

		signedIn(mail, "secret");
		DeleteAccount delete = Robolectric.buildActivity(DeleteAccount.class).setup().get();
		ok(delete.deleteAccountDialog);
		// Deletion waits for the server, so the home intent is polled for; peek leaves it for
		// assertWentHome.
		TestSupport.waitFor(() -> shadowOf(delete).peekNextStartedActivity() != null);
		assertWentHome(delete);
		assertEquals("", prefs.getString("UserMail", ""));
		assertFalse(known(mail, "secret"));
	}

	@Test
	public void backupScreenLogsInThenChangesPassword() throws Exception {
		String mail = mail();
		newUser(mail, "secret", "Bar");
		ActivityController<LoginActivityBackup> controller = Robolectric.buildActivity(LoginActivityBackup.class).setup();
		// With no one signed in, LoginActivityBackup opens a choice dialog on start; negative
		// means an existing user.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // existing user
		AlertDialog existing = ShadowAlertDialog.getLatestAlertDialog();
		type(existing, R.id.email_existing, mail);
		type(existing, R.id.password_existing, "secret");
		ok(existing);
		// String.valueOf turns the CharSequence title into text, and a null title into "null", so
		// equals can compare it.
		TestSupport.waitFor(() -> string(R.string.download_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		controller.pause().resume(); // signed in now, but this screen has no profile to update
		// Negative declines the download; the account is still saved.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // no download

		// A new instance, started while signed in, shows the profile buttons.
		LoginActivityBackup profile = Robolectric.buildActivity(LoginActivityBackup.class).setup().get();
		profile.findViewById(R.id.buttonChangePassword).performClick();
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		type(change, R.id.old_password, "secret");
		type(change, R.id.new_password1, "newpass");
		type(change, R.id.new_password2, "newpass");
		ok(change);
		TestSupport.waitFor(() -> string(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(known(mail, "newpass"));
	}

	@Test
	public void failedAnswersShowAConnectionError() throws Exception {
		String mail = mail();
		newUser(mail, "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// urlRequest is read when the request is made, so changing it after setup sends the login
		// to a page whose plain-text answer doesn't parse as JSON, which is reported as a
		// connection error.
		login.urlRequest = BuildConfig.SERVER + "/app/unknown.php"; // answers a text, not JSON
		type(login, R.id.user_email, mail);
		type(login, R.id.user_password, "secret");
		login.findViewById(R.id.sign_button).performClick();
		TestSupport.waitFor(() -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));

		signedIn(mail, "secret");
		// whileServerDown runs the block while requests can't reach the server.
		TestSupport.whileServerDown(() -> { // the server can't be reached
			LoginActivity profile = Robolectric.buildActivity(LoginActivity.class).setup().get();
			profile.findViewById(R.id.buttonChangePassword).performClick();
			type(profile.alertDialogChangePassword, R.id.old_password, "secret");
			type(profile.alertDialogChangePassword, R.id.new_password1, "newpass");
			type(profile.alertDialogChangePassword, R.id.new_password2, "newpass");
			// The earlier connection-error toast is cleared, so this wait only passes on a new
			// one.
			ShadowToast.reset();
			ok(profile.alertDialogChangePassword);
			TestSupport.waitFor(() -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			// A failed change leaves the stored hash as it was.
			assertEquals(LoginActivity.md5("secret"), prefs.getString("UserPassword", ""));

			// The name and password dialogs of LoginActivityBackup both report the failure.
			for (int button : new int[] { R.id.button_change_name, R.id.buttonChangePassword }) {
				LoginActivityBackup backup = Robolectric.buildActivity(LoginActivityBackup.class).setup().get();
				backup.findViewById(button).performClick();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (button == R.id.button_change_name) {
					type(dialog, R.id.new_display, "Annie");
				} else {
					type(dialog, R.id.old_password, "secret");
					type(dialog, R.id.new_password1, "newpass");
					type(dialog, R.id.new_password2, "newpass");
				}
				ShadowToast.reset();
				ok(dialog);
				TestSupport.waitFor(() -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			}

			DeleteAccount delete = Robolectric.buildActivity(DeleteAccount.class).setup().get();
			ShadowToast.reset();
			ok(delete.deleteAccountDialog);
			TestSupport.waitFor(() -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(mail, prefs.getString("UserMail", "")); // still signed in: the account is still online
			// No home intent is started when the deletion fails.
			assertEquals(null, shadowOf(delete).getNextStartedActivity());
		});
	}

	@Test
	public void preferencesShowAccountsAndEnableItemsOnlyWithAccount() {
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		// With no accounts, each summary shows its hint.
		assertEquals(string(R.string.userhint_account), settings.findPreference("Account_Name").getSummary());
		assertEquals(string(R.string.userhint_twitter), settings.findPreference("Twitter_Account").getSummary());
		assertEquals(string(R.string.userhint_foursquare), settings.findPreference("Foursquare_Account").getSummary());
		// The account items stay disabled while no one is signed in.
		assertFalse(settings.findPreference("Account_Name").isEnabled());
		assertFalse(settings.findPreference("Signout").isEnabled());
		assertFalse(settings.findPreference("Delete_account").isEnabled());
		assertFalse(settings.findPreference("Sharing_List").isEnabled());

		signedIn("ann@test.example", "secret");
		prefs.edit().putString("FoursquareAccount", "ann4sq").commit();
		// The Twitter preference opens TwitterAct through its own intent.
		Intent twitterIntent = settings.findPreference("Twitter_Account").getIntent();
		assertEquals(TwitterAct.class.getName(), twitterIntent.getComponent().getClassName());
		TwitterAct twitter = Robolectric.buildActivity(TwitterAct.class, twitterIntent).setup().get();
		type(twitter, R.id.twitter_name, "ann_tw");
		((CheckBox) twitter.findViewById(R.id.twitter_shared)).setChecked(true);
		twitter.findViewById(R.id.twitter_save).performClick();
		assertTrue(twitter.isFinishing());
		// A non-empty name keeps the ticked sharing flag.
		assertTrue(prefs.getBoolean("TwitterShared", false));

		// A new EditPreferences is built so it reads the values saved since the first one.
		settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		assertEquals("ann@test.example", settings.findPreference("Account_Name").getSummary());
		assertEquals("ann_tw", settings.findPreference("Twitter_Account").getSummary());
		assertEquals("ann4sq", settings.findPreference("Foursquare_Account").getSummary());
		assertTrue(settings.findPreference("Account_Name").isEnabled());
		assertTrue(settings.findPreference("Signout").isEnabled());
		assertTrue(settings.findPreference("Delete_account").isEnabled());
		assertTrue(settings.findPreference("Sharing_List").isEnabled());
	}
}
