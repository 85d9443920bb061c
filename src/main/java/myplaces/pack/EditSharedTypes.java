/*
 * Lets the user choose which of the locally stored place types are shared, and sends that choice
 * to a web service. onCreate fills a multiple-choice list from DBAdapter's used types and
 * pre-checks those already marked shared. On update, each row whose check state differs from its
 * stored setting is saved locally and added to one of two OR-joined SQL conditions, one for newly
 * shared types and one for unshared ones. A background thread then posts the matching places to
 * the MyPlaces delete and post URLs and reports 0 or 1 to a Handler, which either closes the
 * activity or shows a connection error.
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
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSharedTypes extends ListActivity { 
	DBAdapter db;
	Button updateButton, cancelButton;
	ListView list; 
	Cursor mlist;
	/**
	 * One entry per list row, in cursor order, rebuilt on every update click from the list's
	 * checked positions.
	 */
	boolean[] sharedType;
	ProgressDialog progressDialog;
	MyPlaces myplace;
	/**
	 * SQL WHERE condition selecting the places of types that were unchecked on this click; the
	 * empty string means there are none.
	 */
	String requestDeleteType;
	/**
	 * SQL WHERE condition selecting the places of types that were newly checked on this click; the
	 * empty string means there are none.
	 */
	String requestAdd;
	String usermail;
	Handler handler;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
   
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.list_shared_types); 
		db = new DBAdapter(this);
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Falls back to the empty string when no mail is saved; the value is copied into every
		// JSON record sent.
		usermail = preferences.getString("UserMail", "");
		
		updateButton = (Button) findViewById(R.id.OkUpdateTypes);
		cancelButton = (Button) findViewById(R.id.CancelUpdateTypes);
		db.open();
		myplace = new MyPlaces();
		// Column 1 of each row is read as the type name, both to build the labels and to look up
		// the shared setting.
		mlist = db.getUsedTypes();
		// With no stored types, the update button gets no listener, so only the toast and the
		// cancel button remain active.
		if (mlist.getCount() != 0)
		{
			
			String[] listTypes = new String[mlist.getCount()];
			
			mlist.moveToFirst();
			for (int i = 0; i < mlist.getCount();i++)
			{
				listTypes[i] = mlist.getString(1);
				mlist.moveToNext();
			}
													// affichage :
			
			list = (ListView) findViewById(android.R.id.list); 
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_list_item_multiple_choice_small, listTypes);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			list.setAdapter(adapter);
			// Second pass over the same cursor, so list position i and cursor row i name the same
			// type when the rows are pre-checked.
			mlist.moveToFirst();
			for(int i = 0; i < mlist.getCount();i++)
			{
				listTypes[i] = mlist.getString(1);
				if(db.testSharedType(mlist.getString(1)))
				{
					list.setItemChecked(i, true);
				}
				mlist.moveToNext();
			}
		updateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				requestDeleteType = "";
				requestAdd = "";
				db.open();
				// getCheckedItemPositions returns false for positions that were never toggled, so
				// unchecked rows read as not shared.
				sharedType  = new boolean[mlist.getCount()];
				SparseBooleanArray checked = list.getCheckedItemPositions();
				mlist.moveToFirst();
				for (int i = 0; i < mlist.getCount();i++)
					sharedType[i] = checked.get(i);
			
				for (int i = 0; i < list.getCount();i++)
				{
					Object item = list.getItemAtPosition(i);
				
					// Only rows whose state differs from the stored setting go into a request, so
					// unchanged types cause no upload.
					if (db.testSharedType(item.toString()) != sharedType[i])
					{
						// quotes in the type name are doubled for the SQL literal
						if(sharedType[i])
						{
							if (requestAdd.equals(""))
								requestAdd = "type" + " = '" + item.toString().replace("'", "''") + "'";
							else
								requestAdd = requestAdd + "or " + "type" + " = '" + item.toString().replace("'", "''") + "'" ;	
							
							// Local settings are written here, before any upload starts, and the
							// code does not roll them back when the thread later reports 1.
							db.addSetting("type", item.toString(), true);
						}
						else
						{
							if (requestDeleteType.equals(""))
								requestDeleteType = "type" + " = '" + item.toString().replace("'", "''") + "'";
							else
								requestDeleteType = requestDeleteType + "or " + "type" + " = '" + item.toString().replace("'", "''") + "'" ;	
								
							db.deleteSetting(item.toString());
						}
						
					}
				}
				
				// Three cases follow: delete then post, delete only, or post only. When nothing
				// changed, no thread starts and the activity stays open.
				if (!requestDeleteType.equals(""))
				{
					if (!requestAdd.equals(""))
					{
						progressDialog = ProgressDialog.show(EditSharedTypes.this, "", "Updating your data... Please wait", true);
						Thread thread = new Thread()
				    	{

							@Override
							public void run()
							{
								Cursor placesAdd = db.getSelectPlaces(requestAdd);
								// The rows to remove are rebuilt from the local places table,
								// using the same condition as the local delete.
								JSONArray array = createDeleteArray(requestDeleteType);
								JSONArray placesArray;
								int result = 0;
								try 
								{
									placesArray = myplace.CreateArray(placesAdd,usermail);
						    		// The delete is sent before the post and shares its try block,
						    		// so a failed delete also skips the post.
						    		myplace.addWeb(myplace.urlDelete, "?data=true", array);
					 				myplace.addWeb(myplace.urlPost, "?data=true", placesArray);
									
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
									result = 1;
								} 
								catch (ClientProtocolException e) 
								{
									e.printStackTrace();
									result = 1;
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
									result = 1;
								} 
								catch (URISyntaxException e) 
								{
									e.printStackTrace();
									result = 1;
								}
								
								// Message 0 closes the activity; after an exception message 1 shows
								// the failure and keeps it open.
								handler.sendEmptyMessage(result);
							}
				    		
				    	};
				    	thread.start();
						
					}
					else
					{
						progressDialog = ProgressDialog.show(EditSharedTypes.this, "", "Updating your data... Please wait", true);
						Thread thread = new Thread()
				    	{

							@Override
							public void run()
							{
													
								JSONArray array = createDeleteArray(requestDeleteType);
								int result = 0;
							
								try 
								{
									myplace.addWeb(myplace.urlDelete, "?data=true", array);
									
								} 
								catch (ClientProtocolException e) 
								{
									e.printStackTrace();
									result = 1;
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
									result = 1;
								} 
								catch (URISyntaxException e) 
								{
									e.printStackTrace();
									result = 1;
								}
								
								handler.sendEmptyMessage(result);	
							}
				    		
				    	};
				    	thread.start();
					}
				}
				else
				{
					if (!requestAdd.equals(""))
					{
						progressDialog = ProgressDialog.show(EditSharedTypes.this, "", "Updating your data... Please wait", true);
						Thread thread = new Thread()
				    	{

							@Override
							public void run()
							{
													
								Cursor placesAdd = db.getSelectPlaces(requestAdd);
								int result = 0;
								
								try 
								{
									JSONArray placesArray = myplace.CreateArray(placesAdd,usermail);
				 					// The nested try lets a JSON failure and a network failure
				 					// both end with result 1.
				 					try 
				 					{
										myplace.addWeb(myplace.urlPost, "?data=true", placesArray);
									}
				 					catch (ClientProtocolException e) 
									{
										e.printStackTrace();
										result = 1;
									} 
									catch (IOException e) 
									{
										e.printStackTrace();
										result = 1;
									} 
									catch (URISyntaxException e) 
									{
										e.printStackTrace();
										result = 1;
									}
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
									result = 1;
								}
								
								handler.sendEmptyMessage(result);	
							}
				    		
				    	};
				    	thread.start();
					}
				}
				
						
			
			}
			});
		}
        else
        {
        	Toast.makeText(getBaseContext(), "You currently  have no place stored", Toast.LENGTH_LONG).show();
        }

		// This closes the connection opened for setup; the update click and createDeleteArray each
		// call db.open again before querying.
		db.close();
		
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
		
			}
		});
		// The workers send message 0 through this handler when they finish (1 when a call failed). It
		// is assigned here, at the end of onCreate, and button clicks are only dispatched after
		// onCreate returns, so it exists before any worker can use it.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Any other what value is ignored and leaves the dialog showing.
				if (msg.what == 0)
				{
					progressDialog.dismiss();
					finish();
				}
				else if (msg.what == 1)
				{
					progressDialog.dismiss();
					Toast.makeText(getBaseContext(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_back, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
		    case R.id.Home : 
		    	Intent i = new Intent(this, MyPlaces.class);
			    // CLEAR_TOP brings back an existing MyPlaces instance and removes the activities
			    // stacked above it.
			    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(i);
			    return true;
		    default:
	    		return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Runs request as a place condition and turns each matching row into a JSON object, mapping
	 * columns 1 to 6 to name, type, quality, price, longitude and latitude, plus the user mail. If
	 * put fails, that row's partly filled object is still appended. An empty result gives an empty
	 * array.
	 */
	public JSONArray createDeleteArray(String request)
	{
		JSONArray array = new JSONArray( );
		db.open();
		Cursor mCursor = db.getSelectPlaces(request);
		mCursor.moveToFirst();
		for (int i = 0; i < mCursor.getCount(); i++)
		{
  			JSONObject json = new JSONObject();
		
  			try
  			{
  				json.put("name", mCursor.getString(1));
  				json.put("type", mCursor.getString(2));
  				json.put("quality", mCursor.getString(3));
  				json.put("price", mCursor.getLong(4));
  				json.put("longitude", mCursor.getDouble(5));
  				json.put("latitude", mCursor.getDouble(6));
  				json.put("usermail", usermail);
  			}
  			catch(JSONException e)
  			{
  				e.printStackTrace();
  			}
  			array.put(json);
  			mCursor.moveToNext();
		}
		// The cursor is closed here, but the database connection is left open.
		mCursor.close();
		
		return (array);
	}
}
