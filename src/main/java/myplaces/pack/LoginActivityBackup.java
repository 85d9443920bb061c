/*
 * Manages the user's online account for the places app. With no stored email it opens only
 * dialogs, letting the user create an account or sign in; otherwise it shows a profile screen with
 * actions to switch account, rename, or change password. Network calls run on background threads
 * that post an integer code to one handler, which dismisses the progress dialog and picks the next
 * UI step; results pass back through fields such as changePassword, changeDisplay and countPlaces.
 * Email, name and password hash live in default shared preferences under UserMail, UserName and
 * UserPassword. Sign-in chains handler codes 3, 4 and 5 through testUser, numberPlaces and
 * getUserPlaces/getUserTypes.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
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

public class LoginActivityBackup extends Activity {
   /**
    * account mirrors the stored UserMail; an empty string means no account, and it decides whether
    * the choice dialog acts directly or first shows the delete warning. countPlaces keeps the raw
    * numberPlaces reply for showDownloadDialog.
    */
   String account, countPlaces;
   TextView OldPassword, displayPassword, NewPassword1, NewPassword2, accountText, displayText, DisplayName;
   EditText EditUsernameNew, EditUseremailNew, EditPassword1, EditPassword2, EditUserMailExisting, EditPasswordExisting;
   Button buttonModify;
   ImageView modifyNameImage, modifyPasswordImage;
   AlertDialog.Builder builderNew, builderExisting, builderDisplay, builderChangePassword;
   SharedPreferences pref;
   DBAdapter db;
   /**
    * A single request object reused by addUserOnline, addWeb and the worker threads; every user
    * resets URI, entity and headers before executing it, so no earlier body is carried over.
    */
   HttpPost httpost = new HttpPost("");
   ProgressDialog progressDialog;
   Handler handler;
   String requestTypes;
   String[] sharedTypes;
   /**
    * Account checks, counts and downloads go to the requete endpoint with a do= action in the
    * query; bulk place upload goes to the post endpoint.
    */
   String urlRequest = BuildConfig.SERVER + "/app/v5_0_4/requete.php";
   String urlPost = BuildConfig.SERVER + "/app/v5_0_2/post.php";
   /**
    * Reply bodies of the password and display-name requests, written by worker threads and read by
    * the handler for codes 6 and CHANGE_NAME. oldUserMail records the email that was active when
    * the choice dialog was opened.
    */
   String changePassword = "", changeDisplay = "",oldUserMail = "";
   /**
    * Handler codes: DIALOG_DISMISS is 0, codes 1 to 6 are written as literals, and
    * CONNECTION_ERROR and CHANGE_NAME take 7 and 8, so no two meanings share a value.
    */
   int DIALOG_DISMISS = 0;
   private AlertDialog.Builder builderShareTypes;
   private AlertDialog alertDialogShareTypes, alertDialogChangePassword;
   private AlertDialog alertDialog_info;
   /**
    * Each dialog object is configured again on every show, so setButton replaces the earlier
    * action rather than adding one; dialogNew and dialogExisting are recreated from their builders
    * whenever the choice dialog is used.
    */
   private AlertDialog dialogChoice, dialogNew, dialogExisting, dialogGetPlaces, dialogDisplay, dialogDeleteAccount;
   int CONNECTION_ERROR = 7, CHANGE_NAME = 8;
   
   @Override   
   protected void onResume() {
      // Re-reads preferences so labels show changes made while another screen was in front.
      updateValues();  
      super.onResume();
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      db = new DBAdapter(this);
      
      pref = PreferenceManager.getDefaultSharedPreferences(this);
      // The stored email decides the whole screen: empty means account dialogs over a bare
      // activity, non-empty means the profile layout.
      account = pref.getString("UserMail", "");
      alertDialog_info = new AlertDialog.Builder(this).create();
      dialogChoice = new AlertDialog.Builder(this).create();
      dialogGetPlaces = new AlertDialog.Builder(this).create();
      dialogDeleteAccount = new AlertDialog.Builder(this).create();
      builderShareTypes = new AlertDialog.Builder(this);
      // Created on the UI thread, so handleMessage runs there; worker threads only post codes and
      // all dialogs and toasts happen here. Every branch dismisses progressDialog, so a code must
      // only be sent after a progress dialog was shown.
      handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            // Code 0 ends the upload that follows account creation and closes the activity.
            if (msg.what == DIALOG_DISMISS) {
               progressDialog.dismiss();
               finish();
            }
            else if (msg.what == 1) {  
               progressDialog.dismiss();                  
               Toast.makeText(getBaseContext(), getString(R.string.error_info_user), Toast.LENGTH_SHORT).show();
               checkExistingUser();   
            }
            else if (msg.what == 2) {  
               progressDialog.dismiss();                  
               Toast.makeText(getBaseContext(), getString(R.string.error_info_user), Toast.LENGTH_SHORT).show();
               checkExistingUser();   
            }
            else if (msg.what == 3) {  
               progressDialog.dismiss();                  
               getPlacesCount();
            }
            else if (msg.what == 4) {  
               progressDialog.dismiss();              	
               showDownloadDialog();   
            }
            else if (msg.what == 5) {  
               progressDialog.dismiss();                  
               finish();   
            }
            else if (msg.what == 6) {  
               progressDialog.dismiss();  
               int changedOk = 0;
               if (!changePassword.equals("")) changedOk++;
               if (!changePassword.equals("0")) changedOk++;
               if (changedOk==2) {               
               	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
               	prefsEditor.putString("UserPassword", md5(NewPassword1.getText().toString()));
               	prefsEditor.commit();
               	updateValues();
               	Toast.makeText(getBaseContext(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
               	}
               else Toast.makeText(getBaseContext(), getString(R.string.password_not_changed), Toast.LENGTH_LONG).show();  
            }
            // A separate if rather than part of the chain above, but codes 0 to 6 never equal 7,
            // so each message still runs one branch.
            if (msg.what == CONNECTION_ERROR) {
        		progressDialog.dismiss();  
        		Toast.makeText(getBaseContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        		finish();
        	}
            else if (msg.what == CHANGE_NAME) {  
               progressDialog.dismiss();  
               int changedOk = 0;
               if (!changeDisplay.equals("")) changedOk++;
               if (!changeDisplay.equals("0")) changedOk++;
               if (changedOk==2) {               
               	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
               	prefsEditor.putString("UserName", DisplayName.getText().toString());
               	prefsEditor.commit();
               	updateValues();
               	Toast.makeText(getBaseContext(), getString(R.string.name_changed), Toast.LENGTH_SHORT).show();
               	}
               else Toast.makeText(getBaseContext(), getString(R.string.name_not_changed), Toast.LENGTH_LONG).show();  
            }
         }
      };
         
      // load a view layout in pop-up window to change password
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
      // Built once; showPasswordDialog only reconfigures and reshows this dialog, looking its
      // fields up again after each show.
      View layoutChangePassword = inflater.inflate(R.layout.change_password, (ViewGroup) findViewById(R.id.layout_root));
      builderChangePassword = new AlertDialog.Builder(this);
      builderChangePassword.setView(layoutChangePassword);
      alertDialogChangePassword = builderChangePassword.create();
      
      // load a view layout in pop-up window for existing user
      LayoutInflater inflaterExisting = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
      // Only the builder is kept; showChoiceDialog creates dialogExisting from it, and every
      // creation shows this same inflated view.
      View layoutExisting = inflaterExisting.inflate(R.layout.login_existing, (ViewGroup) findViewById(R.id.layout_root_existing));
      builderExisting = new AlertDialog.Builder(this);
      builderExisting.setView(layoutExisting);
      
      // load a view layout in pop-up window for changing display name
      LayoutInflater inflaterDisplay = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
      View layoutDisplayName = inflaterDisplay.inflate(R.layout.change_display_name, (ViewGroup) findViewById(R.id.layout_root_display));
      builderDisplay = new AlertDialog.Builder(this);
      builderDisplay.setView(layoutDisplayName);
      dialogDisplay = builderDisplay.create();
      
      // load a view layout in pop-up window for new user
      View layoutNew = inflater.inflate(R.layout.login, (ViewGroup) findViewById(R.id.layout_root));
      builderNew = new AlertDialog.Builder(this);
      builderNew.setView(layoutNew);
      
      // With no account no layout is set, so accountText stays null, which updateValues checks
      // before touching the labels.
      if (account.equals("")) {
    	  oldUserMail="";
    	  showChoiceDialog();
      }
      else {
    	  setContentView(R.layout.user_profile);
    	  accountText =(TextView) findViewById(R.id.profile_account_name);
    	  accountText.setText(pref.getString("UserMail", ""));
    	  displayText =(TextView) findViewById(R.id.user_display_name);
    	  displayText.setText(pref.getString("UserName", ""));
    	  displayPassword =(TextView) findViewById(R.id.user_password_profile);
    	  // Shows the stored MD5 hex string, since the typed password itself is never saved.
    	  displayPassword.setText(pref.getString("UserPassword", ""));
    	  buttonModify = (Button) findViewById(R.id.ChangeAccount);
    	  buttonModify.setOnClickListener(new View.OnClickListener() {
    		  public void onClick(View v) {
    			  // account stays set here, so the choice dialog routes both options through the
    			  // delete warning first.
    			  oldUserMail = pref.getString("UserMail", "");
    			  showChoiceDialog();
    		  }
    	  });
    	  modifyNameImage = (ImageView) findViewById(R.id.button_change_name);
    	  modifyNameImage.setOnClickListener(new View.OnClickListener() {
    		  public void onClick(View v) {
    			  showDisplayDialog();
    		  }
    	  });
    	  modifyPasswordImage = (ImageView) findViewById(R.id.buttonChangePassword);
    	  modifyPasswordImage.setOnClickListener(new View.OnClickListener() {
    		  public void onClick(View v) {
    			  showPasswordDialog();
    		  }
    	  });
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      // menu_back supplies the Home item handled below.
      inflater.inflate(R.menu.menu_back, menu);
      return true;
   }
   
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
         case R.id.Home:
            // FLAG_ACTIVITY_CLEAR_TOP drops the activities above an existing MyPlaces instead of
            // stacking a new one.
            Intent intent = new Intent(this, MyPlaces.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }
   
   public void updateValues(){
	   // Refreshing account on every call lets later checks in the choice dialog see an email
	   // saved after onCreate.
	   account = pref.getString("UserMail", "");
	   if (!account.equals("") && accountText != null) { // the choice dialog has no profile
		   accountText.setText(pref.getString("UserMail", ""));
		   displayText.setText(pref.getString("UserName", ""));
		   displayPassword.setText(pref.getString("UserPassword", ""));
	   }
   }
   public void addNewUser() {     
      // dialogNew must already have been created by showChoiceDialog. The field references are
      // taken after show() because the dialog's views can only be found once it is shown; the
      // click handler reads them later.
      dialogNew.setTitle(R.string.dialog_new_title);
      dialogNew.setCancelable(false);
      dialogNew.setButton(getResources().getString(R.string.create_account), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {            
            
            // Check errors for new user
            Boolean errorTest=false;
            String message ="";
            // Every problem is collected into one message instead of stopping at the first; for
            // example an empty name plus mismatched passwords gives two lines followed by the
            // PleaseCorrect line.
            if (EditUsernameNew.getText().toString().equals("")) {
               message+=getString(R.string.no_username_entered)+'\n';
               errorTest = true;
            }
            if (EditUseremailNew.getText().toString().equals("")) {
               message+=getString(R.string.no_email_entered)+'\n';
               errorTest = true;
            }
            if (EditPassword1.getText().toString().equals("")) {
               message+=getString(R.string.no_password_entered)+'\n';
               errorTest = true;
            }
            if (!EditPassword2.getText().toString().equals(EditPassword1.getText().toString())) {
               message+=getString(R.string.different_passwords)+'\n';
               errorTest = true;
            }
            if (errorTest) {
               message+=getString(R.string.PleaseCorrect);
               // The alert's OK calls addNewUser again, reopening the same view with the entered
               // text kept.
               showAlertInfoNew(message);
            }
            else {
               // Captured before preferences are overwritten, so the thread deletes the previous
               // online account and not the new one.
               final String oldAccount = account;
              SharedPreferences.Editor prefsEditor = pref.edit();               
               prefsEditor.putString("UserMail", EditUseremailNew.getText().toString());
               prefsEditor.putString("UserName", EditUsernameNew.getText().toString());
               prefsEditor.putString("UserPassword", md5(EditPassword1.getText().toString()));
               // commit() writes synchronously, so UserMail already holds the new email when the
               // thread and AddPlacesOnline start.
               prefsEditor.commit();
               // Delete then add run in order on one background thread, while the tag dialog below
               // opens on the UI thread at the same time without waiting for them.
               new Thread() {
                  public void run() {
                     if(!oldAccount.equals("")) deleteAccountOnline(oldAccount);
                     addUserOnline();
                  }
               }.start();
               AddPlacesOnline(EditUseremailNew.getText().toString());
            }
         }
      });
      // Cancel leaves the activity entirely; preferences are untouched because nothing was saved
      // yet.
      dialogNew.setButton2(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            finish();
         }
      });
      dialogNew.show();
      // Looked up after show(); the click handler and addUserOnline read these fields.
      EditUsernameNew = (EditText) dialogNew.findViewById(R.id.username_edit);
      EditUseremailNew = (EditText) dialogNew.findViewById(R.id.email_edit);
      EditPassword1 = (EditText) dialogNew.findViewById(R.id.password1_edit);
      EditPassword2 = (EditText) dialogNew.findViewById(R.id.password2_edit);
   }
   
   public void addUserOnline() {
      // Posts {password, usermail, username} to do=addUser, reading straight from the new-user
      // dialog fields. The password is sent as the same MD5 hex stored locally. The reply is not
      // used, and every failure is only logged, so nothing reports success or failure to the
      // screen.
      JSONObject jsonData = new JSONObject();
      HttpClient httpclient = new DefaultHttpClient();
      try {         
         URI uri = new URI(urlRequest+ "?do=addUser");         
         httpost.setURI(uri);         
         String hash = md5(EditPassword1.getText().toString());
         jsonData.put("password", hash);
         jsonData.put("usermail", EditUseremailNew.getText().toString());
         jsonData.put("username", EditUsernameNew.getText().toString());         
         StringEntity se = new StringEntity(jsonData.toString());         
         httpost.setEntity(se); 
         httpost.setHeader("Accept", "application/json");
         httpost.setHeader("Content-type", "application/json");         
         ResponseHandler<String> responseHandler = new BasicResponseHandler();
         // BasicResponseHandler throws HttpResponseException, a ClientProtocolException, for
         // status 300 and above, so a rejected request ends in that catch.
         String response = httpclient.execute(httpost, responseHandler);
      } catch(JSONException e1) {         e1.printStackTrace();      } 
      catch (UnsupportedEncodingException e) {         e.printStackTrace();      } 
      catch (ClientProtocolException e) {         e.printStackTrace();      } 
      catch (IOException e) {         e.printStackTrace();
	   } 
      catch (URISyntaxException e) {         e.printStackTrace();      }
   }
   
   public void AddPlacesOnline(final String usermail) {
	   // After account creation, lets the user mark each local tag private before the tag settings
	   // and places go online for usermail. With no tags it finishes at once; otherwise the
	   // activity stays open until the worker posts DIALOG_DISMISS.
	   db.open();
	   Cursor tags =  db.getTags();
	   
	   if (tags.getCount()!=0) {
		   // Parallel arrays indexed by cursor row; every box starts unchecked, so a tag stays
		   // public unless ticked.
		   String[] tags_list = new String[tags.getCount()];
	       boolean[] check_list = new boolean[tags.getCount()];
	       tags.moveToFirst();
	       for(int i=0;i<tags.getCount();i++){
	    	   tags_list[i] = tags.getString(tags.getColumnIndex("tag"));
	    	   check_list[i] = false;
	    	   tags.moveToNext();
	       }
	       
	       builderShareTypes.setIcon(R.drawable.ic_menu_allfriends);
	       builderShareTypes.setTitle("Select tags to set as private");
	       // No click listener: checked states are read from the ListView when OK is pressed.
	       builderShareTypes.setMultiChoiceItems(tags_list, check_list, null);

	       builderShareTypes.setPositiveButton(
	    		   "OK", 
	    		   new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int which) {
	    				   // alertDialogShareTypes is assigned before show(), so it is set by the
	    				   // time OK can be pressed.
	    				   ListView list =  alertDialogShareTypes.getListView();
	    				   Toast.makeText(LoginActivityBackup.this, "count: " + list.getCount(), Toast.LENGTH_SHORT).show();
	    				   for (int i = 0; i < list.getCount (); i++) {
	    					   // Each tag's private flag is stored locally, in list order, before
	    					   // anything is sent.
	    					   db.addTagSetting(
                                      list.getItemAtPosition(i).toString(), 
                                      list.isItemChecked (i)
	    							  );
                         }
	    				   // Built on the UI thread because it reads the ListView, which the
	    				   // worker thread must not touch.
	    				   final JSONObject json = createJSON(list, usermail);
	    				   progressDialog = ProgressDialog.show(LoginActivityBackup.this, "", "Updating your data... Please wait", true);
	                       Thread thread = new Thread() {
	                          public void run() {
	                             try { 
	                            	// Tag settings go first; then the places chosen by
	                            	// getSelectPlaces are converted and posted to the post
	                            	// endpoint with data=true.
	                            	makeChangeOnline(json);  
	                            	Cursor placesAdd = db.getSelectPlaces(requestTypes);
	                         	    JSONArray placesArray = CreateArray(placesAdd, usermail);
	                         	    Log.d("json",placesArray.toString());
	                         	    addWeb(urlPost,"?data=true", placesArray);	                         	     
	                             } catch (ClientProtocolException e) {
	                                e.printStackTrace();
	                                // After any of these errors the code still reaches the
	                                // DIALOG_DISMISS line, so the handler receives both messages
	                                // in turn.
	                                handler.sendEmptyMessage(CONNECTION_ERROR);
	                             } catch (IOException e) {	                                
	                                 e.printStackTrace();
	                                 handler.sendEmptyMessage(CONNECTION_ERROR);
	                            }  catch (URISyntaxException e1) {
	                                e1.printStackTrace();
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
	    		   }
	    				   );
	       alertDialogShareTypes = builderShareTypes.create();
	       alertDialogShareTypes.show();   
	   }
	   else {
		   // With no tags there is nothing to classify; the account thread started by addNewUser
		   // still runs on its own.
		   Toast.makeText(getBaseContext(), "Your account has been added online", Toast.LENGTH_SHORT).show();
		   finish();
	   }
   }
   /**
    * Converts every cursor row to a JSON object, reading columns 1 to 9 by position and skipping
    * column 0, then adds usermail to each. A 3-row cursor gives a 3-element array; an empty cursor
    * fails moveToFirst and returns the empty array. The column order must match what
    * getSelectPlaces returns.
    */
   public JSONArray CreateArray(Cursor c,String usermail) throws JSONException{  
	    			     
	    JSONArray array = new JSONArray();	    
	    if(c.moveToFirst()){
	    	int count = c.getCount();
	    	// The index only counts rows from 1 to count; the row itself advances through
	    	// moveToNext.
	    	for(int i=1;i<=count;i++){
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
	    }
	    else return array;
	  }
   /**
    * Wraps the array as {"mydata": [...]} and posts it to URLstring plus parameters, for example
    * urlPost with ?data=true. Returns the reply body, or null when wrapping fails; network and URI
    * errors reach the caller.
    */
   public Object addWeb(String URLstring, String parameters, JSONArray array) throws ClientProtocolException, IOException, URISyntaxException{
		HttpClient httpclient = new DefaultHttpClient();
		URI uri = new URI(URLstring + parameters);
		httpost.setURI(uri);
		JSONObject json = new JSONObject();
		Object response = null;
		try {
			json.put("mydata", array);
			StringEntity se = new StringEntity(json.toString());
			httpost.setEntity(se); 
		    httpost.setHeader("Accept", "application/json");
		    httpost.setHeader("Content-type", "application/json");
		    ResponseHandler<?> responseHandler = new BasicResponseHandler();
		    response = httpclient.execute(httpost, responseHandler);	 
		    }catch(JSONException e) {e.printStackTrace();}
	return response;	
	 }
   
   public void showAlertInfoNew(String message) {
      // alertDialog_info is shared by all four error alerts; each call replaces title, message and
      // OK action, so the latest caller decides where OK leads. It is not cancelable, so OK is the
      // only way out; here it reopens the new-user dialog.
      alertDialog_info.setTitle(R.string.error);
      alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialog_info.setCancelable(false);
      alertDialog_info.setMessage(message);
      alertDialog_info.setButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            addNewUser();
         }
      });
      alertDialog_info.show();
   }
   
   public void showAlertInfoExisting(String message) {
      // OK returns to the sign-in dialog so the user can correct the fields.
      alertDialog_info.setTitle(R.string.error);
      alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialog_info.setCancelable(false);
      alertDialog_info.setMessage(message);
      alertDialog_info.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            checkExistingUser();
         }
      });
      alertDialog_info.show();
   }
   
   public void showAlertInfoChangePassword(String message) {
      // OK reopens the password dialog, whose fields still hold the previous entries.
      alertDialog_info.setTitle("Error");
      alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialog_info.setCancelable(false);
      alertDialog_info.setMessage(message);
      alertDialog_info.setButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            showPasswordDialog();
         }
      });
      alertDialog_info.show();
   }
   
   public void showAlertInfoDisplayName() {
      // Used only for an empty name; OK reopens the rename dialog.
      alertDialog_info.setTitle("Error");
      alertDialog_info.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialog_info.setCancelable(false);
      alertDialog_info.setMessage(getString(R.string.empty_text));
      alertDialog_info.setButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            showDisplayDialog();
         }
      });
      alertDialog_info.show();
   }
   
   public void showAlertDialogDeleteAccount(final int choice) {
	  // Warns before an existing account is replaced; choice 0 continues to account creation, 1 to
	  // sign-in, and any other value does nothing. Cancel only dismisses, leaving the profile as
	  // it was.
	  dialogDeleteAccount.setIcon(android.R.drawable.ic_dialog_alert);
	  dialogDeleteAccount.setTitle(R.string.delete_existing_title); 
	  dialogDeleteAccount.setMessage(getString(R.string.delete_existing_message));
	  dialogDeleteAccount.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	if (choice==0) addNewUser();
	        	else if (choice==1) checkExistingUser();    	         
	         }
	      });
	  dialogDeleteAccount.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();   
	         }
	      });
	  dialogDeleteAccount.show();
   }
   
   public void showDisplayDialog() { 
      // An empty name shows an error that reopens this dialog, a name equal to the stored UserName
      // just closes it, and anything else is sent online. DisplayName is found after show() so the
      // click handler and the handler's CHANGE_NAME branch can read it.
      dialogDisplay.setTitle(R.string.title_display_name);
      dialogDisplay.setCancelable(true);
      dialogDisplay.setButton(getString(R.string.Modify), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
               if (DisplayName.getText().toString().equals("")) {
                  showAlertInfoDisplayName();
               }
               else if (DisplayName.getText().toString().equals(pref.getString("UserName", ""))) dialog.dismiss();
               else saveDisplayName(DisplayName.getText().toString(), pref.getString("UserMail", ""));  
         }
      });
      dialogDisplay.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      dialogDisplay.show();
      DisplayName = (EditText) dialogDisplay.findViewById(R.id.new_display);
   }
   
   public void saveDisplayName(final String username, final String usermail) {
      // Posts {username, usermail} to do=changeDisplayName on a worker thread; network errors post
      // CONNECTION_ERROR, while JSON, encoding and URI errors are only logged.
      progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_name_online), true);
      Thread thread = new Thread() {
         public void run() {
            JSONObject jsonData = new JSONObject();
            HttpClient httpclient = new DefaultHttpClient();
            try {               
               URI uri = new URI(urlRequest + "?do=changeDisplayName");               
               httpost.setURI(uri);
               jsonData.put("username", username); 
               jsonData.put("usermail", usermail);
               StringEntity se = new StringEntity(jsonData.toString());               
               httpost.setEntity(se); 
               httpost.setHeader("Accept", "application/json");
               httpost.setHeader("Content-type", "application/json");               
               ResponseHandler<String> responseHandler = new BasicResponseHandler();
               // The field is written before the message is posted, so the handler reads this
               // reply.
               changeDisplay = httpclient.execute(httpost, responseHandler);
               handler.sendEmptyMessage(CHANGE_NAME);               
            } catch(JSONException e1) {
               e1.printStackTrace();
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
   
   public void showPasswordDialog() {
      // Checks accumulate into one message; the old password is compared as MD5 hex with the
      // stored UserPassword, so typing the right old password yields the same 32-character hex and
      // passes. The new password is sent only when no check added text.
      alertDialogChangePassword.setTitle(R.string.NewPasswordTitle);
      alertDialogChangePassword.setCancelable(false);
      alertDialogChangePassword.setButton(getString(R.string.Modify), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            String message ="";
            // A local name for the same default preferences the field pref points to.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginActivityBackup.this);
            String realOldPassword = pref.getString("UserPassword", "");
            // The wrong-password test runs only when the old field is filled, so an empty entry
            // produces one line instead of two.
            if (OldPassword.getText().toString().equals("")) {
               message+=getString(R.string.OldPasswordEmpty)+"\n";
            }
            else if (!md5(OldPassword.getText().toString()).equals(realOldPassword)) {
               message+=getString(R.string.WrongPassword)+"\n";
            }
            if (NewPassword1.getText().toString().equals("")) {
               message+=getString(R.string.NewPassword1Empty)+"\n";
            }
            if (NewPassword2.getText().toString().equals("")) {
               message+=getString(R.string.NewPassword2Empty)+"\n";
            }
            if (!NewPassword1.getText().toString().equals(NewPassword2.getText().toString())) {
               message+=getString(R.string.DifferentPassword)+"\n";
            }
            if (message!="") {
               message+="\n"+getString(R.string.PleaseCorrect);
               showAlertInfoChangePassword(message);
            }
            else {
               // The plain new password is passed on and hashed inside savePasswordOnline;
               // UserMail identifies the account.
               savePasswordOnline(NewPassword1.getText().toString(), pref.getString("UserMail", ""));
               dialog.cancel();
            }
         }
      });
      alertDialogChangePassword.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      alertDialogChangePassword.show();
      OldPassword = (TextView) alertDialogChangePassword.findViewById(R.id.old_password);
      NewPassword1 = (TextView) alertDialogChangePassword.findViewById(R.id.new_password1);
      NewPassword2 = (TextView) alertDialogChangePassword.findViewById(R.id.new_password2);
   }
   
   public void showChoiceDialog() {
      // New-user and existing-user buttons recreate their dialog from the builder before use; when
      // an account exists they go through the delete warning. Cancel finishes only when there is
      // no account, since then no profile screen lies underneath.
      dialogChoice.setIcon(android.R.drawable.ic_dialog_alert);      
      dialogChoice.setTitle(R.string.account_title);
      dialogChoice.setMessage(getString(R.string.account_message));      
      dialogChoice.setButton(getString(R.string.new_user), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // Must happen before addNewUser, which configures dialogNew.
            dialogNew = builderNew.create();
            if (account.equals("")) addNewUser();
            else showAlertDialogDeleteAccount(0);
         }
      });
      dialogChoice.setButton2(getString(R.string.existing_user), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialogExisting = builderExisting.create();
            if (account.equals("")) checkExistingUser();            
            else showAlertDialogDeleteAccount(1);
         }
      });
      dialogChoice.setButton3(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();  
            if (account.equals(""))finish();
         }
      });      
      dialogChoice.setCancelable(false);
      dialogChoice.show();     
   }
   
   public void checkExistingUser() {      
      // Reused by handler codes 1 and 2 and by the error alert, always on the last dialogExisting
      // created, so typed text remains. Cancel writes Account_preference as false and closes the
      // activity; field lookups happen after show().
      dialogExisting.setIcon(android.R.drawable.ic_dialog_info);
      dialogExisting.setTitle(getString(R.string.account_authentification)); 
      dialogExisting.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            checkExistingUserInformation();                 
         }
      });
      dialogExisting.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("Account_preference", false);
			prefsEditor.commit();   
            finish();
         }
      });
      dialogExisting.setCancelable(false);
      dialogExisting.show();
      EditUserMailExisting = (EditText) dialogExisting.findViewById(R.id.email_existing);
      EditPasswordExisting = (EditText) dialogExisting.findViewById(R.id.password_existing);
   }
   
   public void checkExistingUserInformation() {      
      // Checks the fields locally, then posts {password as MD5 hex, usermail} to do=testUser on a
      // worker thread. A null body sends code 2, the text null sends code 1, and anything else is
      // read as a JSON array whose first element is the user record.
      String error_message = "";
      if (EditUserMailExisting.getText().toString().equals("")) {
         // Plain assignment because the message is still empty here; the password check appends.
         error_message = getString(R.string.no_email_entered)+'\n';
      }
      if (EditPasswordExisting.getText().toString().equals("")) {
         error_message+= getString(R.string.no_password_entered)+'\n';
      }
    
      if (!error_message.equals("")) {
         error_message += getString(R.string.PleaseCorrect);
         showAlertInfoExisting(error_message);
      }
      else {
    	  progressDialog = ProgressDialog.show(this, "", getString(R.string.authentification_online), true);
    	  Thread thread = new Thread() {
    		  public void run() {
    			  JSONObject jsonData = new JSONObject();
    			  HttpClient httpclient = new DefaultHttpClient();
    			  try {
    				  URI uri = new URI(urlRequest + "?do=testUser");               
    				  httpost.setURI(uri);
    				  String hash = md5(EditPasswordExisting.getText().toString());
    				  jsonData.put("password", hash);
    				  jsonData.put("usermail", EditUserMailExisting.getText().toString());
    				  StringEntity se = new StringEntity(jsonData.toString());               
    				  httpost.setEntity(se); 
    				  httpost.setHeader("Accept", "application/json");
    				  httpost.setHeader("Content-type", "application/json");               
    				  ResponseHandler<String> responseHandler = new BasicResponseHandler();
    				  final String response = httpclient.execute(httpost, responseHandler);            

    				  if (response==null) {
    					  handler.sendEmptyMessage(2);  
    				  }
    				  else if (response.equals("null")) {
    					  handler.sendEmptyMessage(1);
    				  }
    				  else {
    					  // Only element 0 is used; a reply that is not a JSON array throws
    					  // JSONException, which posts CONNECTION_ERROR.
    					  JSONObject json = new JSONArray(response).getJSONObject(0);
    					  // The earlier account is deleted online before the new values overwrite
    					  // it locally; account holds whatever was read at onCreate or the last
    					  // updateValues.
    					  if (!account.equals("")) deleteAccountOnline(account);
    					  SharedPreferences.Editor prefsEditor = pref.edit();
    					  prefsEditor.putString("UserMail", json.getString("usermail"));
    					  prefsEditor.putString("UserName", json.getString("username"));
    					  // The password value comes from the server record as sent and is stored
    					  // unchanged; showPasswordDialog later compares the MD5 of the typed old
    					  // password against it.
    					  prefsEditor.putString("UserPassword", json.getString("password")); 
    					  prefsEditor.commit();
    					  handler.sendEmptyMessage(3);
    				  }            
    			  }catch(JSONException e1){
    				  e1.printStackTrace();
    				  handler.sendEmptyMessage(CONNECTION_ERROR);
    			  }catch (UnsupportedEncodingException e){
    				  e.printStackTrace();
    			  }catch (ClientProtocolException e){
    				  e.printStackTrace();
            	      Log.e("error", e.toString());
    				  handler.sendEmptyMessage(CONNECTION_ERROR);
    			  }
    			  catch (IOException e){
    				  handler.sendEmptyMessage(CONNECTION_ERROR);
    			  }catch (URISyntaxException e){
           			  e.printStackTrace();
           			  handler.sendEmptyMessage(CONNECTION_ERROR);
           		  }
    		  }
    	  };
         
    	  thread.start();
      }
   }
   public void getPlacesCount() {
	      // Asks do=numberPlaces for the email typed in the sign-in dialog; the raw reply text
	      // lands in countPlaces before code 4 is posted.
	      progressDialog = ProgressDialog.show(this, "", getString(R.string.user_found_message), true);
	      Thread thread = new Thread() {
	         public void run() {
	            JSONObject jsonData = new JSONObject();
	            HttpClient httpclient = new DefaultHttpClient();
	            try {               
	               URI uri = new URI(urlRequest + "?do=numberPlaces");               
	               httpost.setURI(uri);
	               jsonData.put("usermail", EditUserMailExisting.getText().toString());
	               StringEntity se = new StringEntity(jsonData.toString());               
	               httpost.setEntity(se); 
	               httpost.setHeader("Accept", "application/json");
	               httpost.setHeader("Content-type", "application/json");               
	               ResponseHandler<String> responseHandler = new BasicResponseHandler();
	               countPlaces = httpclient.execute(httpost, responseHandler);               
	               
	               handler.sendEmptyMessage(4);               
	            } catch(JSONException e1) {
	               e1.printStackTrace();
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
	   // Only the exact reply 0 counts as no places; any other text, for example 12, is shown
	   // between the intro and end strings of the download message.
	   if ("0".equals(countPlaces)) {
		   Toast.makeText(getBaseContext(), getString(R.string.no_places), Toast.LENGTH_SHORT).show();
		   finish();
	   }
	   else {
	      dialogGetPlaces.setTitle(R.string.download_title);
	      dialogGetPlaces.setMessage(getString(R.string.download_message_intro)+countPlaces+getString(R.string.download_message_end));      
	      dialogGetPlaces.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	            downloadUserPlaces();
	         }
	      });
	      dialogGetPlaces.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	            finish();
	         }
	      });
	      dialogGetPlaces.show();
	   }
   }
   
   public void downloadUserPlaces() {
      // Two requests share one client and the request object: getUserPlaces then getUserTypes,
      // both carrying the same email body. Places are saved before types are fetched, and code 5
      // is posted only when both succeed.
      progressDialog = ProgressDialog.show(this, "", getString(R.string.download_places), true);      
      Thread thread = new Thread() {
         public void run() {
            JSONObject jsonData = new JSONObject();
            HttpClient httpclient = new DefaultHttpClient();
            try {               
               URI uri = new URI(urlRequest + "?do=getUserPlaces");               
               httpost.setURI(uri);
               jsonData.put("usermail", EditUserMailExisting.getText().toString());
               StringEntity se = new StringEntity(jsonData.toString());               
               httpost.setEntity(se); 
               httpost.setHeader("Accept", "application/json");
               httpost.setHeader("Content-type", "application/json");               
               ResponseHandler<String> responseHandler = new BasicResponseHandler();
               String response = httpclient.execute(httpost, responseHandler);            
               JSONArray jsonarray = new JSONArray(response);
               savePlaces(jsonarray);
               
               URI uriTypes = new URI(urlRequest + "?do=getUserTypes");
               httpost.setURI(uriTypes); 
               
               // A StringEntity holds its content in memory and is repeatable, so the same body
               // can be sent again for the second request.
               httpost.setEntity(se); 
               httpost.setHeader("Accept", "application/json");
               httpost.setHeader("Content-type", "application/json");               
               ResponseHandler<String> responseHandlerTypes = new BasicResponseHandler();
               response = httpclient.execute(httpost, responseHandlerTypes); 
               JSONArray arrayTypes = new JSONArray(response);
               saveTypes(arrayTypes);
               
        	   handler.sendEmptyMessage(5);
            } catch(JSONException e1) {
               e1.printStackTrace();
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
   
   public void savePlaces(JSONArray array) {
	   // Inserts each downloaded place; a malformed element is logged and skipped so the rest
	   // still import. Then every type from getUsedTypes is split into tags and passed to
	   // addTagfromType, for example food, bar giving food and bar.
	   db.open();
	   for (int i = 0; i < array.length(); i++) {
		   try {
			   JSONObject json = array.getJSONObject(i);
			   db.insertPlace(
					   json.getString("name"), 
					   json.getString("type"), 
					   json.getInt("quality"), 
					   json.getInt("price"), 
					   json.getDouble("longitude"), 
					   json.getDouble("latitude"), 
					   json.getString("comments"), 
					   json.getString("address"), 
					   json.getString("address_city"),  
					   json.getInt("_id"),
					   json.getString("timestamp"),
					   json.getString("phone")
					   );
		   } catch (JSONException e) {
			   e.printStackTrace();
		   }
	   }	   
	   Cursor cursor = db.getUsedTypes();
       cursor.moveToFirst();
       for (int i = 0; i < cursor.getCount(); i++) {
		   // Column 1 of the getUsedTypes cursor is read as the type text.
		   String initialType=cursor.getString(1);
		   String[] tagsArray=createTagsArray(initialType);
		   db.open();        
		   db.addTagfromType(initialType, tagsArray);
		   db.close();	   
		   cursor.moveToNext();
       }
	   db.close();
   }
   
   public void saveTypes(JSONArray array) {
	   // For each downloaded type, adds a type setting marked true only when db.testSharedType
	   // returns false for it, so a type already recorded is not added again. A malformed element
	   // is logged and skipped.
	   db.open();
	   for (int i = 0; i < array.length(); i++) {
		   try {
			   JSONObject json = array.getJSONObject(i);
			   
		        if (!db.testSharedType(json.getString("type"))){
		        		db.addSetting("type", json.getString("type"), true);
		        }	   
		   } catch (JSONException e) {
			   e.printStackTrace();
		   }
	   }
   }
   
   public void savePasswordOnline(final String password, final String usermail) {
      // Hashes the new password and posts {password, usermail} to do=changePassword; the reply
      // goes into changePassword before code 6, whose handler stores the MD5 of the same
      // NewPassword1 text hashed here.
      progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_password_online), true);
      Thread thread = new Thread() {
         public void run() {
            JSONObject jsonData = new JSONObject();
            HttpClient httpclient = new DefaultHttpClient();
            try {               
               URI uri = new URI(urlRequest + "?do=changePassword");               
               httpost.setURI(uri);
               String hash = md5(password);
                              
               jsonData.put("password", hash);  
               jsonData.put("usermail", usermail);
               StringEntity se = new StringEntity(jsonData.toString());               
               httpost.setEntity(se); 
               httpost.setHeader("Accept", "application/json");
               httpost.setHeader("Content-type", "application/json");               
               ResponseHandler<String> responseHandler = new BasicResponseHandler();
               changePassword = httpclient.execute(httpost, responseHandler);
               handler.sendEmptyMessage(6);               
            } catch(JSONException e1) {
               e1.printStackTrace();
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
   
   public void deleteAccountOnline(String usermail){
	   // Sends a blocking GET to deleteaccount.php with the email URL-encoded as UTF-8, so for
	   // example a plus sign becomes %2B and @ becomes %40. In this class it is called only from
	   // worker threads. The reply is ignored and failures are only logged.
	   HttpClient httpclient = new DefaultHttpClient();
       try {
		HttpGet httpget = new HttpGet(BuildConfig.SERVER + "/deleteaccount.php?usermail="+URLEncoder.encode(usermail, "UTF-8"));
		httpclient.execute(httpget);
	} catch (ClientProtocolException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
       
   }
   
   public String[] createTagsArray(String string) {
	    // Splits on commas and removes one leading space from each piece; for example food, bar
	    // becomes food and bar, while a piece with two leading spaces keeps one.
	    String[] tags=string.split(",");
	    for(int j=0;j<tags.length;j++){
	    	if (tags[j]!=" ") if(tags[j].startsWith(" ")) tags[j] = tags[j].substring(1);
	    }
	    return tags;
	   }
   private JSONObject createJSON(ListView list, String usermail){
       // Builds {"usermail": ..., "tags": [{"tag": ..., "private": 1 or 0}, ...]} in list order;
       // for two tags with only the second ticked, private is 0 then 1.
       JSONObject json = new JSONObject();
       JSONArray jsonArr = new JSONArray();
       for (int i = 0; i < list.getCount (); i++) {
           JSONObject jsonTemp = new JSONObject();
           try {
               jsonTemp.put("tag", list.getItemAtPosition(i).toString());
               if(list.isItemChecked (i)){
            	   jsonTemp.put("private", 1);
               }
               else{
            	   jsonTemp.put("private", 0);
               }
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
   public void makeChangeOnline(JSONObject json) throws ClientProtocolException, IOException, URISyntaxException{
       // Uses its own local HttpPost rather than the shared field, with a client set to 10 s
       // connect and 15 s read timeouts, posting the tag JSON to post_tag_setting.php with
       // data=true. A timeout reaches the caller as an IOException, which posts CONNECTION_ERROR;
       // the reply is only logged.
       HttpPost httpost = new HttpPost("");     
       HttpParams httpParameters = new BasicHttpParams();
       int timeoutConnection = 10000;
       HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
       int timeoutSocket = 15000;
       HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
       
       HttpClient httpclient = new DefaultHttpClient(httpParameters);
       URI uri = new URI(BuildConfig.SERVER + "/app/post_tag_setting.php?data=true");
       httpost.setURI(uri);     
       StringEntity se = new StringEntity(json.toString());
       httpost.setEntity(se); 
       httpost.setHeader("Accept", "application/json");
       httpost.setHeader("Content-type", "application/json");
       
       ResponseHandler<String> responseHandler = new BasicResponseHandler();
       String response = httpclient.execute(httpost, responseHandler);
       Log.d("makeChange", response.toString());
   }
   
   public static final String md5(final String s) {
	  try {
         // Create MD5 Hash
         MessageDigest digest = java.security.MessageDigest
         .getInstance("MD5");
         // getBytes uses the platform default charset, so a given text hashes the same way on one
         // device each time.
         digest.update(s.getBytes());
         byte messageDigest[] = digest.digest();
         
         // Create Hex String
         StringBuffer hexString = new StringBuffer();
         for (int i = 0; i < messageDigest.length; i++) {
            // Masking with 0xFF keeps negative bytes from turning into eight hex digits, and the
            // loop pads to two, so byte 0x0a becomes a and then 0a; the result is always 32
            // lowercase hex characters, or an empty string if MD5 is unavailable.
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
   
}
