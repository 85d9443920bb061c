/*
 * Settings screen for the sharing account: a sectioned menu leads to removing linked friends,
 * choosing which place types are shared, deleting the account or opening the Twitter screen. Every
 * server call runs on a new Thread while a ProgressDialog is shown. Each thread reports back
 * through the single handler built in onCreate, using a message code from 0 to 4 that decides
 * which dialog closes and what is shown next. The friend list is kept as two parallel arrays,
 * arrayFriends and arrayMails, filled from one JSON reply and later indexed by the list positions
 * the user ticks. The database db opened in onCreate is shared by the UI and the worker threads.
 */
package myplaces.pack;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFriends  extends  ListActivity {

	private static final String[] Menu_sharing = {"Delete Friends","Shared types"};
	private static final String[] Menu_account = {"Delete your account","Twitter account"};
	ListView list;
	DBAdapter db;
	/**
	 * Friend display names from the last listFriends reply; arrayMails[k] belongs to
	 * arrayFriends[k], and positions ticked in the friends dialog index both arrays.
	 */
	String[] arrayFriends;
	String[] arrayMails;
	MyPlaces myplace;
	String usermail;
    String urlSearchFriends = BuildConfig.SERVER + "/searchfriends.php";
    /**
     * One request object shared by every deleteFriendsWeb call; its URI, body and headers are
     * overwritten on each use.
     */
    HttpPost httpost = new HttpPost("");
    String [] mailsFound;
    String [] mailsNotFound ;
    /**
     * WHERE-clause fragments built in the shared-types OK handler, kept as fields so the worker
     * threads started there can still read them after the handler returns.
     */
    String requestDeleteType;
    String requestAdd;
	AlertDialog sharedTypesDialog;
	AlertDialog friendsListDialog;
	AlertDialog deleteAccountDialog;
	AlertDialog confirmDialog;
	AlertDialog.Builder sharedTypesBuilder;
	AlertDialog.Builder friendsListBuilder;
	AlertDialog.Builder deleteAccountBuilder;
	AlertDialog.Builder confirmBuilder;
	/**
	 * Two progress dialogs let the delete and add uploads from the shared-types dialog run at the
	 * same time; message 0 closes progressDialog and message 1 closes progressDialogAdd.
	 */
	ProgressDialog progressDialog;
	ProgressDialog progressDialogAdd;
	Handler handler;
	
   @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.settings_friends);
    	list = (ListView) findViewById(android.R.id.list);  //Menu list
    	db = new DBAdapter(this);
		myplace = new MyPlaces();
		db.open();
		// Empty string when no account mail is stored; that value is then sent as is in every
		// request below.
		usermail = PreferenceManager.getDefaultSharedPreferences(this).getString("UserMail", "");
		
		// Builders are created once and reused, so each dialog is configured again every time it
		// is shown.
		sharedTypesBuilder = new AlertDialog.Builder(this);
		friendsListBuilder = new AlertDialog.Builder(this);
		confirmBuilder = new AlertDialog.Builder(this);
		deleteAccountBuilder = new AlertDialog.Builder(this);
		fillSettings();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView arg0, View arg1, int pos, long arg3) {
			    	// Positions 0 and 3 are skipped. If each section title added by fillSettings
			    	// takes one row, then 1 and 2 are the sharing items and 4 and 5 are the
			    	// account items.
			    	if(pos==1){
			    		friendList();
			    	}
			    	else if(pos==2){
			    		sharedTypes();	
			    	}
			    	else if(pos==4){
			    		// Account deletion only starts after the user confirms with Yes.
			    		deleteAccountBuilder.setTitle("Delete Account");
			    		deleteAccountBuilder.setMessage("Are you sure you want to delete this account and stop sharing information?");
			    		deleteAccountBuilder.setIcon(android.R.drawable.ic_menu_delete);
			    		deleteAccountBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									
								@Override
								public void onClick(DialogInterface dialog, int which) {
										deleteAccount();						
									}
								});
						deleteAccountBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						deleteAccountDialog = deleteAccountBuilder.create();
						deleteAccountDialog.show();
						
			    	}
			    	else if(pos==5){
			    		twitterAccount();
			    	}
			      

			    }

			 });
		
		  // Created on the UI thread, so handleMessage runs there and may touch dialogs and views,
		  // while worker threads only post codes to it: 0 upload done, 1 add upload done, 2
		  // account deleted, 3 connection error, 4 friends list in msg.obj.
		  handler = new Handler() {
			    @Override
			    public void handleMessage(Message msg)
			     {
			    	// Only code 1 belongs to progressDialogAdd; every other code, including 2, 3
			    	// and 4, closes progressDialog, so those codes must only be sent after
			    	// progressDialog was shown.
			    	if (msg.what == 1){
				    	progressDialogAdd.dismiss();
			    	}
			    	else {
				    	progressDialog.dismiss();
			    	}
			    	if (msg.what == 2){	//account deleted online, then here
				    	Toast.makeText(getBaseContext(), "All your data has been deleted",Toast.LENGTH_SHORT).show();
				    	setResult(RESULT_OK);
				    	// RESULT_OK tells the calling activity that the account data is gone
				    	// before this screen closes.
				    	finish();
			    	}
			    	else if (msg.what == 3){	//no answer: nothing deleted
				    	Toast.makeText(getBaseContext(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
			    	}
			    	else if (msg.what == 4){	//friends list
				    	JSONArray arr = (JSONArray) msg.obj;
						// A null array from callWebPage is shown as having no friends, while an
						// empty array opens an empty dialog.
						if(arr==null){
							Toast.makeText(getBaseContext(), "You currently have no friend linked to your account", Toast.LENGTH_SHORT).show();
						}
						else{
							arrayFriends = fillFriendsName(arr);
							arrayMails = fillFriendsMail(arr);
							
							buildFriendsList(arrayFriends);
						}
			    	}
			    }
			};
    }
    

   /**
    * Builds the two-section menu from the fixed arrays; it runs again after dialog actions and
    * replaces the adapter with a fresh one holding the same rows.
    */
   public void fillSettings(){
       SeparatedListAdapter adapter = new SeparatedListAdapter(getBaseContext());
       adapter.addSection("Sharing options", new ArrayAdapter<String>(getBaseContext(), R.layout.list_item_icon_text_menu, Menu_sharing));

       adapter.addSection("Account", new ArrayAdapter<String>(getBaseContext(), R.layout.list_item_icon_text_menu, Menu_account));
       list.setAdapter(adapter);
   }
   
   /**
    * Fetches the friend list off the UI thread and hands the result, possibly null, to the handler
    * as message 4, which fills the parallel arrays and opens the delete dialog.
    */
   public void friendList(){

	   progressDialog = ProgressDialog.show(SettingsFriends.this, "", getResources().getString(R.string.loading_waiting), true);
	   Thread thread = new Thread() {
		    public void run() {
				// The mail is URL-encoded so that characters such as @ and + survive in the query
				// string.
				JSONArray arr = myplace.callWebPage(myplace.urlRequest, "?do=listFriends&username="+Uri.encode(usermail));
				handler.obtainMessage(4, arr).sendToTarget();
		    }
	   };
	   thread.start();
   }
   
   /**
    * Shows a multi-choice dialog of the place types in use, pre-ticked where db already marks the
    * type as shared. On OK, only the types whose tick differs from the stored setting are updated
    * locally and on the server.
    */
   public void sharedTypes(){
		db.open();
		Cursor mlist= db.getUsedTypes(); //Gets the different types currently used
        if(mlist.getCount() != 0){
            // Holds the initial ticks; the dialog writes the user's changes back into this same
            // array, which the OK handler then compares with the database.
            boolean[] sharedType = new boolean[mlist.getCount()];

           	String [] listTypes = new String[mlist.getCount()];
           	mlist.moveToFirst();
	    	for (int i=0;i< mlist.getCount();i++){
	    		// Column 1 of getUsedTypes holds the type name.
	    		listTypes[i] = mlist.getString(1);
	    		if(db.testSharedType(mlist.getString(1))){
	    			sharedType[i]=true;
	    		}
	    		else sharedType[i]=false;
	    		mlist.moveToNext();
	    	}
	    	
	    	
		sharedTypesBuilder.setIcon(R.drawable.ic_menu_allfriends);
		sharedTypesBuilder.setTitle("Select the type of places to share");
		sharedTypesBuilder.setMultiChoiceItems(listTypes, sharedType, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		});
		sharedTypesBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		sharedTypesBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				

				ListView listSharedTypes =  sharedTypesDialog.getListView();
				requestDeleteType ="" ;
				requestAdd="";
				
				// Example: types Bar (stored as shared) and Cafe (not shared); the user unticks
				// Bar and ticks Cafe. Bar now differs and is false, so requestDeleteType becomes
				// type = 'Bar' and its setting is deleted. Cafe gives requestAdd = type = 'Cafe'
				// and a new setting. An unchanged type adds nothing.
				for(int i=0;i< listSharedTypes.getCount(); i++){
					
					Object o =  listSharedTypes.getItemAtPosition(i);
					// quotes are doubled so the type name stays a SQL literal
					String quotedType = o.toString().replace("'", "''");
					// The local setting changes here, before the upload and whether or not the
					// upload later succeeds.
					if(db.testSharedType(o.toString()) != sharedType[i]){
						if(sharedType[i]){ 											//to be added
							if(requestAdd.equals("")) requestAdd= "type = '"+quotedType+"'";
							else requestAdd = requestAdd+ "or "+ "type"+" = '"+quotedType+"'" ;
							db.addSetting("type", o.toString(), true);
						}
						else{
							if(requestDeleteType.equals("")) requestDeleteType= "type = '"+quotedType+"'";
							else requestDeleteType = requestDeleteType+ "or "+ "type"+" = '"+quotedType+"'" ;
							db.deleteSetting(o.toString());
						}
					}
				}
				// Places of the unshared types are read and sent to urlDelete so the server drops
				// them; message 0 follows even when the upload threw.
				if(!requestDeleteType.equals("")){//request not empty
					progressDialog = ProgressDialog.show(SettingsFriends.this, "", "Updating your data... Please wait", true);
					 Thread thread = new Thread() {
						    public void run() {
								
								JSONArray array = createDeleteArray(requestDeleteType);

								try {
									myplace.addWeb(myplace.urlDelete, "?data=true", array);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
						        handler.sendEmptyMessage(0);
						        }
					};
					thread.start();
				}
				
				// Places of the newly shared types are turned into JSON by CreateArray and posted
				// to urlPost; message 1 is sent whether or not the call failed, so the dialog
				// always closes.
				if(!requestAdd.equals("")){//request not empty
					progressDialogAdd = ProgressDialog.show(SettingsFriends.this, "", getResources().getString(R.string.Updating), true);
					 Thread thread = new Thread() {
						    public void run() {
								Cursor mCursorAdd = db.getSelectPlaces(requestAdd);
								JSONArray array;
								try {
									array = myplace.CreateArray(mCursorAdd,usermail);

									try {
										myplace.addWeb(myplace.urlPost, "?data=true", array);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (URISyntaxException e) {
										e.printStackTrace();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(1);
						        }
					};
					thread.start();
				}
				// Runs at once on the UI thread, without waiting for either upload.
				fillSettings();
			}
		});	
		sharedTypesDialog = sharedTypesBuilder.create();
		sharedTypesDialog.show();
        }
        else Toast.makeText(getBaseContext(), "You currently  have no place stored", Toast.LENGTH_LONG).show();
   }
   
   /**
    * Asks the server to delete the account. Only if the request gets an HTTP response does it wipe
    * the stored password and settings and set the request state to none.
    */
   public void deleteAccount(){
	   progressDialog = ProgressDialog.show(SettingsFriends.this, "", getResources().getString(R.string.Updating), true);
	   Thread thread = new Thread() {
		    public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(BuildConfig.SERVER + "/deleteaccount.php"+"?usermail="+Uri.encode(usermail));
				
		       try
		       {
		           // execute without a response handler does not check the status code, so any
		           // reply counts as success; only a thrown ClientProtocolException or IOException
		           // leads to message 3, with local data kept.
		           httpclient.execute(httpget);
		           //deleted online: the local data goes too
		           db.deletePassword();
		           db.deleteSettings();
		           db.open();
		           db.updateRequest("none");
		           db.close();
		           handler.sendEmptyMessage(2);
		       }
		       catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
		    }
	   };
	   thread.start();
   }
   
   
	/**
	 * Collects the places matching the WHERE fragment into JSON objects tagged with the user's
	 * mail, so the server can tell which places to remove. Relies on getSelectPlaces returning
	 * name, type, quality, price, longitude and latitude in columns 1 to 6. Called from a worker
	 * thread.
	 */
	public JSONArray createDeleteArray(String request){

		JSONArray array = new JSONArray();
		db.open();
		Cursor mCursor = db.getSelectPlaces(request);
		mCursor.moveToFirst();
		for(int i=0; i<mCursor.getCount();i++){
			//Create Json objects and add to array

			JSONObject json = new JSONObject();
			try {
				json.put("name",mCursor.getString(1));
				json.put("type",mCursor.getString(2));
				json.put("quality",mCursor.getString(3));
				json.put("price",mCursor.getLong(4));
				json.put("longitude",mCursor.getDouble(5));
				json.put("latitude",mCursor.getDouble(6));
				json.put("usermail",usermail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
			mCursor.moveToNext();
		}
		mCursor.close();
		return array;
	}
	
	
/**
 * Takes username from each friend object; an entry without it leaves null at that index, so
 * positions stay aligned with fillFriendsMail.
 */
public String[] fillFriendsName(JSONArray Jsonarray){
		
		String [] array ;
		array = new String [Jsonarray.length()];
		for(int i=0;i< Jsonarray.length(); i++){
			try {
				array[i] = Jsonarray.getJSONObject(i).getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
}
/**
 * Same walk as fillFriendsName but reading usermail, giving arrayMails at matching indexes.
 */
public String[] fillFriendsMail(JSONArray Jsonarray){
	
	String [] array ;
	array = new String [Jsonarray.length()];
	
	for(int i=0;i< Jsonarray.length(); i++){
		try {
			array[i] = Jsonarray.getJSONObject(i).getString("usermail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	return array;
}

//build dialogbox
   public void buildFriendsList(String [] array){

   	// The dialog gets no initial ticks and no tick listener, so the selection is read from its
   	// ListView when Delete is pressed.
   	friendsListBuilder.setIcon(android.R.drawable.ic_dialog_alert);
   	friendsListBuilder.setTitle("Delete Friends");
   	friendsListBuilder.setMultiChoiceItems(array, null, null);
   	friendsListBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

   		@Override
   		public void onClick(DialogInterface dialog, int which) {
   			ListView listFriends =  friendsListDialog.getListView();
   
   			SparseBooleanArray checked = listFriends.getCheckedItemPositions();
   			SparseBooleanArray checkedPosition = new SparseBooleanArray();	//ticked only: an unticked friend stays in checked as false
   			for(int i=0;i<checked.size();i++){
   				if(checked.valueAt(i)) checkedPosition.put(checked.keyAt(i), true);
   			}

   			// Example: ticking rows 0 and 2 and then unticking 0 leaves checked as {0:false,
   			// 2:true}, so only position 2 is passed on.
   			if(checkedPosition.size() >0){
               	confirmDelete(checkedPosition);
   			}
   			else{
   				Toast.makeText(getBaseContext(), "no selection", Toast.LENGTH_SHORT).show();
   			}
   		}
   	});
   	friendsListBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

   		@Override
   		public void onClick(DialogInterface dialog, int which) {

   			dialog.dismiss();
   		}
   	});


   	friendsListDialog = friendsListBuilder.create();
   	friendsListDialog.show();
   }
   

   
   /**
    * Lists the ticked friends' names under the confirmation text, one per line; the keys of
    * checkedPosition are list positions and index arrayFriends.
    */
   public void confirmDelete(final SparseBooleanArray checkedPosition){
   	String mess="";
   	confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert);
   	confirmBuilder.setTitle(getResources().getString(R.string.confirmation_settings_friends_title));
   	
   	for (int i=0; i < checkedPosition.size(); i++){
   		if(i==0){
   			mess=getResources().getString(R.string.confirmation_settings_friends_message)+'\n'+"   _ "+arrayFriends[checkedPosition.keyAt(i)];
   		}
   		else{
   			mess=mess+'\n'+"   _ "+arrayFriends[checkedPosition.keyAt(i)];
   		}
   		
   	}
		
   	confirmBuilder.setMessage(mess);
   	confirmBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
   
   		@Override
   		public void onClick(DialogInterface dialog, int which) {
       	    // fillSettings runs at once while the server removal continues on its own thread.
       	    deleteFriends(checkedPosition); 
   			fillSettings();
   		}
   	});
   	confirmBuilder.setNegativeButton("Oups.. No", new DialogInterface.OnClickListener() {
   		
   		@Override
   		public void onClick(DialogInterface dialog, int which) {
   			dialog.dismiss();
   		}
   	});
   	

   	confirmDialog = confirmBuilder.create();
   	confirmDialog.show();
   	
   }

   /**
    * Sends {friends:[{friendmail:...}], usermail:...} for the ticked positions, with mails taken
    * from arrayMails, to urlDeleteFriends on a worker thread. Message 0 closes the progress dialog
    * whether or not the post failed.
    */
   public void deleteFriends(SparseBooleanArray checkedPosition){
		JSONArray friendsMailsDelete = new JSONArray();
		for (int i=0; i < checkedPosition.size(); i++){
			JSONObject jsonfriend = new JSONObject();

			try {
				jsonfriend.put("friendmail",arrayMails[checkedPosition.keyAt(i)]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			friendsMailsDelete.put(jsonfriend);
		}

		// Declared final so the worker thread below can read it.
		final JSONObject json = new JSONObject();
		try {

			json.put("friends",friendsMailsDelete);
			json.put("usermail",usermail);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		progressDialog = ProgressDialog.show(SettingsFriends.this, "", getResources().getString(R.string.Updating), true);
		Thread thread = new Thread() {
		    public void run() {
				try {
					deleteFriendsWeb(myplace.urlDeleteFriends, "?data=true", json);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
		    }
		};
		thread.start();
   }
   
   
   /**
    * Posts the JSON as the request body and returns the response body as a String through
    * BasicResponseHandler, which throws for status codes of 300 and above; deleteFriends ignores
    * the returned value.
    */
   public Object deleteFriendsWeb(String URLstring, String parameters, JSONObject json) throws ClientProtocolException, IOException, URISyntaxException{

		HttpClient httpclient = new DefaultHttpClient();
		URI uri = new URI(URLstring+parameters);
		httpost.setURI(uri);
		StringEntity se = new StringEntity(json.toString());
		httpost.setEntity(se);
		httpost.setHeader("Accept", "application/json");
		httpost.setHeader("Content-type", "application/json");
		ResponseHandler responseHandler = new BasicResponseHandler();

		return httpclient.execute(httpost, responseHandler);
	}
   
   /**
    * Opens TwitterAct on top of this screen without waiting for a result.
    */
   public void twitterAccount(){
	   Intent i = new Intent(getBaseContext(),TwitterAct.class);
	   startActivity(i);

   }
}
