/*
 * Lets the user tick stored places and delete them from the local database, and also asks the
 * server to delete its copies when account sharing is on. onCreate wires the tag spinner, the
 * multiple-choice list and the buttons. Choosing a spinner entry reloads the shared cursor data,
 * which both the list adapter and the delete code read by position. Confirming opens a dialog,
 * deletes each ticked row locally, collects one JSON payload per place when sharing is on, then
 * posts them on a background thread. The Handler receives the outcome on the UI thread and always
 * ends the activity with RESULT_OK.
 */
package myplaces.pack;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeletePlaces extends ListActivity implements AdapterView.OnItemSelectedListener {
	private AlertDialog alertDialog;
	private TextView all;
	private TextView none;
	private ListView list;
	private Button confirm;
	private Button Cancel;

	private DBAdapter db;
	/**
	 * Cursor behind the list; list position p matches cursor row p because the adapter is always
	 * built from this same cursor, and it is replaced whenever the spinner selection changes.
	 */
	private Cursor data;
	private String usermail;
	private Spinner spinner;
	private Handler handler;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_places);
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here; the Yes handler uses it to decide whether server deletions are queued.
		boolean shared=prefs.getBoolean(EditPreferences.Account_Preference_Check, false);
		usermail=prefs.getString(EditPreferences.Account_Email, "");
		
		//Open a connection to the database
		db=new DBAdapter(this);
		db.open();
		data= db.getPlaces();startManagingCursor(data);

		//Dialog Box to confirm delete
		alertDialog=new AlertDialog.Builder(this).create();

		//Link to select none all Text Views
		//to spinner 
		all=(TextView) findViewById(R.id.Select_All_Delete);
		none=(TextView) findViewById(R.id.Select_none_Delete);
		list=(ListView) findViewById(android.R.id.list);
		list.setItemsCanFocus(false);
		// Multiple choice mode lets getCheckedItemPositions report every ticked row for the delete
		// step.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// to fill up spinner
		spinner=(Spinner) findViewById(R.id.Spinner_type_delete);
		Cursor tags= db.getTags();
		tags.moveToFirst();
		// One extra slot holds "All tags" at index 0, so three stored tags give an array of four,
		// with the tags, read from column 0 of the tags cursor, at indices 1 to 3.
		String[] tagNames=new String[tags.getCount()+1];
		tagNames[0]="All tags";
		for (int i=1;i<=tags.getCount();i++) {
			tagNames[i]=tags.getString(0);
			tags.moveToNext();}
		ArrayAdapter<String> adapter1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,tagNames);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter1);
		// The list is filled only through onItemSelected; onCreate never sets the list adapter
		// itself.
		spinner.setOnItemSelectedListener(this);

		String toFind[]={spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString()};

		//Close the screen once the server copies are deleted, telling when that failed
		handler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what is 1 only when at least one server request failed; the local deletions have
				// already happened, so the screen closes with RESULT_OK either way.
				if (msg.what!=0) {
					Toast.makeText(DeletePlaces.this.getBaseContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				}
				setResult(RESULT_OK);
				finish();
			}};

		//Confirm data delete button
		//	Link View to button
		confirm=(Button) findViewById(R.id.confirm_list_Delete);
		//	Link button to action
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//find which places are still on the ListBox
				SparseBooleanArray selection = list.getCheckedItemPositions();

				Boolean test=false;
				// Scans positions 0 to count-1 and stops at the first ticked one; with an empty
				// cursor the loop never runs and the no-selection toast is shown.
				for (int i=1;i<=data.getCount();i++) {
					boolean value = selection.get(i-1);

					if (value==true) { test=true; break;}
				}

				//Make sure at least one item is selected
				if(!test) {
					Toast.makeText(DeletePlaces.this.getBaseContext(), R.string.no_selection , Toast.LENGTH_SHORT).show();
				}
				else {
					alertDialog.setMessage("Are you sure you want to delete the selection ?");
					alertDialog.setCancelable(false);
					alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Each ticked position is mapped to the same cursor row, whose column
							// 0 id is used to remove both the place and its tag links.
							SparseBooleanArray selection = list.getCheckedItemPositions();
							if(selection!=null) {
								final JSONArray arrays=new JSONArray();
								for (int i=1;i<=data.getCount();i++) {
									boolean value = selection.get(i-1);
									if (value==true) {
										data.moveToPosition((i-1));
										//do the actual deletion of places and their tags
										db.deletePlace(data.getLong(0));
										db.deleteTagsPlace(data.getLong(0));
										if(shared) {
											try {
												// createDeleteArray reads whichever row the cursor
												// points at, so it must run after moveToPosition;
												// each call yields a one-element array, giving one
												// server request per deleted place.
												arrays.put(createDeleteArray());
												} 
											catch (JSONException e) {e.printStackTrace();} 
											}
									}}
								//the server is called off the UI thread
								new Thread() {
									public void run() {
										boolean failed=false;
										for (int i=0;i<arrays.length();i++) {
											try {
												// JSON errors are only logged, while protocol, I/O
												// and URI errors mark the run as failed; later
												// places are still attempted after a failure.
												deleteOnline(BuildConfig.SERVER + "/app/deleteplace.php","?data=true",arrays.getJSONArray(i));
												} 
											catch (JSONException e) {e.printStackTrace();} 
											catch (ClientProtocolException e) {e.printStackTrace(); failed=true;}
											catch (IOException e) {e.printStackTrace(); failed=true;}
											catch (URISyntaxException e) {e.printStackTrace(); failed=true;}
										}
										// The Handler was created on the UI thread, so the toast
										// and finish run there rather than on this worker thread.
										handler.sendEmptyMessage(failed ? 1 : 0);
									}
								}.start();
							}}});
					alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Only dismisses the dialog; no row is touched.
							dialog.cancel();}});
					alertDialog.show();

				}}});
		
		//Link to Cancel button and link button to action
		Cancel=(Button) findViewById(R.id.Cancel_Delete);
		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED tells the caller nothing was deleted.
				setResult(RESULT_CANCELED);
				finish();
			}});

		//Set select all Button and action
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {checkItems();}});
		none.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {uncheckItems(); }});


	}

	@Override
	public void onItemSelected(AdapterView parent, View vselect, int position, long idselect) {
		// The "All tags" entry reloads every place; any other entry is a tag name used to look up
		// place ids.
		if (parent.getItemAtPosition(position).toString()=="All tags") {
			data=db.getPlaces();
			fillPlaces_names(data);
			// Ticks are cleared after each reload because the positions now refer to different
			// rows.
			uncheckItems();
		} else {
			String[] parameters=new String[1];
			parameters[0]=parent.getItemAtPosition(position).toString();
			int[] placesIds;
			placesIds=db.getPlacesIdsOnTags(parameters);
			// Passes every quality and price value from 1 to 5, together with the city array as
			// written.
			int[] quality={1,2,3,4,5};
			int[] price=quality;
			String[] city={"***all***"};
			data=db.getPlacesOnIds(placesIds, quality, price, city);
			fillPlaces_names(data);
			uncheckItems();
		}}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}


	/**
	 * Shows the name and address_city columns in the two text views of each multiple-choice row;
	 * startManagingCursor ties the new cursor to the activity lifecycle.
	 */
	private void fillPlaces_names(Cursor data_display) {
		String[] fromSpacesName=new String[] {"name","address_city"};
		SimpleCursorAdapter places=new SimpleCursorAdapter(this, R.layout.simple_list_item_multiple_choice,data_display,
				fromSpacesName,new int[] {android.R.id.text1,android.R.id.text2});
		startManagingCursor(data_display);
		setListAdapter(places);

	}

	private void checkItems() { 
		// Positions run from 0 to getCount()-1; on an empty list nothing changes.
		for(int i=1;i<=list.getCount();i++){
			list.setItemChecked(i-1, true);
		}
	}
	private void uncheckItems() { 
		for(int i=1;i<=list.getCount();i++){
			list.setItemChecked(i-1, false);
		}

	}

	/**
	 * Builds a one-element array for the cursor's current row: columns 1 to 6 become name, type,
	 * quality, price, longitude and latitude, and the account email is added.
	 */
	public JSONArray createDeleteArray() throws JSONException{
		
		JSONArray array=new JSONArray();

		JSONObject json;
				json= new JSONObject();
				json.put("name", data.getString(1));
				json.put("type", data.getString(2));
				json.put("quality", data.getString(3));
				json.put("price", data.getLong(4));
				json.put("longitude", data.getDouble(5));
				json.put("latitude", data.getDouble(6));
				json.put("usermail", usermail);
			array.put(json);
		return array;
	}

	/**
	 * Posts {"mydata": array} as a JSON body to URLstring+tail, for example SERVER plus
	 * "/app/deleteplace.php?data=true". BasicResponseHandler returns the body as a string and
	 * throws for a status of 300 or more, which reaches the caller as a ClientProtocolException. A
	 * new client is made per call, and the result is null only when wrapping the array fails.
	 */
	public Object deleteOnline(String URLstring, String tail,JSONArray array) throws ClientProtocolException, IOException, URISyntaxException {
		HttpClient httpclient = new DefaultHttpClient();
		URI uri=new URI(URLstring+tail);

		HttpPost httpost = new HttpPost("");
		httpost.setURI(uri);

		JSONObject json=new JSONObject();
		Object response = null;
		try {
			json.put("mydata", array);
			StringEntity se=new StringEntity(json.toString());
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");

			ResponseHandler responseHandler =new BasicResponseHandler();
			response=httpclient.execute(httpost,responseHandler);
			Log.d("AddWeb",response.toString());
		} catch (JSONException e) {e.printStackTrace();}
		return response;

	}
}
