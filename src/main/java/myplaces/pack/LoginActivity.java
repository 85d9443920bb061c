/*
 * Manages the user's account for the places app. It handles logging in with a mail and password or
 * with a Google account, creating an account, changing the display name or password, and moving
 * places between the phone database and the server. The screen depends on whether preferences
 * already hold a UserMail: an empty value gives the login form, anything else gives the profile
 * view. Every server request runs on its own Thread, and the result comes back to the UI thread as
 * a Message code for one Handler. That Handler dismisses the progress dialog and starts the next
 * step, such as login, then place count, then download prompt, then download. The shared state is
 * the preferences UserMail, UserName, UserPassword and Google_code, plus a few String fields that
 * worker threads write before sending their code.
 */
package myplaces.pack;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ConnectionCallbacks and OnConnectionFailedListener, so the PlusClient built in
 * onCreate reports back to onConnected and onConnectionFailed in this class.
 */
public class LoginActivity extends ActionBarActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper. Worker threads
	 * send it the codes below, and every UI change that follows a request happens in its
	 * handleMessage.
	 */
	Handler handler;
	/**
	 * AddPlacesOnline opens this database and leaves it open for the upload thread, while
	 * savePlaces opens and closes it around a download.
	 */
	DBAdapter db;
	/**
	 * Reassigned by each request that shows progress; handler branches dismiss whichever instance
	 * was stored last.
	 */
	ProgressDialog progressDialog;
	/**
	 * Created once in onCreate, or lazily in showChoiceDialog, and then given a new title, message
	 * and buttons each time they are shown.
	 */
	AlertDialog alertDialog_info, dialogNew, dialogExisting,
			dialogDisplay, dialogDeleteAccount, dialogChoice,
			alertDialogChangePassword, alertDialogShareTypes, signupChoice,
			dialogGetPlaces;
	AlertDialog.Builder builderShareTypes;
	/**
	 * One request object reused by most worker threads, each of which resets its URI, entity and
	 * headers before executing it. addWeb and makeChangeOnline build their own HttpPost instead.
	 */
	HttpPost httpost = new HttpPost("");
	/**
	 * The do query parameter appended to this base selects the server action: addUser, testUser,
	 * numberPlaces, getUserPlaces, getUserTypes, changePassword or changeDisplayName.
	 */
	String urlRequest = BuildConfig.SERVER + "/app/v5_0_4/requete.php";
	String urlPost = BuildConfig.SERVER + "/app/v5_0_2/post.php";
	/**
	 * The first URL checks whether a Google account exists online and the second creates one.
	 * requestTypes is the selection handed to db.getSelectPlaces by the upload thread.
	 */
	String urlGooglePost = BuildConfig.SERVER + "/app/v5_0_4/googlelogin.php",
			urlGoogleSignUp = BuildConfig.SERVER + "/app/v5_0_4/googlesignup.php",
			requestTypes;
	/**
	 * email is written by getPlacesCount and onConnected and read by downloadUserPlaces and the
	 * Google sign-up thread. changePassword and changeDisplay hold raw server replies that a
	 * worker stores before sending CHANGE_PASSWORD or CHANGE_NAME. countPlaces is compared with
	 * the text 0 in showDownloadDialog.
	 */
	String email, // email from the Google account, or the one user entered
			changePassword = "", // server response message "0" if it failed
			changeDisplay = "", oldUserMail = "", account = "",
			countPlaces;// number of places to download from the account
	String[] sharedTypes;
	/**
	 * Default shared preferences; the keys used here are UserMail, UserName, UserPassword,
	 * Google_code and Account_preference.
	 */
	SharedPreferences pref;
	EditText EditUseremailNew, EditUsernameNew, EditUserMailExisting,
			EditPassword1, EditPassword2, EditPasswordExisting;
	TextView displayText, displayPassword, OldPassword, NewPassword1,
			NewPassword2, accountText, DisplayName;
	Button buttonModify;

	// Those are the messages received from the Handler
	int DIALOG_DISMISS = 0;
	/**
	 * These codes and DIALOG_DISMISS above are the what values of handler messages; each selects
	 * exactly one branch of handleMessage, so they must stay distinct.
	 */
	int EXISTING_USER_NOMATCH = 1; // login info did not match any user
	int EXISTING_USER_NORESPONSE = 2; // no response from the server
	int EXISTING_USER_OK = 3; // login info was valid
	int DOWNLOAD_MESSAGE = 4; // number of places online was received
	int PLACES_DOWNLOADED = 5; // places and types were downloaded and saved
	int CHANGE_PASSWORD = 6; // result from changing password
	int CONNECTION_ERROR = 7; // connection error
	int CHANGE_NAME = 8; // result from changing displayed name
	int ADDED_ONLINE = 9; // google user added online
	int NOT_ADDED_ONLINE = 10; // Google user not added
	int CHECKED_GOOGLE = 11; // result from checking whether the Google user is
								// already in the DB

	ImageView modifyNameImage, modifyPasswordImage;
	/**
	 * Holds the last failed Google connection. While it is null the sign-in button does nothing;
	 * onConnectionFailed fills it.
	 */
	private ConnectionResult mConnectionResult;
	private PlusClient mPlusClient;

	/**
	 * updateValues runs before super.onResume and only touches views already found in onCreate, so
	 * the profile shows any name or password saved while the Activity was paused.
	 */
	@Override
	protected void onResume() {
		updateValues();
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// If the user uses signs in with Google
		mPlusClient = new PlusClient.Builder(this, this, this)
				.setVisibleActivities("http://schemas.google.com/AddActivity",
						"http://schemas.google.com/BuyActivity").build();

		// account is read once here to choose which layout to build below; updateValues refreshes
		// it later so the choice dialog sees the current value.
		db = new DBAdapter(this);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		account = pref.getString("UserMail", "");

		// alertDialog_info is shared by the four showAlertInfo methods, each of which resets its
		// title, message and button before showing it.
		alertDialog_info = new AlertDialog.Builder(this).create();
		dialogChoice = new AlertDialog.Builder(this).create();
		dialogGetPlaces = new AlertDialog.Builder(LoginActivity.this).create();

		dialogDeleteAccount = new AlertDialog.Builder(this).create();

		// create new AlertDialog and bind the layout
		// for the ChangePassword section
		final LayoutInflater inflaterChangePassword = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The change-password view is inflated once and set on the builder. The dialog created
		// from it keeps that view, so showPasswordDialog can find its fields after show().
		final View layoutChangePassword = inflaterChangePassword.inflate(
				R.layout.change_password,
				(ViewGroup) findViewById(R.id.layout_root));
		builderChangePassword = new AlertDialog.Builder(this);
		builderChangePassword.setView(layoutChangePassword);
		alertDialogChangePassword = builderChangePassword.create();

		// create new AlertDialog and bind the layout
		// for the Existing User section
		final LayoutInflater inflaterExisting = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutExisting = inflaterExisting.inflate(R.layout.login_existing,
				(ViewGroup) findViewById(R.id.layout_root_existing));
		// No dialog is created from this builder here; showChoiceDialog creates dialogExisting
		// from it on first use only, because the builder's view can live in one dialog.
		builderExisting = new AlertDialog.Builder(this);
		builderExisting.setView(layoutExisting);

		// create new AlertDialog and bind the layout
		// for the Display Name section
		final LayoutInflater inflaterDisplay = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutDisplayName = inflaterDisplay.inflate(
				R.layout.change_display_name,
				(ViewGroup) findViewById(R.id.layout_root_display));
		builderDisplay = new AlertDialog.Builder(this);
		builderDisplay.setView(layoutDisplayName);
		dialogDisplay = builderDisplay.create();

		// create new AlertDialog and bind the layout
		// for the New User section
		View layoutNew = inflaterChangePassword.inflate(R.layout.login,
				(ViewGroup) findViewById(R.id.layout_root));
		// showChoiceDialog calls builderNew.create() each time the new-user choice is made, so
		// addNewUser always works on a freshly created dialog.
		builderNew = new AlertDialog.Builder(this);
		builderNew.setView(layoutNew);

		builderShareTypes = new AlertDialog.Builder(this);

		signupChoice = new AlertDialog.Builder(this).create();

		// Handler for results of login/signup attempts
		handler = new Handler() {
			// Runs on the main thread for every code sent by worker threads. Codes up to
			// CHANGE_PASSWORD are tested in the first if-chain, and the rest in a second chain
			// that starts at CONNECTION_ERROR. A given code matches one branch only.
			@Override
			public void handleMessage(Message msg) {

				// Ends the new-user upload flow: the progress dialog closes and the Activity
				// finishes without setting a result.
				if (msg.what == DIALOG_DISMISS) {
					progressDialog.dismiss();
					finish();
				} else if (msg.what == EXISTING_USER_NOMATCH) {
					progressDialog.dismiss();
					Toast.makeText(getBaseContext(),
							getString(R.string.error_info_user),
							Toast.LENGTH_SHORT).show();
				}

				else if (msg.what == EXISTING_USER_NORESPONSE) {
					progressDialog.dismiss();
					Toast.makeText(getBaseContext(),
							getString(R.string.error_info_user),
							Toast.LENGTH_SHORT).show();
				}

				else if (msg.what == EXISTING_USER_OK) {
					// Login succeeded and the worker has already saved the preferences. The next
					// step asks the server how many places the account holds, using the mail still
					// present in the login field.
					progressDialog.dismiss();
					getPlacesCount(EditUserMailExisting.getText().toString());
				}

				else if (msg.what == DOWNLOAD_MESSAGE) {
					// getPlacesCount stores countPlaces and email before sending this code, so the
					// dialog can show the count.
					progressDialog.dismiss();
					showDownloadDialog();
				}

				else if (msg.what == PLACES_DOWNLOADED) {
					progressDialog.dismiss();
					// Finishes with RESULT_OK, the same result used when there are no places or
					// the user declines the download.
					setResult(RESULT_OK);
					finish();
				}

				else if (msg.what == CHANGE_PASSWORD) {
					progressDialog.dismiss();
					// A reply counts as success unless it is empty or the text 0. On success the
					// stored UserPassword becomes the MD5 of the new password, which is the same
					// hash savePasswordOnline sent.
					if ((!changePassword.equals(""))
							& (!changePassword.equals("0"))) {
						// get shared preferences to be modified
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putString("UserPassword", md5(NewPassword1
								.getText().toString()));
						prefsEditor.commit();
						updateValues();
						Toast.makeText(getBaseContext(),
								getString(R.string.password_changed),
								Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getBaseContext(),
								getString(R.string.password_not_changed),
								Toast.LENGTH_LONG).show();
				}

				// Any network or parse failure ends the Activity after the toast, so the flow must
				// be started again from the calling screen.
				if (msg.what == CONNECTION_ERROR) {
					progressDialog.dismiss();
					Toast.makeText(getBaseContext(),
							getString(R.string.connection_error),
							Toast.LENGTH_LONG).show();
					finish();
				} else if (msg.what == CHANGE_NAME) {
					progressDialog.dismiss();
					// Same success rule as the password change. On success, UserName takes the
					// text still in the DisplayName field and the profile is refreshed.
					if ((!changeDisplay.equals(""))
							& (!changeDisplay.equals("0"))) {
						// get shared preferences to be modified
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putString("UserName", DisplayName.getText()
								.toString());
						prefsEditor.commit();
						updateValues();
						Toast.makeText(getBaseContext(),
								getString(R.string.name_changed),
								Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getBaseContext(),
								getString(R.string.name_not_changed),
								Toast.LENGTH_LONG).show();
				} else if (msg.what == ADDED_ONLINE) {
					// get shared preferences to be modified
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(LoginActivity.this);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					// save chosen information
					JSONObject userdata = (JSONObject) msg.obj;

					// msg.obj is the same JSONObject the sign-up thread posted, so usermail,
					// username and id are exactly the values sent to the server. After saving
					// them, the phone's places are offered for upload under that mail.
					try {
						prefsEditor.putString("UserMail",
								userdata.getString("usermail"));
						prefsEditor.putString("UserName",
								userdata.getString("username"));
						// when user signed in with Google
						// we store the Google code
						// since it can change the display name and mail
						// in case of trouble
						prefsEditor.putString("Google_code",
								userdata.getString("id"));
						prefsEditor.commit();
						progressDialog.dismiss();

						AddPlacesOnline(userdata.getString("usermail"));
					} catch (JSONException e) {
						e.printStackTrace();
						progressDialog.dismiss();
						Toast.makeText(getBaseContext(),
								getString(R.string.connection_error),
								Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == NOT_ADDED_ONLINE) {
					// Sent when the sign-up reply could not be parsed as a number.
					Toast.makeText(getBaseContext(),
							getString(R.string.error_added_google),
							Toast.LENGTH_SHORT).show();
				}

				else if (msg.what == CHECKED_GOOGLE) {
					// msg.obj is the raw reply from checkGoogleOnline. It is a JSON object with a
					// status and, when the user is found, a data array whose first element holds
					// the user.
					String response = (String) msg.obj;

					try {
						JSONObject json = new JSONObject(response);
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(LoginActivity.this);
						// This local account hides the field of the same name and is read fresh
						// from preferences. A found Google user is adopted only when no account is
						// stored; if one is stored, neither branch below does anything.
						String account = prefs.getString("UserMail", "");
						// found the user, prefs not modified
						if (json.getString("status").equals("user found")
								&& account.equals("")) {
							// Mail and name come from the server reply, while Google_code comes
							// from the live PlusClient person.
							SharedPreferences.Editor prefsEditor = prefs.edit();
							JSONObject userdata = json.getJSONArray("data")
									.getJSONObject(0);
							prefsEditor.putString("UserMail",
									userdata.getString("usermail"));
							prefsEditor.putString("UserName",
									userdata.getString("username"));
							// when user signed in with Google
							// we store the Google code
							// since it can change the display name and mail
							// in case of trouble
							prefsEditor.putString("Google_code", mPlusClient
									.getCurrentPerson().getId());
							prefsEditor.commit();
							// Joins the same path as a password login: count the online places,
							// then offer the download.
							getPlacesCount(userdata.getString("usermail"));
						}

						// user not found
						// add from places on phone to the server
						else {
							if (json.getString("status").equals(
									"user not found")) {

								// Asks whether to create the account online. Yes starts the
								// sign-up thread below, and No only closes the prompt.
								signupChoice.setTitle(getResources().getString(
										R.string.user_not_found_title));
								signupChoice.setMessage(getResources()
										.getString(
												R.string.user_not_found_message));
								signupChoice.setButton(
										DialogInterface.BUTTON_POSITIVE,
										getString(R.string.yes),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												progressDialog = ProgressDialog
														.show(LoginActivity.this,
																"",
																getString(R.string.Updating),
																true);

												// Posts usermail, id and username as JSON to the
												// Google sign-up endpoint. The reply is read as an
												// insert count. For example, 1 sends ADDED_ONLINE
												// with the posted object, a non-numeric reply sends
												// NOT_ADDED_ONLINE, and a count of 0 or less sends
												// nothing.
												Thread thread = new Thread() {
													public void run() {
														JSONObject jsonData = new JSONObject();
														DefaultHttpClient httpclient = new DefaultHttpClient();
														URI uri;
														try {
															uri = new URI(
																	urlGoogleSignUp);
															httpost.setURI(uri);
															// convert user info
															// as
															// a JSON object
															jsonData.put(
																	"usermail",
																	email);
															jsonData.put(
																	"id",
																	mPlusClient
																			.getCurrentPerson()
																			.getId());
															jsonData.put(
																	"username",
																	mPlusClient
																			.getCurrentPerson()
																			.getDisplayName());
															StringEntity se = new StringEntity(
																	jsonData.toString());
															httpost.setEntity(se);
															httpost.setHeader(
																	"Accept",
																	"application/json");
															httpost.setHeader(
																	"Content-type",
																	"application/json");
															BasicResponseHandler responseHandler = new BasicResponseHandler();
															String response = httpclient
																	.execute(
																			httpost,
																			responseHandler);
															// returns the
															// number of
															// inserts
															// for the added
															// user
															try { // a response
																// that is not
																// a number
																// means the
																// user was
																// not added

																int insert = Integer
																		.parseInt(response);
																if (insert > 0) {
																	Message msg = new Message();
																	msg.what = ADDED_ONLINE;
																	msg.obj = jsonData;
																	handler.sendMessage(msg);
																}
															} catch (NumberFormatException e) {
																handler.sendEmptyMessage(NOT_ADDED_ONLINE);

															}
														} catch (JSONException e) {
															// Every other failure, including a JSON error while
															// building the body, ends with CONNECTION_ERROR.
															handler.sendEmptyMessage(CONNECTION_ERROR);
														} catch (UnsupportedEncodingException e) {
															handler.sendEmptyMessage(CONNECTION_ERROR);
														} catch (ClientProtocolException e) {
															handler.sendEmptyMessage(CONNECTION_ERROR);
														} catch (IOException e) {
															handler.sendEmptyMessage(CONNECTION_ERROR);
														} catch (URISyntaxException e) {
															handler.sendEmptyMessage(CONNECTION_ERROR);
														}
													}
												};

												thread.start();
											}
										});
								signupChoice.setButton(
										DialogInterface.BUTTON_NEGATIVE,
										getString(R.string.no),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								signupChoice.show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// if it is a new user item in the settings menu
		// this creates the layout needed
		if (account.equals("")) {
			// Login layout, shown while no account is stored. The custom action bar and up button
			// are set before the Google, login and sign-up controls are wired.
			setContentView(R.layout.login_full);

			getSupportActionBar().setCustomView(R.layout.loginbuttonbar);
			getSupportActionBar().setDisplayOptions(
					ActionBar.DISPLAY_SHOW_CUSTOM
							| ActionBar.DISPLAY_SHOW_HOME);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// initialize the sign in button
			SignInButton signin = (SignInButton) findViewById(R.id.sign_in_button);
			signin.setSize(SignInButton.SIZE_WIDE);
			// Acts only when the client is not connected and a failure result is pending. Request
			// code 1 is the code onActivityResult checks before reconnecting. If the resolution
			// cannot start, the stored result is dropped and a plain connect is tried again.
			signin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// if user has not signed in yet
					if (!mPlusClient.isConnected()) {
						// a failed connection can be resolved
						if (mConnectionResult != null) {
							// Start an Intent to resolve the ConnectionResult.
							try {
								mConnectionResult.startResolutionForResult(
										LoginActivity.this, 1);
							} catch (IntentSender.SendIntentException e) {
								// Try connecting again.
								mConnectionResult = null;
								mPlusClient.connect();
							}
						}
					}
				}
			});
			// User input Edit Text added to the layout in login
			EditUserMailExisting = (EditText) findViewById(R.id.user_email);
			// Here these fields point into the login layout; checkExistingUser later repoints them
			// at its dialog's fields. checkExistingUserInformation reads whichever pair was set
			// last.
			EditPasswordExisting = (EditText) findViewById(R.id.user_password);

			Button signupButton = (Button) findViewById(R.id.signup_button);
			Button loginButton = (Button) findViewById(R.id.sign_button);

			// when pressing login button
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Runs the same validation and login request as the OK button of the
					// existing-user dialog.
					checkExistingUserInformation();
				}
			});

			// when pressing sign up button
			signupButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent j = new Intent(LoginActivity.this, Signup.class);
					// If Signup is already in the task, CLEAR_TOP removes the activities above it
					// so only one Signup remains.
					j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(j);
				}

			});

			// if user forgets password
			// the ForgotPassword screen is opened
			TextView forgotTV = (TextView) findViewById(R.id.forgot_password);
			forgotTV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent j = new Intent(LoginActivity.this,
							ForgotPassword.class);
					startActivity(j);
				}
			});
		}

		// if user is already logged in
		// this creates the profile view layout
		else {
			// Profile layout, shown when an account is stored. The three TextViews are filled from
			// preferences here and again by updateValues. The password view shows whatever
			// UserPassword holds, which the password-change path sets to an MD5 hex string.
			setContentView(R.layout.user_profile);
			accountText = (TextView) findViewById(R.id.profile_account_name);
			accountText.setText(pref.getString("UserMail", ""));
			displayText = (TextView) findViewById(R.id.user_display_name);
			displayText.setText(pref.getString("UserName", ""));
			displayPassword = (TextView) findViewById(R.id.user_password_profile);
			displayPassword.setText(pref.getString("UserPassword", ""));

			// When user clicks the button to change account
			// a dialog opens to choose between an existing use
			// and a new one
			buttonModify = (Button) findViewById(R.id.ChangeAccount);
			buttonModify.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// oldUserMail records the account that was stored when the choice dialog
					// opened.
					oldUserMail = pref.getString("UserMail", "");
					showChoiceDialog();
				}
			});

			// when the user clicks the image button
			// to modify display name
			modifyNameImage = (ImageView) findViewById(R.id.button_change_name);
			modifyNameImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDisplayDialog();
				}
			});

			// when the user clicks the image button
			// to modify password
			modifyPasswordImage = (ImageView) findViewById(R.id.buttonChangePassword);
			modifyPasswordImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showPasswordDialog();
				}
			});

		}
	}

	/**
	 * Request code 1 is the resolution started by the sign-in button. Only a successful resolution
	 * clears the stored failure and reconnects, after which onConnected takes over.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		if (requestCode == 1 && responseCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
	}

	/**
	 * Connecting on every start means onConnected, and with it the online Google check, runs each
	 * time the Activity becomes visible with a signed-in Google account.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mPlusClient.connect();
	}

	/**
	 * Pairs with the connect in onStart, so the client is connected only while the Activity is
	 * visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mPlusClient.disconnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_back, menu);
		return true;
	}

	/**
	 * R.id.Home returns to MyPlaces and clears the activities above it; every other item falls
	 * through to the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.Home:
			Intent j = new Intent(this, MyPlaces.class);
			j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(j);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	// updates the profile view
	// called onResume to get the latest display name on return
	public void updateValues() {
		// Also refreshes the account field, which the choice dialog and the login thread read to
		// decide whether an old account must be deleted online.
		account = pref.getString("UserMail", "");
		if (!account.equals("") && accountText != null) { // the login layout has no profile
			accountText.setText(pref.getString("UserMail", ""));
			displayText.setText(pref.getString("UserName", ""));
			displayPassword.setText(pref.getString("UserPassword", ""));
		}
	}

	// Add a new user

	public void addNewUser() {

		// Expects showChoiceDialog to have created dialogNew from builderNew first. The buttons
		// are set again on every call, which is how the error dialog's OK brings this form back.
		dialogNew.setTitle(R.string.dialog_new_title);
		dialogNew.setCancelable(false);

		dialogNew.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.create_account),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						// Each failed check appends one line. For example, an empty name and
						// mismatched passwords give two lines plus PleaseCorrect, and the form
						// reopens through showAlertInfoNew. Two empty password fields count as
						// equal, so only the no_password line appears for them.
						Boolean errorTest = false;
						String message = "";
						// test if user left non-optionnal spaces empty

						if (EditUsernameNew.getText().toString().equals("")) {
							message += getString(R.string.no_username_entered)
									+ '\n';
							errorTest = true;
						}
						if (EditUseremailNew.getText().toString().equals("")) {
							message += getString(R.string.no_email_entered)
									+ '\n';
							errorTest = true;
						}
						if (EditPassword1.getText().toString().equals("")) {
							message += getString(R.string.no_password_entered)
									+ '\n';
							errorTest = true;
						}
						if (!EditPassword2
								.getText()
								.toString()
								.equals(EditPassword1.getText().toString())) {

							message += getString(R.string.different_passwords)
									+ '\n';
							errorTest = true;
						}
						// user left an entry empty
						// or both passwords were different
						if (errorTest) {
							message += getString(R.string.PleaseCorrect);

							showAlertInfoNew(message);

						}
						// every entry was filled and both password were the
						// same
						else { // save all data
							// Captured before the preferences are overwritten, so the worker
							// deletes the previous account and not the new one.
							final String oldAccount = account;
							// modify pref
							SharedPreferences.Editor prefsEditor = pref.edit();
							prefsEditor.putString("UserMail", EditUseremailNew
									.getText().toString());
							prefsEditor.putString("UserName", EditUsernameNew
									.getText().toString());
							prefsEditor.putString("UserPassword",
									md5(EditPassword1.getText().toString()));
							prefsEditor.commit();
							// add user + current places online
							new Thread() {
								// On this worker, deleting the old account and then adding the new
								// user run in that order. AddPlacesOnline starts right away on the
								// UI thread and does not wait for this worker.
								public void run() {
									// delete previous account is signed in already
									if (!oldAccount.equals(""))
										deleteAccountOnline(oldAccount);
									addUserOnline();
								}
							}.start();
							AddPlacesOnline(EditUseremailNew.getText()
									.toString());
						}
					}

				});

		dialogNew.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.Cancel),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Cancelling the new-user form also closes the Activity.
						finish();
					}
				});

		dialogNew.show();

		// connect the text fields with their respective entries
		EditUsernameNew = (EditText) dialogNew.findViewById(R.id.username_edit);
		// Looked up after show(), once the dialog has its content view. The OK listener and
		// addUserOnline read these fields later.
		EditUseremailNew = (EditText) dialogNew.findViewById(R.id.email_edit);
		EditPassword1 = (EditText) dialogNew
				.findViewById(R.id.password1_edit);
		EditPassword2 = (EditText) dialogNew
				.findViewById(R.id.password2_edit);

	}

	// add user to the database
	public void addUserOnline() {

		// Runs on the caller's thread, here the worker from addNewUser, and blocks until the
		// request completes. The body holds the MD5 of the password plus the mail and name from
		// the new-user form. The reply is not used and failures are only printed.
		JSONObject jsonData = new JSONObject();

		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			// redirected to requete.php to call the PHP method addUser
			URI uri = new URI(urlRequest + "?do=addUser");
			httpost.setURI(uri);
			// hash the password
			String hash = md5(EditPassword1.getText().toString());
			// convert user info as a JSON object
			jsonData.put("password", hash);
			jsonData.put("usermail", EditUseremailNew.getText().toString());
			jsonData.put("username", EditUsernameNew.getText().toString());
			StringEntity se = new StringEntity(jsonData.toString());
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httpost, responseHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	// This is called to check if there is already a Google user online
	// with a matching mail
	public void checkGoogleOnline(final String emailGoogle, final String id,
			final String googleName) {

		// Posts the Google mail and id to the Google login endpoint. Whatever the server returns
		// is passed on as CHECKED_GOOGLE. Failures are printed and send no message.
		Thread threadgoogle = new Thread() {
			public void run() {

				JSONObject jsonData = new JSONObject();

				DefaultHttpClient httpclient = new DefaultHttpClient();
				URI uri;
				try {
					uri = new URI(urlGooglePost);
					httpost.setURI(uri);
					jsonData.put("usermail", emailGoogle);
					jsonData.put("id", id);
					StringEntity se = new StringEntity(jsonData.toString());
					httpost.setEntity(se);

					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					BasicResponseHandler responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(httpost,
							responseHandler);

					Message msg = new Message();
					msg.what = CHECKED_GOOGLE;
					msg.obj = response;
					handler.sendMessage(msg);
				}

				catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		};
		threadgoogle.start();
	}

	// When a user creates a new account
	// all places on the phone are added online
	public void AddPlacesOnline(final String usermail) {

		// Called on the UI thread after the preferences hold the new mail. Every tag on the phone
		// is listed so the user can mark some private before anything is uploaded. With no tags,
		// the method only confirms and finishes.
		db.open();
		// get the tags for the existing places
		final Cursor tags = db.getTags();

		// no tags on the phone: only confirm and leave
		if (tags.getCount() != 0) {

			// Both arrays are sized by the cursor count, and the loop copies each row's tag column
			// in cursor order.
			final String[] tags_list = new String[tags.getCount()];
			// false for each tag (no places tagged private)
			boolean[] check_list = new boolean[tags.getCount()];

			tags.moveToFirst();
			for (int i = 0; i < tags.getCount(); i++) {
				tags_list[i] = tags.getString(tags.getColumnIndex("tag"));

				check_list[i] = false;
				tags.moveToNext();
			}
			// Dialog asking user to chose tags that will be considered
			// private
			builderShareTypes.setIcon(R.drawable.ic_menu_allfriends);
			builderShareTypes.setTitle("Select tags to set as private");
			// The listener is null because the checked states are read from the ListView when OK
			// is pressed.
			builderShareTypes.setMultiChoiceItems(tags_list, check_list, null);
			builderShareTypes.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// retrieve the list of tags that are selected
							// private tags
							ListView list = alertDialogShareTypes.getListView();
							Toast.makeText(LoginActivity.this,
									"count: " + list.getCount(),
									Toast.LENGTH_SHORT).show();
							// Each tag's private flag is stored locally through db.addTagSetting,
							// and createJSON then sends the same states online.
							for (int i = 0; i < list.getCount(); i++) {
								db.addTagSetting(
										list.getItemAtPosition(i).toString(),
										list.isItemChecked(i));
							}

							// Add tag and private value to a JSON object
							final JSONObject json = createJSON(list, usermail);

							// new thread to upload the chosen private tagged
							// places
							progressDialog = ProgressDialog.show(
									LoginActivity.this, "",
									getString(R.string.Updating), true);
							// Tag settings are sent before the places. Any exception sends
							// CONNECTION_ERROR, and DIALOG_DISMISS is sent afterwards in every
							// case, so the handler dismisses and finishes either way.
							Thread thread = new Thread() {
								public void run() {

									// change the settings online to have a
									// correct import
									try {
										makeChangeOnline(json);
										Cursor placesAdd = db
												.getSelectPlaces(requestTypes);
										// make an JSON array with all the
										// places
										JSONArray placesArray = CreateArray(
												placesAdd, usermail);
										Log.d("json", placesArray.toString());

										// post places to add on the online DB
										addWeb(urlPost, "?data=true",
												placesArray);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(CONNECTION_ERROR);
									} catch (IOException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(CONNECTION_ERROR);
									} catch (URISyntaxException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(CONNECTION_ERROR);
									} catch (JSONException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(CONNECTION_ERROR);
									}

									handler.sendEmptyMessage(DIALOG_DISMISS);
								}

							};

							thread.start();
						}
					});
			// Kept in a field so the OK listener can reach its ListView.
			alertDialogShareTypes = builderShareTypes.create();
			alertDialogShareTypes.show();

		}
		// no places to add, just add user
		else {
			// No tags on the phone: the user is confirmed as added and the Activity closes at
			// once.
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.user_added_online),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// create a JSON array from the places on the DB
	public static JSONArray CreateArray(Cursor c, String usermail)
			throws JSONException {
		// JSON array where each array is a JSON object with place's info
		JSONArray array = new JSONArray();

		// Reads columns by position: 1 name, 2 type, 3 quality, 4 price, 5 longitude, 6 latitude,
		// 7 comments, 8 address, 9 address_city. Column 0 is not sent. The loop runs getCount
		// times from the first row, so 3 rows give 3 objects, each tagged with usermail. An empty
		// cursor gives an empty array.
		if (c.moveToFirst()) {

			// for each row in the DB
			for (int i = 1; i <= c.getCount(); i++) {

				// create a JSON object with place's info
				JSONObject json = new JSONObject();
				json.put("name", c.getString(1));
				json.put("type", c.getString(2));
				json.put("quality", c.getInt(3));
				json.put("price", c.getInt(4));
				json.put("longitude", c.getDouble(5));
				json.put("latitude", c.getDouble(6));
				json.put("comments", c.getString(7));
				json.put("address", c.getString(8));
				json.put("address_city", c.getString(9));
				json.put("usermail", usermail);

				array.put(json);
				c.moveToNext();
			}
			return array;

		} else {
			return array;
		}
	}

	// post the array to the online DB
	public static Object addWeb(String URLstring, String parameters, JSONArray jsonvalues)
			throws ClientProtocolException, IOException, URISyntaxException {

		// Uses its own client and HttpPost. The array is wrapped as {"mydata": [...]}. A
		// JSONException there is printed and null is returned, while network errors propagate to
		// the caller.
		HttpClient httpclient = new DefaultHttpClient();
		URI uri = new URI(URLstring + parameters);
		HttpPost httpost = new HttpPost(uri);
		JSONObject json = new JSONObject();

		Object response = null;

		try {
			json.put("mydata", jsonvalues);
			StringEntity se = new StringEntity(json.toString());
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			ResponseHandler<?> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httpost, responseHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	// If Alert Dialog for adding a new user
	public void showAlertInfoNew(String message) {

		// OK reopens the new-user form through addNewUser.
		alertDialog_info.setTitle(R.string.error);
		alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog_info.setCancelable(false);
		alertDialog_info.setMessage(message);
		alertDialog_info.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.OK),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						addNewUser();

					}
				});
		alertDialog_info.show();

	}

	// if alert dialog for login
	public void showAlertInfoExisting(String message) {

		// OK only closes the message, leaving the login form as it was.
		alertDialog_info.setTitle(R.string.error);
		alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog_info.setCancelable(false);
		alertDialog_info.setMessage(message);
		alertDialog_info.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.OK),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		alertDialog_info.show();

	}

	// If an alert dialog for password change
	public void showAlertInfoChangePassword(String message) {

		// OK reopens the password dialog so the entries can be corrected.
		alertDialog_info.setTitle("Error");
		alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog_info.setCancelable(false);
		alertDialog_info.setMessage(message);
		alertDialog_info.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.OK),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showPasswordDialog();

					}
				});
		alertDialog_info.show();

	}

	// if user entered an empty name
	public void showAlertInfoDisplayName() {
		// OK reopens the display-name dialog.
		alertDialog_info.setTitle("Error");
		alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog_info.setCancelable(false);
		alertDialog_info.setMessage(getString(R.string.empty_text));
		alertDialog_info.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.OK),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showDisplayDialog();

					}
				});
		alertDialog_info.show();
	}

	// if user wants to change account
	// and had already one
	public void showAlertDialogDeleteAccount(final int choice) {
		// Choice 0 continues to the new-user form and 1 to the login dialog; any other value only
		// closes the warning.
		dialogDeleteAccount.setIcon(android.R.drawable.ic_dialog_alert);
		dialogDeleteAccount.setTitle(R.string.delete_existing_title);
		dialogDeleteAccount.setMessage(getString(R.string.delete_existing_message));
		dialogDeleteAccount.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.OK),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (choice == 0) { // new account
							addNewUser();
						} else if (choice == 1) // existing account
							checkExistingUser();

					}
				});
		dialogDeleteAccount.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.Cancel),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		dialogDeleteAccount.show();
	}

	// alert dialog to change the display name
	public void showDisplayDialog() {
		dialogDisplay.setTitle(R.string.title_display_name);
		dialogDisplay.setCancelable(true);

		dialogDisplay.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.Modify),
				new AlertDialog.OnClickListener() {

					// There are three outcomes: an empty name reopens the dialog through an error
					// message, an unchanged name just closes it, and a new name is sent together
					// with the stored mail.
					public void onClick(DialogInterface dialog, int which) {

						// if user left the text field blank
						if (DisplayName.getText().toString().equals("")) {
							showAlertInfoDisplayName();
						}
						// if nothing has changed in the TextField
						else if (DisplayName
								.getText()
								.toString()
								.equals(pref.getString("UserName", ""))) {
							dialog.dismiss();
						}

						// if a new name was entered save it
						else {
							saveDisplayName(DisplayName.getText().toString(),
									pref.getString("UserMail", ""));
						}
					}
				});

		dialogDisplay.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.Cancel),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogDisplay.show();

		// Found after show(); the Modify listener reads it later.
		DisplayName = (EditText) dialogDisplay.findViewById(R.id.new_display);
	}

	// save the display name if changed in the profile view
	public void saveDisplayName(final String username, final String usermail) {
		// Posts the name and mail to changeDisplayName and stores the raw reply in changeDisplay
		// before sending CHANGE_NAME. Only network errors send CONNECTION_ERROR; the other caught
		// exceptions are only printed.
		progressDialog = ProgressDialog.show(LoginActivity.this, "",
				getString(R.string.saving_name_online), true);

		Thread thread = new Thread() {
			public void run() {

				JSONObject jsonData = new JSONObject();

				DefaultHttpClient httpclient = new DefaultHttpClient();
				URI uri;
				try {
					uri = new URI(urlRequest + "?do=changeDisplayName");
					httpost.setURI(uri);

					jsonData.put("username", username);
					jsonData.put("usermail", usermail);

					StringEntity se = new StringEntity(jsonData.toString());
					httpost.setEntity(se);

					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					BasicResponseHandler responseHandler = new BasicResponseHandler();
					changeDisplay = httpclient.execute(httpost,
							responseHandler);

					handler.sendEmptyMessage(CHANGE_NAME);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}

	/*
	 * Change the password from the profile view
	 */

	AlertDialog.Builder builderChangePassword, builderExisting, builderNew,
			builderDisplay;

	/**
	 * All checks run and their messages collect before anything is shown: empty old password,
	 * wrong old password (its MD5 compared with UserPassword), empty new password, empty
	 * confirmation, and mismatch. For example, a wrong old password and an empty confirmation give
	 * two lines plus PleaseCorrect. On success the plain new password goes to savePasswordOnline,
	 * which hashes it.
	 */
	public void showPasswordDialog() {
		alertDialogChangePassword.setTitle(R.string.NewPasswordTitle);
		alertDialogChangePassword.setCancelable(false);
		alertDialogChangePassword.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.Modify),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						String message = "";

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(LoginActivity.this);
						String realOldPassword = prefs.getString(
								"UserPassword", "");
						// old password is empty
						if (OldPassword.getText().toString().equals("")) {
							message += getString(R.string.OldPasswordEmpty)
									+ "\n";
						}
						// old password is wrong
						else {
							if (!md5(OldPassword.getText().toString())
									.equals(realOldPassword)) {
								message += getString(R.string.WrongPassword)
										+ "\n";
							}
						}
						// new password is empty
						if (NewPassword1.getText().toString().equals("")) {
							message += getString(R.string.NewPassword1Empty)
									+ "\n";
						}
						// confirm password is empty
						if (NewPassword2.getText().toString().equals("")) {
							message += getString(R.string.NewPassword2Empty)
									+ "\n";
						}

						if (!NewPassword1
								.getText()
								.toString()
								.equals(NewPassword2.getText().toString()))
							message += getString(R.string.DifferentPassword)
									+ "\n";

						// message not empty
						// callback to the edit dialog with the error message
						if (message != "") {
							message += "\n"
									+ getString(R.string.PleaseCorrect);
							showAlertInfoChangePassword(message);
						}
						// all field were filled and technically correct
						else {
							savePasswordOnline(NewPassword1.getText()
									.toString(), prefs.getString("UserMail", ""));
							dialog.cancel();
						}
					}
				});

		alertDialogChangePassword.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.Cancel),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialogChangePassword.show();

		// Found after show(); the Modify listener reads these fields when pressed.
		OldPassword = (TextView) alertDialogChangePassword
				.findViewById(R.id.old_password);
		NewPassword1 = (TextView) alertDialogChangePassword
				.findViewById(R.id.new_password1);
		NewPassword2 = (TextView) alertDialogChangePassword
				.findViewById(R.id.new_password2);

	}

	// Alert Dialog to choose to create a new user
	// or switch to an existing one
	public void showChoiceDialog() {
		// Positive creates a new account, negative logs into an existing one, and neutral cancels.
		// When an account is stored, both real choices go through showAlertDialogDeleteAccount
		// first; with none stored, only the new-user path continues.
		dialogChoice.setIcon(android.R.drawable.ic_dialog_alert);
		dialogChoice.setTitle(R.string.account_title);
		dialogChoice.setMessage(getString(R.string.account_message));
		dialogChoice.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.new_user),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialogNew = builderNew.create();
						// needed to re-initialize the builder
						if (account.equals("")) { // No account, create one

							addNewUser();
						} else { // An account already exists

							showAlertDialogDeleteAccount(0);
						}
					}
				});

		dialogChoice.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.existing_user),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (dialogExisting == null) // the builder's form can be in one dialog only
							dialogExisting = builderExisting.create();
						if (!account.equals("")) { // A new account will erase the previous one
							showAlertDialogDeleteAccount(1);
						}

					}
				});

		dialogChoice.setButton3(getString(R.string.Cancel),
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// With no stored account, cancelling also closes the Activity.
						if (account.equals(""))
							finish();
					}
				});
		dialogChoice.setCancelable(false);
		dialogChoice.show();
	}

	// dialog to log in to an existing account
	public void checkExistingUser() {
		// Requires dialogExisting, which showChoiceDialog creates. After show(), the mail and
		// password fields are repointed at this dialog's views so checkExistingUserInformation
		// reads them.
		dialogExisting.setIcon(android.R.drawable.ic_dialog_info);
		dialogExisting.setTitle(R.string.account_authentification);
		dialogExisting.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.OK), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkExistingUserInformation();
					}
				});
		dialogExisting.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.Cancel), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogExisting.show();
		EditUserMailExisting = (EditText) dialogExisting.findViewById(R.id.email_existing);
		EditPasswordExisting = (EditText) dialogExisting.findViewById(R.id.password_existing);
	}

	// check user/login info is fine
	public void checkExistingUserInformation() {

		// no error at first
		String error_message = "";

		// Check if the user did enter
		// its email
		if (EditUserMailExisting.getText().toString().equals("")) {
			// An empty mail starts the message with =, and an empty password appends to it. If
			// either line is present, no request is sent and an error dialog shows instead.
			error_message = getString(R.string.no_email_entered) + '\n';

		}
		// Check if the user did enter
		// its password
		if (EditPasswordExisting.getText().toString().equals("")) {
			error_message += getString(R.string.no_password_entered) + '\n';

		}

		// if user didn't fill user and password
		if (!error_message.equals("")) {
			error_message += getString(R.string.PleaseCorrect);
			showAlertInfoExisting(error_message);
		}
		// Everything seems fine
		// send username and password to the online DB
		else {
			// show login progress dialog
			progressDialog = ProgressDialog.show(LoginActivity.this, "",
					getString(R.string.authentification_online), true);

			// new thread to test user
			Thread thread = new Thread() {
				// Sends the mail and the MD5 of the password to testUser. A reply of the text null
				// means no match; otherwise the reply is a JSON array whose first element is the
				// user. A stored previous account is deleted online first. Then preferences take
				// the server's mail, name and password, and Account_preference is set before
				// EXISTING_USER_OK is sent.
				public void run() {

					JSONObject jsonData = new JSONObject();

					DefaultHttpClient httpclient = new DefaultHttpClient();
					URI uri;
					try {
						// redirected to requete.php to call the PHP method
						// testUser
						uri = new URI(urlRequest + "?do=testUser");
						httpost.setURI(uri);
						// hash the password
						String hash = md5(EditPasswordExisting.getText()
								.toString());
						// convert user info as a JSON object
						jsonData.put("password", hash);
						jsonData.put("usermail", EditUserMailExisting.getText()
								.toString());
						StringEntity se = new StringEntity(jsonData.toString());
						httpost.setEntity(se);

						httpost.setHeader("Accept", "application/json");
						httpost.setHeader("Content-type", "application/json");

						BasicResponseHandler responseHandler = new BasicResponseHandler();
						String response = httpclient.execute(httpost,
								responseHandler);

						// invalid user information entered
						// user not found
						if (response.equals("null"))
							handler.sendEmptyMessage(EXISTING_USER_NOMATCH);

						// unknown error
						else if (response == null) {
							handler.sendEmptyMessage(EXISTING_USER_NORESPONSE);

						}
						// user entered valid info (mail+password)
						// call to get the number of places
						else {
							JSONArray jsonarray = new JSONArray(response);
							JSONObject userdata = jsonarray.getJSONObject(0);
							// Runs on this worker, so the blocking delete request stays off the UI
							// thread.
							if (!account.equals(""))
								deleteAccountOnline(account);
							// get shared preferences to be modified
							SharedPreferences.Editor prefsEditor = pref.edit();
							prefsEditor.putBoolean("Account_preference", true);
							prefsEditor.putString("UserMail",
									userdata.getString("usermail"));
							prefsEditor.putString("UserName",
									userdata.getString("username"));
							prefsEditor.putString("UserPassword",
									userdata.getString("password"));
							prefsEditor.commit();

							handler.sendEmptyMessage(EXISTING_USER_OK);

						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(CONNECTION_ERROR);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						Log.e("error", e.toString());

						handler.sendEmptyMessage(CONNECTION_ERROR);

					} catch (IOException e) {
						handler.sendEmptyMessage(CONNECTION_ERROR);

					} catch (URISyntaxException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(CONNECTION_ERROR);
					}
				}
			};

			thread.start();

		}

	}

	// get number of places online from user info
	public void getPlacesCount(final String mail) {
		// Stores the reply in countPlaces and the mail in email before sending DOWNLOAD_MESSAGE,
		// so showDownloadDialog and downloadUserPlaces both see them. Only network errors send
		// CONNECTION_ERROR.
		progressDialog = ProgressDialog.show(LoginActivity.this, "",
				getString(R.string.user_found_message), true);

		// new Thread to get the number of places from the user
		Thread thread = new Thread() {
			public void run() {

				JSONObject jsonData = new JSONObject();

				DefaultHttpClient httpclient = new DefaultHttpClient();
				URI uri;
				try {
					// redirected to requete.php to call the PHP method
					// numberPlaces
					uri = new URI(urlRequest + "?do=numberPlaces");
					httpost.setURI(uri);
					jsonData.put("usermail", mail);
					StringEntity se = new StringEntity(jsonData.toString());
					httpost.setEntity(se);

					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					BasicResponseHandler responseHandler = new BasicResponseHandler();
					countPlaces = httpclient.execute(httpost, responseHandler);
					email = mail;
					handler.sendEmptyMessage(DOWNLOAD_MESSAGE);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}

	public void showDownloadDialog() {
		// countPlaces is the raw reply, and only the exact text 0 skips the prompt. Any other
		// reply, for example 12, is placed between the intro and end strings of the message.
		if (countPlaces.equals("0")) {
			Toast.makeText(getBaseContext(), getString(R.string.no_places),
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			// The message for downloading the places
			dialogGetPlaces.setTitle(R.string.download_title);
			dialogGetPlaces.setMessage(getString(R.string.download_message_intro)
							+ countPlaces
							+ getString(R.string.download_message_end));

			// if user wants to download its places, start downloading
			dialogGetPlaces.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.OK),
							new AlertDialog.OnClickListener() {

								public void onClick(DialogInterface dialog,int which) {
									downloadUserPlaces();
								}
							});

			// user doesn't want to download its places
			dialogGetPlaces.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.Cancel),
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									setResult(RESULT_OK);
									finish();
								}
							});

			dialogGetPlaces.show();
		}
	}

	public void downloadUserPlaces() {
		progressDialog = ProgressDialog.show(LoginActivity.this, "",
				getString(R.string.download_places), true);

		// new Thread to download the places of the user
		Thread thread = new Thread() {
			// Makes two requests on one client: getUserPlaces, whose array savePlaces stores, then
			// getUserTypes, whose array saveTypes stores. The second request reuses the same
			// StringEntity, so both send the usermail taken from email. A StringEntity can be sent
			// more than once.
			public void run() {

				JSONObject jsonData = new JSONObject();

				DefaultHttpClient httpclient = new DefaultHttpClient();
				URI uri;
				try {
					// redirected to requete.php to call the PHP method
					// getUserPlaces
					uri = new URI(urlRequest + "?do=getUserPlaces");
					httpost.setURI(uri);
					jsonData.put("usermail", email);
					StringEntity se = new StringEntity(jsonData.toString());
					httpost.setEntity(se);
					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");
					BasicResponseHandler responseHandler = new BasicResponseHandler();
					String response = httpclient
							.execute(httpost, responseHandler);
					JSONArray jsonarray = new JSONArray(response);
					savePlaces(jsonarray);

					// now get the used types in following requests
					// redirected to requete.php to call the PHP method
					// getUserTypes
					URI uriTypes;
					uriTypes = new URI(urlRequest + "?do=getUserTypes");
					httpost.setURI(uriTypes);
					httpost.setEntity(se);
					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");
					BasicResponseHandler responseHandlerTypes = new BasicResponseHandler();
					response = httpclient.execute(httpost, responseHandlerTypes);
					JSONArray arrayTypes = new JSONArray(response);

					saveTypes(arrayTypes);

					handler.sendEmptyMessage(PLACES_DOWNLOADED);

				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

		};

		thread.start();
	}

	// store locally
	public void savePlaces(JSONArray jsonarray) {
		// A record with a missing or mistyped field is skipped, because the catch sits inside the
		// loop. The server's _id, timestamp and phone are stored along with the place.
		db.open();
		for (int i = 0; i < jsonarray.length(); i++) {
			try {
				JSONObject jsonobject = jsonarray.getJSONObject(i);
				db.insertPlace(jsonobject.getString("name"),
						jsonobject.getString("type"),
						jsonobject.getInt("quality"),
						jsonobject.getInt("price"),
						jsonobject.getDouble("longitude"),
						jsonobject.getDouble("latitude"),
						jsonobject.getString("comments"),
						jsonobject.getString("address"),
						jsonobject.getString("address_city"), jsonobject
								.getInt("_id"), jsonobject
								.getString("timestamp"), jsonobject
								.getString("phone"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// build the tags from the used types
		Cursor cursorTypes = db.getUsedTypes();

		// Column 1 of each used-type row is a comma-separated list. It is split into tags and
		// passed back with the type to db.addTagfromType.
		cursorTypes.moveToFirst();
		String type, array[];
		for (int i = 0; i < cursorTypes.getCount(); i++) {
			type = cursorTypes.getString(1);
			array = createTagsArray(type);
			db.addTagfromType(type, array);
			cursorTypes.moveToNext();
		}
		db.close();

	}

	// save types to DBAdapter
	public void saveTypes(JSONArray jsonarray) {
		// store the types of locations recovered
		db.open();
		// Only types for which db.testSharedType returns false get a type setting with the value
		// true. A bad record is skipped and the loop continues.
		for (int i = 0; i < jsonarray.length(); i++) {
			try {
				JSONObject jsonobject = jsonarray.getJSONObject(i);
				if (!db.testSharedType(jsonobject.getString("type")))
					db.addSetting("type", jsonobject.getString("type"), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void savePasswordOnline(final String password, final String usermail) {
		// Hashes the password with md5 before sending it with the mail to changePassword, and
		// stores the raw reply in changePassword before CHANGE_PASSWORD. Only network errors send
		// CONNECTION_ERROR.
		progressDialog = ProgressDialog.show(LoginActivity.this, "",
				getString(R.string.saving_password_online), true);

		// new thread to save the password
		Thread thread = new Thread() {
			public void run() {

				JSONObject jsonData = new JSONObject();

				DefaultHttpClient httpclient = new DefaultHttpClient();
				URI uri;
				try {
					uri = new URI(urlRequest + "?do=changePassword");
					httpost.setURI(uri);
					// hash the password
					String hash = md5(password);
					// convert user info as a JSON object
					jsonData.put("password", hash);
					jsonData.put("usermail", usermail);
					StringEntity se = new StringEntity(jsonData.toString());
					httpost.setEntity(se);

					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");

					BasicResponseHandler responseHandler = new BasicResponseHandler();
					changePassword = httpclient.execute(httpost,
							responseHandler);
					handler.sendEmptyMessage(CHANGE_PASSWORD);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}

	// delete the current user's data
	public void deleteAccountOnline(String usermail) {
		// A blocking GET, with the mail URL-encoded by Uri.encode so characters such as + survive
		// in the query. It is called only from worker threads; the response is ignored and errors
		// are printed.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(
				BuildConfig.SERVER + "/deleteaccount.php?usermail="
						+ Uri.encode(usermail));
		try {
			httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Remove Space after comma, used for tags names
	public String[] createTagsArray(String tags) {
		// Splits on commas and drops one leading space per piece. For example, "food, bar,  pub"
		// gives food, bar and a pub entry that still has one leading space.
		String[] array = tags.split(",");
		for (int i = 0; i < array.length; i++) {
			if (array[i] != " ") {
				if (array[i].startsWith(" "))
					array[i] = array[i].substring(1);
			}

		}
		return array;
	}

	private JSONObject createJSON(ListView list, String usermail) {
		// Builds {"usermail": mail, "tags": [{"tag": name, "private": 1 or 0}, ...]} with one
		// entry per list row, in list order. A row that fails to serialize is left out.
		JSONObject json = new JSONObject();
		JSONArray jsonArr = new JSONArray();

		for (int i = 0; i < list.getCount(); i++) {
			JSONObject jsonTemp = new JSONObject();
			try {
				jsonTemp.put("tag", list.getItemAtPosition(i).toString());
				if (list.isItemChecked(i))
					jsonTemp.put("private", 1);
				else
					jsonTemp.put("private", 0);
				jsonArr.put(jsonTemp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			json.put("usermail", usermail);
			json.put("tags", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}

	// send the private tag settings online
	public void makeChangeOnline(final JSONObject json)
			throws ClientProtocolException, IOException, URISyntaxException {

		// Uses its own HttpPost and a client with a 10 second connect timeout and a 15 second
		// socket timeout, since these params take milliseconds. The reply is only logged. Network
		// and URI errors propagate to the upload thread, which turns them into CONNECTION_ERROR.
		HttpPost httpost = new HttpPost("");

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		URI uri;

		uri = new URI(BuildConfig.SERVER + "/app/post_tag_setting.php?data=true");
		httpost.setURI(uri);

		StringEntity se = new StringEntity(json.toString());
		httpost.setEntity(se);

		httpost.setHeader("Accept", "application/json");
		httpost.setHeader("Content-type", "application/json");

		BasicResponseHandler responseHandler = new BasicResponseHandler();
		String response = httpclient.execute(httpost, responseHandler).toString();
		Log.d("makeChange", response);

	}

	// This is only used to hash passwords
	public static final String md5(final String s) {
		// Hashes the bytes of s in the platform default charset. Each of the 16 digest bytes is
		// masked to 0..255 and padded to two hex digits, so 0x0A gives a and then 0a, and a result
		// is 32 lowercase characters. If MD5 is unavailable, the empty string is returned.
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	// google sign in stuff
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Stored for the sign-in button, which starts this result's resolution when pressed.
		mConnectionResult = result;
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// check whether the Google user already has an account online
		Person user = mPlusClient.getCurrentPerson();
		// getCurrentPerson may return null, and then no check is made. Otherwise the account name
		// becomes email, which the sign-up thread and downloadUserPlaces read later.
		if (user != null) {
			email = mPlusClient.getAccountName();

			checkGoogleOnline(email, user.getId(), user.getDisplayName());

		}

	}

}
