/*
 * Shows every tag with a tick box for marking it private, stores the choices in the local
 * tag-settings table and, when sharing is on, sends them to the server. onCreate picks the list
 * source: the tags table when no settings exist yet, otherwise the saved settings with their
 * private flags pre-ticked. The update button rewrites the settings, then either finishes through
 * the Handler at once or first runs the upload on a worker thread behind a progress dialog. Either
 * way the Handler writes Tags_stage 2 and closes the screen.
 */
package myplaces.pack;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditListTags extends ListActivity {
	DBAdapter db;
	ListView list;
	Button updateButton;
	Cursor mlist;	
	MyPlaces myplace;
	/**
	 * True when no tag settings were stored, so an update has no old settings to delete first.
	 */
	boolean firstTime;
	boolean[] sharedType;
	String usermail;
	Handler handler;
	ProgressDialog progressDialog;
	String requestAdd;
	String requestDeleteType;
	SharedPreferences prefs;
	boolean sharing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_privacy_tags);	

		db= new DBAdapter(this);
		
		usermail=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(EditPreferences.Account_Email, "");
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		boolean shared=prefs.getBoolean(EditPreferences.Account_Preference_Check, false);
		// Sharing needs both a non-empty account email and the account checkbox preference; if
		// either is missing, the update stays local.
		sharing= !prefs.getString(EditPreferences.Account_Email, "").equals("") & shared;
		//Link to button
		updateButton=(Button) findViewById(R.id.OkPrivacyTags);
	
		//check if there are places
		db.open();	
		myplace=new MyPlaces();
		Cursor cursor= db.getPlaces();
		// With no places, only the toast is shown; neither the list nor the update button listener
		// is set up.
		if (cursor.getCount()==0) {
			Toast.makeText(getBaseContext(), "You currently  have no place stored", Toast.LENGTH_LONG).show();}
		else {
			cursor.close();
			cursor=db.getTagsSettings();
			String[] listTypes;
			boolean checked[]=null;
			
			//No tag settings exist; show all current tags 
			if (cursor.getCount()==0) {
				firstTime=true;
				cursor.close();
				cursor=db.getTags();
				cursor.moveToFirst();
				startManagingCursor(cursor);
				listTypes=new String[cursor.getCount()];
				for (int i=0;i<listTypes.length;i++) {
					listTypes[i]=cursor.getString(cursor.getColumnIndex("tag"));
					cursor.moveToNext();
				}
				} 
			else {	//tags already exist show default option (tags with no privacy settings) and tick boxes for privacy settings
				firstTime=false;
				cursor.moveToFirst();
				listTypes=new String[cursor.getCount()];
				checked=new boolean[cursor.getCount()];
				for (int i=0;i<listTypes.length;i++) {
					listTypes[i]=cursor.getString(cursor.getColumnIndex("tag"));
					// A private value of 1 ticks the box; any other value leaves it unticked.
					int temp=cursor.getInt(cursor.getColumnIndex("private"));
					checked[i]=(temp==1);
					cursor.moveToNext();
				}}
			
			
			//fill listview with tags
			list=(ListView) findViewById(android.R.id.list);
			ArrayAdapter<String> adapter1=new ArrayAdapter<String>(this,R.layout.simple_list_item_multiple_choice_small,listTypes);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			list.setAdapter(adapter1);
			if (checked!=null) {
					for(int i=0; i<checked.length;i++) {
						if (checked[i]) list.setItemChecked(i,true) ;
					}
			}
			
			updateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The database was closed at the end of onCreate, so it is reopened for each
					// update.
					db.open();	
					//if settings already exist, drop them first and rewrite the records
					if (firstTime==false) db.deleteAllTagsSettings();
					for (int i=0; i<list.getCount();i++) {
							// One setting per row, in list order, with its ticked state as the
							// private flag.
							db.addTagSetting(list.getItemAtPosition(i).toString(), list.isItemChecked(i));
					}
					db.close();
					//with sharing on, the server hides the places of private tags from friends
					if (!sharing) { handler.sendEmptyMessage(1); return; }
					progressDialog = ProgressDialog.show(EditListTags.this, "", "Updating your data... Please wait", true);
					// The JSON is built from the list on the UI thread before the worker starts;
					// the worker only uploads.
					final JSONObject json = createJSON();
					final LoginActivity login = new LoginActivity();
					new Thread() {
						public void run() {
							try {
								// Any exception from the upload is logged and still ends with
								// message 0, so a failed upload closes the screen just like a
								// successful one.
								login.makeChangeOnline(json);
							} catch (Exception e) {
								e.printStackTrace();
							}
							handler.sendEmptyMessage(0);
						}
					}.start();
				}
				});
		
		}
		db.close();
		
		// Assigned after the click listener is set, which works because a click can only arrive
		// after onCreate returns. what 0 comes from the upload path and dismisses the progress
		// dialog shown there; what 1 comes from the local-only path, where no dialog exists.
		handler = new Handler() {
		    @Override             
		    public void handleMessage(Message msg) {
		    	if (msg.what==0) {
		    		progressDialog.dismiss();
		    		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(EditListTags.this.getBaseContext()).edit();
		    		prefsEditor.putInt("Tags_stage", 2);
		    		prefsEditor.commit();
		    		EditListTags.this.finish();
		    	} else {
		    		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(EditListTags.this.getBaseContext()).edit();
		    		prefsEditor.putInt("Tags_stage", 2);
		    		prefsEditor.commit();
		    		EditListTags.this.finish();
		    	}
		    }
		    };
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_back, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId())    {
	        case R.id.Home:
	            Intent intent = new Intent(this, MyPlaces.class);
	            // CLEAR_TOP removes the activities above an existing MyPlaces instance and brings
	            // it to the front.
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	                
	        default:
	            return super.onContextItemSelected(item);
	        }
	}
	
	/**
	 * For example, "food" ticked and "bar" unticked give {"usermail":...,
	 * "tags":[{"tag":"food","private":1},{"tag":"bar","private":0}]}. A JSON error on one tag
	 * drops only that entry.
	 */
	public JSONObject createJSON() {
		JSONObject json= new JSONObject();
		
		JSONArray jsonArr=new JSONArray();
		JSONObject jsonTemp;
		for (int i=0; i<list.getCount();i++) {
			jsonTemp=new JSONObject();
			try {
			jsonTemp.put("tag", list.getItemAtPosition(i).toString());
			if (list.isItemChecked(i)) jsonTemp.put("private",1); else jsonTemp.put("private",0);
			jsonArr.put(jsonTemp);
			} catch (JSONException e) {e.printStackTrace();}
		}
		try {
			json.put("usermail", usermail);
			json.put("tags", jsonArr);
		} catch (JSONException e) {e.printStackTrace();}
		
		return json;
	}

	
	
	
}
