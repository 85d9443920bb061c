/*
 * Shows the user's stored places and, when account sharing is on, friends' places fetched from a
 * server, in one sectioned list that can be narrowed by tags, friends, quality, price and city.
 * Every filter change leads to updateInfo. It queries the local database at once, then fetches
 * friends' data on a background thread that reports to the Handler by message code. The handler's
 * branches rebuild the list and filter dialogs through fillPlaces, fillTags, fillCities and
 * fillFriends. Filter state lives in the selection array fields, with "***all***" or "***none***"
 * as a sentinel first element. Choosing a place or the map item returns a result Intent and
 * finishes.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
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
 * Implements OnItemSelectedListener with empty callbacks; row taps are handled by the click
 * listener that fillPlaces installs on each rebuild.
 */
public class ListPlaces2 extends ListActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Request code for OpenDescription; a RESULT_OK answer under this code is passed straight on
     * to this activity's own caller in onActivityResult.
     */
    private final int OPEN_DESCRIPTION = 0;
    private ListView list;
    private DBAdapter db;
    /**
     * Local places matching the active filters, replaced on every getUserPlacesInfo call and null
     * when a filtered query matches nothing. The context menu and delete code move its position
     * and then read whatever row it is left on.
     */
    private Cursor data;
    /**
     * Static, so one dialog reference is shared across instances; every show site only creates a
     * new dialog when none is showing, and onDestroy dismisses and clears it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Ids from column 0 of the rows in data, used to look up the tags of the listed places.
     */
    int[] listIdsUser;
    /**
     * Tags of the listed local places; fillTags lowercases this array in place.
     */
    String[] tagsUser;
    /**
     * Chosen tags, or a single "***all***" meaning no tag filter; code always reads element 0, so
     * it must never be empty.
     */
    String[] tagsSelection;
    /**
     * Chosen cities, or a single "***all***"; the geocoder thread writes it off the UI thread
     * before posting END_GEOCODER.
     */
    String[] citySelection;
    /**
     * Sorted distinct city names shown in the city dialog; selectionCityBoolean is the parallel
     * checked-state array of the same length.
     */
    String[] citiesAll;
    boolean[] selectionCityBoolean;
    /**
     * E-mails of chosen friends, or a single "***all***" or "***none***"; sent to the server as
     * the friends filter.
     */
    String[] friendsSelection;
    /**
     * Checked state of each friends dialog row, aligned by index with friendsList.
     */
    boolean[] friendsSelectionBoolean;
    /**
     * The server reply and arrays the handler pulls from it; entry i of placesFriends is row i of
     * the friends section in the list.
     */
    JSONArray tagsFriends;
    JSONArray placesFriends;
    JSONObject friendsPlacesInformation;
    /**
     * These three arrays are aligned by index to the reply's "allfriends" list: display names,
     * names with a place count such as "name (3)", and the e-mails used as filter values.
     */
    String[] friendsList;
    String[] friendsListInfo;
    /**
     * Items of the tag dialog with the selected tags first; a dialog click position indexes this
     * array.
     */
    String[] allTags;
    String[] friendsListEmails;
    /**
     * Allowed quality and price values, each from 1 to 5; a length of 5 is treated as no filter.
     */
    int[] qualitySelection;
    int[] priceSelection;
    Button tagsButton;
    Button friendsButton;
    Button qualityButton;
    Button priceButton;
    AlertDialog tagsMenu;
    AlertDialog.Builder tagsMenuBuilder;
    AlertDialog friendsMenu;
    AlertDialog.Builder friendsMenuBuilder;
    AlertDialog qualityMenu;
    AlertDialog.Builder qualityMenuBuilder;
    AlertDialog priceMenu;
    AlertDialog.Builder priceMenuBuilder;
    AlertDialog.Builder cityMenuBuilder;
    AlertDialog cityMenu;
    Button cityButton;
    /**
     * The reply's "friends" array; whether it arrived decides if the handler rebuilds the friends
     * dialog.
     */
    JSONArray friendsListJSONArray;
    private Bundle extras;
    /**
     * User position from the launching Intent, forwarded to detail and map screens.
     */
    double latitudeUser;
    double longitudeUser;
    /**
     * Result of the latest isNetworkAvailable check; decides whether server requests are attempted
     * at all.
     */
    boolean connection;
    private String usermail;
    /**
     * Message codes the handler understands; code 0, posted after a successful fetch, has no named
     * constant.
     */
    private static int ERROR_CONNECTION=1;
    private static int NO_CONNECTION=2;
    private static int END_DELETE=3;
    private static int END_GEOCODER=4;
    private static int NO_GEOCODER=5;
    private Handler handler;
    /**
     * Kept from onCreateOptionsMenu so the handler can hide the map item when nothing can be
     * shown; null until the options menu is created.
     */
    private Menu menu;
    /**
     * Context menu item ids: 0 to 3 and 7 act on a row of data, 4 to 6 on an entry of
     * placesFriends.
     */
    private final static int MENU_USER_MAP=0;
    private final static int MENU_USER_DIRECTIONS=1;
    private final static int MENU_USER_EDIT=2;
    private final static int MENU_USER_DELETE=3;
    private final static int MENU_FRIEND_MAP=4;
    private final static int MENU_FRIEND_DIRECTIONS=5;
    private final static int MENU_FRIEND_ADD=6;
    private final static int MENU_USER_RECO=7;
    private ImageButton friendsListButton;
    private ImageButton confirm;
    String urlDelete=BuildConfig.SERVER + "/app/deleteplace.php";
    /**
     * True from a fresh onCreate until the first pause, so the first onResume does not repeat the
     * load initializeData already started.
     */
    private boolean newActivity=false;
    /**
     * Last started geocoder or fetch thread; handed across instances inside savedFilters.
     */
    public static Thread thread;
    /**
     * False once the list shows only a no-data row; the tag, friends, city, quality and price
     * handlers then do nothing.
     */
    private boolean testPlaces=true;
    
    
    /**
     * Holder for filter state read back through getLastNonConfigurationInstance; when
     * initializeData finds one, it restores these values through initiateFilters instead of
     * clearing filters and geocoding.
     */
    public static class savedFilters{
    	String[] friends;
    	boolean[] friendsBool;
    	String[] friendsList;
    	String[] friendsEmail;
    	String[] tags;
    	int[] quality;
    	int[] price;
    	String[] cities;
    	Thread activeThread;
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listplaces);
                            
        // A null saved state means a fresh start rather than a recreation.
        if(savedInstanceState==null){
        	newActivity=true;
        }
        else{
        	newActivity=false;
        }
        
        // Builders are created once and reconfigured later by the fill and initialize methods;
        // each button makes a fresh dialog from its builder on every click, so changed items show
        // up.
        tagsMenuBuilder = new AlertDialog.Builder(this);
        friendsMenuBuilder = new AlertDialog.Builder(this);
        qualityMenuBuilder = new AlertDialog.Builder(this);
        priceMenuBuilder = new AlertDialog.Builder(this);
        cityMenuBuilder = new AlertDialog.Builder(this);
	    
	    // Empty string when no account mail is stored.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    usermail=prefs.getString("UserMail","");
        
        // Runs on the UI thread and turns results posted by the worker threads into list and
        // dialog updates. Every branch dismisses progressDialog except NO_CONNECTION, which
        // updateInfo posts without showing one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               // Successful fetch: each array is pulled out of the reply separately, and a missing
               // key leaves its field null, so the branches below can tell which parts arrived.
               if (msg.what==0){
                   progressDialog.dismiss();
                   JSONArray citiesFriends=null;
                   if (friendsPlacesInformation!=null){
                   	try {
                   		placesFriends=friendsPlacesInformation.getJSONArray("places");
    				} catch (JSONException e) {
    					placesFriends=null;
    				}
                   	try {
                   		tagsFriends=friendsPlacesInformation.getJSONArray("tags");
    				} catch (JSONException e) {
    					tagsFriends=null;
    				}
                   	try {
                   		friendsListJSONArray=friendsPlacesInformation.getJSONArray("friends");
    				} catch (JSONException e) {
    					friendsListJSONArray=null;
    				}
                   	try {
						citiesFriends=friendsPlacesInformation.getJSONArray("cities");
					} catch (JSONException e) {
					}
                   }
                   else{
                	   // Without a reply object every friend-derived field is cleared, so only
                	   // local data is rendered.
                	   Toast.makeText(getBaseContext(), "Connection attempt failed, try again later", Toast.LENGTH_SHORT).show();
                	   placesFriends=null;
                	   tagsFriends=null;
                	   friendsListJSONArray=null;
                   }

                	// Three outcomes: a friends list arrived and everything is rebuilt; no friends
                	// list but local places exist, so the friends dialog keeps its last setup; or
                	// nothing matches at all.
                	if(friendsListJSONArray!=null){
                		fillFriends(friendsListJSONArray);
                		fillPlaces(data,placesFriends);
                		fillCities(citiesFriends);
                		fillTags(tagsUser, tagsFriends);
                	}
                	else if(data!=null && data.getCount()!=0){
                		fillPlaces(data,placesFriends);
                		fillCities(citiesFriends);
                		fillTags(tagsUser,tagsFriends);
                	}
                	else{
               	      	// With nothing to show under a city filter, the filter is dropped and the
               	      	// load repeated with "***all***"; only without a city filter does the list
               	      	// fall back to one placeholder row, with the filter buttons disabled and
               	      	// the map item hidden.
               	      	if(!citySelection[0].equals("***all***")){
        	       	   	    citySelection = new String[1];
        	       	   	    citySelection[0]="***all***";
        	       	   	   	Toast.makeText(ListPlaces2.this, ListPlaces2.this.getString(R.string.no_place_city),Toast.LENGTH_SHORT).show();
                    	    updateInfo();	
               	      	}
            	     	else{
                	   		SeparatedListAdapter placesAdapter = new SeparatedListAdapter(getBaseContext());
                	   		String[]noPlace={"No Information, please add places or friends"};
                	   		ArrayAdapter<String> placesUserAdapter = new ArrayAdapter<String>(ListPlaces2.this, 
                	   	    android.R.layout.simple_list_item_1, noPlace);
                	   		placesAdapter.addSection("No Places", placesUserAdapter);
                   	   		list.setAdapter(placesAdapter);
                   	   		testPlaces=false;  
                   	   		if(menu!=null){
                   	   	    MenuItem item = menu.findItem(R.id.view_map);
                   	   		item.setVisible(false);   	   		
                   	   		}
                   	   }
               	    }
               }
               else if (msg.what==END_DELETE){
               	   // Deletion finished on server and device; reloading drops the removed row from
               	   // the list.
               	   progressDialog.dismiss();
               	   updateInfo();	
               }
               else if(msg.what==ERROR_CONNECTION){
                   // The fetch failed; local results are shown and the friends dialog keeps its
                   // earlier contents.
                   progressDialog.dismiss();
               	   Toast.makeText(getBaseContext(),getResources().getString(R.string.no_connection_message),Toast.LENGTH_SHORT).show();
                   fillTags(tagsUser,null);
                   fillPlaces(data,null);
               }
               else if(msg.what==NO_CONNECTION){
               	   // No network at all; local data is rendered, and fillFriends with null lists
               	   // every friend at a count of zero if an earlier reply is still held.
               	   Toast.makeText(getBaseContext(),getResources().getString(R.string.no_connection_message),Toast.LENGTH_SHORT).show();
                   fillTags(tagsUser,null);
                   fillFriends(null);
                   fillPlaces(data,null);
               }
               else if(msg.what==END_GEOCODER){
               	   // citySelection now holds the city found for the user's position, so the load
               	   // runs with that filter.
               	   progressDialog.dismiss();
               	   Toast.makeText(getBaseContext(), (getResources().getString(R.string.filtering_on) + citySelection[0]),Toast.LENGTH_SHORT).show();	
               	   updateInfo();
               }
               else if(msg.what==NO_GEOCODER){
              	   // No city could be resolved, so the load runs with no city filter.
              	   progressDialog.dismiss();
              	   Toast.makeText(getBaseContext(), getResources().getString(R.string.cant_find_city),Toast.LENGTH_LONG).show();
               	   citySelection = new String[1];
               	   citySelection[0]="***all***";
               	   updateInfo();
              }
               
           } 
   	};
    
	    db = new DBAdapter(this);      
	    
        list = (ListView) findViewById(android.R.id.list);
        // Row presses reach the list itself, and a long press opens the menu built in
        // onCreateContextMenu.
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        registerForContextMenu((ListView)findViewById(android.R.id.list));
        // Must run after handler and list exist, because it may post to the one and fill the
        // other.
        initializeData(); //builds up the list depending on search criteria

    }
    	    
    @Override  
    protected void onDestroy(){
        // The dialog is static, so clearing it here makes later show sites create a fresh dialog
        // for the live activity.
        if(progressDialog!=null && progressDialog.isShowing()){
        	progressDialog.dismiss();
        	progressDialog=null;
        }
    	super.onDestroy();
    }
    
    @Override
    protected void onPause(){
    	newActivity=false;
    	super.onPause();
    }
	
	@Override
	protected void onStop() {
	    newActivity=false;
		super.onStop();
	}
    
    @Override
    protected void onResume(){
     	if(!newActivity){
      	   updateInfo(); //update info once when application is re-resumed
     	}
      	super.onResume();	
    }
      
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Maps the pressed position back to a data row or a placesFriends entry, following
        // fillPlaces' layout: a heading at 0, local places at 1 to count, the friends heading at
        // count+1, friends from count+2. Example with 4 local places: position 3 is data row 2 and
        // position 7 is friend index 1. With no local places, the single placeholder row moves
        // friend 0 to position 3.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (data!=null && data.getCount()>0){
	        if (info.position>0 && info.position<=data.getCount()){
				data.moveToPosition(info.position-1);
		        menu.setHeaderTitle(data.getString(data.getColumnIndex("name")));
			    menu.add(0, MENU_USER_MAP, 0, getResources().getString(R.string.view_map_button));
			    menu.add(0, MENU_USER_DIRECTIONS, 0, getResources().getString(R.string.get_directions));
			    menu.add(0, MENU_USER_RECO, 0, getResources().getString(R.string.recommend));
			    menu.add(0, MENU_USER_EDIT, 0, getResources().getString(R.string.edit_place));
			    menu.add(0, MENU_USER_DELETE, 0, getResources().getString(R.string.delete_place));
	        }
	        else{
	        		try {
						menu.setHeaderTitle(placesFriends.getJSONObject(info.position-data.getCount()-2).getString("name"));
		        		menu.add(0, MENU_FRIEND_MAP, 0, getResources().getString(R.string.view_map_button));
		        		menu.add(0, MENU_FRIEND_DIRECTIONS, 0, getResources().getString(R.string.get_directions));
		        		menu.add(0, MENU_FRIEND_ADD, 0, getResources().getString(R.string.add_place));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        }    
        }
        else{
        	try {
				menu.setHeaderTitle(placesFriends.getJSONObject(info.position-3).getString("name"));
        		menu.add(0, MENU_FRIEND_MAP, 0, getResources().getString(R.string.view_map_button));
        		menu.add(0, MENU_FRIEND_DIRECTIONS, 0, getResources().getString(R.string.get_directions));
        		menu.add(0, MENU_FRIEND_ADD, 0, getResources().getString(R.string.add_place));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
      
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // User-place cases subtract 1 for the heading row; friend cases repeat the offset
        // arithmetic from onCreateContextMenu.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         
        switch (item.getItemId()) {
        	//user managed places options
            case MENU_USER_MAP: {
                // Returns this single place to the caller as the result with type "unique_place"
                // and closes the list.
                Bundle extrasPlace = createBundleUser(info.position-1);
            	Intent back = new Intent();
            	back.putExtra("type", "unique_place");
		        back.putExtra("data", extrasPlace);
		        setResult(Activity.RESULT_OK, back);
		        finish();
                return true;
            }
            case MENU_USER_DIRECTIONS: {
            	// Columns 6 and 5 hold latitude and longitude, the same column order
            	// createDeleteArray uses, giving a "lat,lng" destination for a maps directions URL
            	// opened through ACTION_VIEW.
            	data.moveToPosition(info.position-1);
                String destination=data.getDouble(6) + "," + data.getDouble(5);
                Uri uri = Uri.parse("http://maps.google.com/maps?" + "&daddr=" + destination);
                Intent intent =new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
            case MENU_USER_RECO: {
            	data.moveToPosition(info.position-1);
            	// Passes the place id, name, city and type to RecommendPlace.
            	Intent Reco = new Intent (this, RecommendPlace.class);
            	Reco.putExtra("_id", data.getLong(0));
            	Reco.putExtra("name", data.getString(data.getColumnIndex("name")));
            	Reco.putExtra("address_city", data.getString(data.getColumnIndex("address_city")));
            	Reco.putExtra("type", data.getString(data.getColumnIndex("type")));
                startActivity(Reco);
                return true;
            }
            case MENU_USER_EDIT: {
            	// With Update set, OpenStorage opens the place with this id for editing.
            	data.moveToPosition(info.position-1);
                Intent i = new Intent(this, OpenStorage.class);
                i.putExtra("Update", true); //send the flag that signals it is reopened to edit
		        i.putExtra("_id", data.getLong(0));
		        startActivity(i);
                return true;
            }
            case MENU_USER_DELETE: {
            	// Positions data on the chosen row before the confirmation shows; deletePlace and
            	// DeletePlace later read whatever row the cursor is on.
            	data.moveToPosition(info.position-1);
			    AlertDialog alertDialog_delete = new AlertDialog.Builder(this).create();
			    alertDialog_delete.setMessage(getResources().getString(R.string.alert_delete));
			    alertDialog_delete.setTitle("Delete");
			    alertDialog_delete.setIcon(android.R.drawable.ic_dialog_alert);
			    alertDialog_delete.setCancelable(false);
			    alertDialog_delete.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK),
			        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
	            		deletePlace();
	            	}
			    });
			    alertDialog_delete.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel),
			        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
				    }
			    });
			    alertDialog_delete.show(); 		            	
                return true; 
            }
            //options for friends places
			case MENU_FRIEND_MAP: { 
				// Friend index from the list position, using the same offsets as
				// onCreateContextMenu.
				int positionFriend;
                if (data!=null && data.getCount()>0){
                	positionFriend=info.position-data.getCount()-2;
                }
                else{
                	positionFriend=info.position-3;
                }
                Bundle extrasPlaceFriend = createBundleFriend(positionFriend);
                Intent backFriend = new Intent();
            	backFriend.putExtra("type", "unique_place");
		        backFriend.putExtra("data", extrasPlaceFriend);
		        setResult(Activity.RESULT_OK, backFriend);
		        finish();
           	return true;
            }
            case MENU_FRIEND_DIRECTIONS: { 
                int positionFriend;
                if (data!=null && data.getCount()>0){
                	positionFriend=info.position-data.getCount()-2;
                }
                else{
                	positionFriend=info.position-3;
                }
                // A bad index or missing coordinate lands in the catch and shows an error toast
                // instead of opening directions.
                try {
                    JSONObject place=placesFriends.getJSONObject(positionFriend);
                    String destinationFriend=place.getDouble("latitude") + "," + place.getDouble("longitude");
                    Uri uriFriend = Uri.parse("http://maps.google.com/maps?" + "&daddr=" + destinationFriend);
                    Intent dest =new Intent(android.content.Intent.ACTION_VIEW, uriFriend);
                    startActivity(dest);
                } catch (JSONException e) {
                	e.printStackTrace();
                	Toast.makeText(getBaseContext(),getResources().getString(R.string.error_directions), Toast.LENGTH_SHORT).show();
                }
           	return true;
          }
            case MENU_FRIEND_ADD: { 
                int positionFriend;
                if (data!=null && data.getCount()>0){
                	positionFriend=info.position-data.getCount()-2;
                }
                else{
                	positionFriend=info.position-3;
                }
               
                try {
                    JSONObject place=placesFriends.getJSONObject(positionFriend);
                    // Prefills OpenStorage with every field of the friend's place, with both
                    // friend and Update set to true.
                    Intent addIntent = new Intent(this, OpenStorage.class);
                	addIntent.putExtra("name", place.getString("name"));
					addIntent.putExtra("type", place.getString("type"));
					addIntent.putExtra("quality", place.getInt("quality"));
					addIntent.putExtra("price", place.getInt("price"));
					addIntent.putExtra("Longitude", place.getDouble("longitude"));
					addIntent.putExtra("Latitude", place.getDouble("latitude"));
					addIntent.putExtra("comments", place.getString("comments"));
					addIntent.putExtra("address", place.getString("address"));
					addIntent.putExtra("address_city", place.getString("address_city"));
					addIntent.putExtra("friend",true);
					addIntent.putExtra("Update",true);
					startActivity(addIntent);
                } catch (JSONException e) {
                	e.printStackTrace();
                    Toast.makeText(getBaseContext(),getResources().getString(R.string.error_directions), Toast.LENGTH_SHORT).show();
                }
               
           	return true;
          }
            default: {
            	// Unknown ids go to the default handling.
            	return super.onContextItemSelected(item);
            }
        }
    }

    
     /**
      * Opens the database here; DeletePlace.onPostExecute closes it once the server answers or the
      * request fails.
      */
     public void deletePlace(){
 	    db.open();
 	    // A new progress dialog is only created when none is showing, so repeated calls do not
 	    // stack dialogs.
 	    if(progressDialog==null){
  	       progressDialog = ProgressDialog.show(ListPlaces2.this, "", getResources().getString(R.string.delete_progress_text), true);
  	    }
  	    else if(!progressDialog.isShowing()){
  	       progressDialog = ProgressDialog.show(ListPlaces2.this, "", getResources().getString(R.string.delete_progress_text), true);
  	    }
  	    
  	    try {
			JSONArray array=createDeleteArray();
			DeletePlace deleteplace=new DeletePlace();
	        deleteplace.execute(array); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
     }
     
     /**
      * Describes the cursor's current row by columns 1 to 6 plus the user's mail, wrapped as the
      * only element of an array; no local id is sent. data must already be positioned on the row
      * to delete.
      */
     public JSONArray createDeleteArray() throws JSONException{
   	  	JSONArray array =new JSONArray();
   	  	JSONObject json=new JSONObject();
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
      * Sends the delete request off the UI thread; a null result string is the only failure signal
      * onPostExecute receives.
      */
     class DeletePlace extends AsyncTask<JSONArray, Void, String> {
    	 private Exception exception;

    	 @Override
    	 protected String doInBackground(JSONArray... array) {
    	            
    		 HttpClient httpclient = new DefaultHttpClient();
    		 HttpPost httpost;
    		 StringEntity se;
    		 BasicResponseHandler responseHandler;
    		 JSONObject json;
    		 URI uri;
    		 String response = null;
    	        		 
    		 try {        		    	
    		            String url_storeInfo=""; 
    		         
    		            // The body below, {"mydata": [place]}, goes as JSON to urlDelete with a
    		            // data=true query.
    		            url_storeInfo=urlDelete+"?data=true";
    		             
    		            uri = new URI(url_storeInfo);
    		            httpost = new HttpPost("");
    		            
    		            httpost.setURI(uri);
    		            
    		            json=new JSONObject();      
    		            
    		            json.put("mydata", array[0]);
    		             
    		             // Set the httpost StringEntity
    		             se = new StringEntity(json.toString());
    		             httpost.setEntity(se);
    		             httpost.setHeader("Accept", "application/json");
    		             httpost.setHeader("Content-type", "application/json");
  
    		             // Execute HTTP Post Request   
    		             responseHandler = new BasicResponseHandler();
    		             // BasicResponseHandler returns the body for a success status and throws
    		             // for an error status, which ends in the ClientProtocolException catch
    		             // and leaves response null.
    		             response = httpclient.execute(httpost, responseHandler);
    		                        
    		             Log.d("AddWeb", response.toString()); 

    		        } catch (JSONException e) {
    		        	e.printStackTrace();
    		            exception=e;
    		        } catch (URISyntaxException e) {
    		        	exception=e;
    		        } catch (UnsupportedEncodingException e) {
    		        	exception=e;
    		        } catch (ClientProtocolException e) {
    		        	exception=e;
    		        } catch (IOException e) {
    		        	exception=e;
    		        }
    		        
    		    // Null whenever any step above threw.
    		    return response;
    		    }

    		 @Override
    		 protected void onPostExecute(String result) {
    			 // Local rows and tags are deleted only after the server accepted the request, by
    			 // the id of the cursor row still selected; END_DELETE then triggers the reload.
    			 if(result!=null){
    				 db.deletePlace(data.getLong(0));
    				 db.deleteTagsPlace(data.getLong(0));
    				 db.close();
    				 handler.sendEmptyMessage(END_DELETE);
    			 }
    			 else{
    				 db.close();
    				 progressDialog.dismiss();
    				 Toast.makeText(getBaseContext(),getResources().getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
    			 }
    		
    		    super.onPostExecute(result);
    		    }
    		 
    		 }
  
     /**
      * Copies one data row, looked up by column name, into the Bundle shape the map caller
      * receives, adding the user position and friend set to false.
      */
     private Bundle createBundleUser(int position){
      	Bundle extrasPlace= new Bundle();
	    data.moveToPosition(position);
		extrasPlace.putLong("_id",data.getLong(data.getColumnIndex("_id")));
		extrasPlace.putString("name", data.getString(data.getColumnIndex("name")));
		extrasPlace.putString("type", data.getString(data.getColumnIndex("type")));
		extrasPlace.putString("address", data.getString(data.getColumnIndex("address")));
		extrasPlace.putString("address_city", data.getString(data.getColumnIndex("address_city")));
		extrasPlace.putFloat("quality", data.getFloat(data.getColumnIndex("quality")));
		extrasPlace.putFloat("price", data.getFloat(data.getColumnIndex("price")));
		extrasPlace.putDouble("latitude", data.getDouble(data.getColumnIndex("latitude")));
		extrasPlace.putDouble("longitude", data.getDouble(data.getColumnIndex("longitude")));
		extrasPlace.putString("comments", data.getString(data.getColumnIndex("comments")));
		extrasPlace.putDouble("latitudeUser", latitudeUser);
		extrasPlace.putDouble("longitudeUser", longitudeUser);
    	extrasPlace.putBoolean("friend",false);
    	return extrasPlace;
     }
     
     /**
      * Same Bundle shape built from placesFriends at position, plus the raw JSON text under
      * jsonFriend; returns null when placesFriends is null or any field is missing.
      */
     private Bundle createBundleFriend(int position){
     	Bundle extrasPlace= new Bundle();
        if (placesFriends!=null){
        	JSONObject place;
        	try {
				place = placesFriends.getJSONObject(position);
	            extrasPlace.putString("name", place.getString("name"));
	    		extrasPlace.putString("type", place.getString("type"));
	    	    extrasPlace.putString("address", place.getString("address"));
	    		extrasPlace.putString("address_city", place.getString("address_city"));
	    		// Integer quality and price are stored as floats to match createBundleUser.
	    		extrasPlace.putFloat("quality", place.getInt("quality"));
	    		extrasPlace.putFloat("price", place.getInt("price"));
	    		extrasPlace.putDouble("latitude", place.getDouble("latitude"));
	    		extrasPlace.putDouble("longitude", place.getDouble("longitude"));
 	    		extrasPlace.putString("comments", place.getString("comments"));
	    		extrasPlace.putDouble("latitudeUser", latitudeUser);
	    		extrasPlace.putDouble("longitudeUser", longitudeUser);
	    		extrasPlace.putBoolean("friend",true);
	    		extrasPlace.putString("jsonFriend",place.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				extrasPlace=null;
			}
        }
        else{
        	extrasPlace=null;
        }
    	return extrasPlace;
    	
     }
     
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {


		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

		
	}


	/**
	 * Rebuilds the list adapter from scratch: a local section, then a friends section when online
	 * with sharing on. Each section holds real rows or one text row, which keeps the row layout
	 * that the click and context menu code subtracts. With neither local rows nor a friends array,
	 * noPlaces picks the fallback.
	 */
	public void fillPlaces(final Cursor data_display_user, final JSONArray friendsPlaces){
        SeparatedListAdapter placesAdapter = new SeparatedListAdapter(getBaseContext());
        
    	// && binds tighter than ||, so this reads: local rows exist, or a friends array exists.
    	if(data_display_user!=null && data_display_user.getCount()!=0 || friendsPlaces!=null){
    		testPlaces=true;  
    		
	        if (data_display_user!=null){
	           	if (data_display_user.getCount()>0){
		        	placeCursorAdapter places = new placeCursorAdapter(getBaseContext(),data_display_user); 
		        	placesAdapter.addSection(getResources().getString(R.string.your_places), places);
	           	}
	           	else{
	           		String [] noPlace={"No Place Found"}; 
		        	ArrayAdapter<String> placesUserAdapter = new ArrayAdapter<String>(this, 
		        			android.R.layout.simple_list_item_1, noPlace);
		        	placesAdapter.addSection(getResources().getString(R.string.your_places), placesUserAdapter);
	           	}
	      	}
	        else{
	           	String [] noPlace={"No Place Found"};
	        	ArrayAdapter<String> placesUserAdapter = new ArrayAdapter<String>(this, 
	        	android.R.layout.simple_list_item_1, noPlace);
	        	placesAdapter.addSection(getResources().getString(R.string.your_places), placesUserAdapter);
	        }
        	if (connection==true){
  		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  		    	// Sharing needs the Account_preference switch on and a stored mail.
  		    	Boolean sharing=prefs.getBoolean("Account_preference", false) & !(prefs.getString("UserMail","").equals(""));
  		        
  		    	if(sharing){
  			    	if (friendsList!=null){
  	            		// With friends known but "***none***" selected, a placeholder row says so;
  	            		// if a selection is active but friendsPlaces is null or empty, no friends
  	            		// section is added.
  	            		if (friendsList.length>0 && friendsSelection[0].equals("***none***")){
  	                    	String[] noFriend={"No Friend Selected"};
  	                		ArrayAdapter<String> placesFriendsAdapter = new ArrayAdapter<String>(this, 
  	                	    android.R.layout.simple_list_item_1, noFriend);
  	                		placesAdapter.addSection(getResources().getString(R.string.friends_places), placesFriendsAdapter);
  	            		}
  	            		else if(friendsPlaces!=null && friendsPlaces.length()>0){
  			        		placeJSONAdapter placesJsonAdapter = new placeJSONAdapter(getBaseContext(), 0, friendsPlaces);
  			                placesAdapter.addSection(getResources().getString(R.string.friends_places), placesJsonAdapter);
  	            		}
  	        		}
  			        else{
  	            		// friendsList stays null until fillFriends succeeds once.
  	            		String[] noFriend={"No information found"};
  	        			ArrayAdapter<String> placesFriendsAdapter = new ArrayAdapter<String>(this, 
  	        			android.R.layout.simple_list_item_1, noFriend);
  	        			placesAdapter.addSection("Friends places", placesFriendsAdapter);
  	        		}
  	        	}		        
  		    }
  		    else{
	           	String[] noFriend={"No Internet connection, press Menu->refresh when connection is back"};
	        	ArrayAdapter<String> placesFriendsAdapter = new ArrayAdapter<String>(this, 
	        	android.R.layout.simple_list_item_1, noFriend);
	        	placesAdapter.addSection("Friends places", placesFriendsAdapter);
  		    } 	        
        
        	list.setAdapter(placesAdapter);
        
	        // The listener captures this call's cursor and array, so taps are mapped against the
	        // contents actually shown.
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @Override
			   public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
					openItemInfo(position,data_display_user,friendsPlaces);
			   }
		   });
        }
        else{
        	noPlaces(placesAdapter);
        }
    }

    /**
     * Launches OpenDescription for one row. Local-place cases start it for a result, so a
     * RESULT_OK answer also closes this screen; with no local places the friend detail starts with
     * FLAG_ACTIVITY_NO_HISTORY through startActivity, and no result comes back.
     */
    public void openItemInfo(int position, Cursor userPlaces, JSONArray friendsPlaces){
       	if(userPlaces!=null && userPlaces.getCount()>0){
       		boolean test=true;
       		if(userPlaces.getCount()>0){
				Intent i = new Intent(this, OpenDescription.class);
       	   	    if (position>0 && position<=userPlaces.getCount()){
       	   	      	userPlaces.moveToPosition(position-1);
   		    	    i.putExtra("_id",userPlaces.getLong(userPlaces.getColumnIndex("_id")));
   		    		i.putExtra("name",userPlaces.getString(userPlaces.getColumnIndex("name")));
   		    		i.putExtra("type",userPlaces.getString(userPlaces.getColumnIndex("type")));
   		    	    i.putExtra("address",userPlaces.getString(userPlaces.getColumnIndex("address")));
   		    		i.putExtra("address_city",userPlaces.getString(userPlaces.getColumnIndex("address_city")));
   		    		i.putExtra("quality",userPlaces.getFloat(userPlaces.getColumnIndex("quality")));
   		    		i.putExtra("price",userPlaces.getFloat(userPlaces.getColumnIndex("price")));
   		    		i.putExtra("latitude",userPlaces.getDouble(userPlaces.getColumnIndex("latitude")));
   		    		i.putExtra("longitude",userPlaces.getDouble(userPlaces.getColumnIndex("longitude")));
   		    		i.putExtra("comments",userPlaces.getString(userPlaces.getColumnIndex("comments")));
   		    		i.putExtra("latitudeUser", latitudeUser);
   		    		i.putExtra("longitudeUser", longitudeUser);
   		    		i.putExtra("friend", false);
       	   	    }
       		    else{
       		    	if(friendsPlaces!=null){
       		    		try {
							// Friend index is position minus count minus 2; with 3 local places,
							// position 5 gives friend 0.
							JSONObject place=friendsPlaces.getJSONObject(position-userPlaces.getCount()-2);
							i.putExtra("name", place.getString("name"));
							i.putExtra("type", place.getString("type"));
							i.putExtra("address", place.getString("address"));
	   		    			i.putExtra("address_city", place.getString("address_city"));
	   		    			i.putExtra("quality", (float)place.getInt("quality"));
	   		    			i.putExtra("price", (float)place.getInt("price"));
	   		    			i.putExtra("latitude", place.getDouble("latitude"));
	   		    			i.putExtra("longitude", place.getDouble("longitude"));
	   		    			i.putExtra("latitudeUser", latitudeUser);
   		    				i.putExtra("longitudeUser", longitudeUser);
	   		    			i.putExtra("comments", place.getString("comments"));
	   		    			i.putExtra("friend",true); 
	   		    			// friendName carries the friend's mail.
	   		    			i.putExtra("friendName",place.getString("usermail"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
       		    		
       		    	}
       		    	else{
       		    		test=false;
       		    	}		
       		    }
       	   	    // test is false only when the tap was outside the local rows and no friends array
       	   	    // exists, so nothing opens.
       	   	    if(test){
       	   	    	startActivityForResult(i, OPEN_DESCRIPTION);
       	   	    }
       		}
    	}  
    	else{
			Intent i = new Intent(this, OpenDescription.class);
        	try{
	    		// With no local places, two headings and the placeholder row put friend 0 at
	    		// position 3.
	    		JSONObject place = friendsPlaces.getJSONObject(position-3);
	    		i.putExtra("name", place.getString("name"));
	    		i.putExtra("type", place.getString("type"));
	    		i.putExtra("address", place.getString("address"));
	       		i.putExtra("address_city", place.getString("address_city"));
	       		i.putExtra("quality", (float)place.getInt("quality"));
	       		i.putExtra("price", (float)place.getInt("price"));
	       		i.putExtra("latitude", place.getDouble("latitude"));
	       		i.putExtra("longitude", place.getDouble("longitude"));	   		    		
	       		i.putExtra("comments", place.getString("comments"));
	       		i.putExtra("friend",true); 
	       		i.putExtra("friendName",place.getString("usermail"));
	     	} catch (JSONException e) {
	     		e.printStackTrace();
	    	}
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	startActivity(i);
    	}
    }
    

    /**
     * Blocking call, run on the worker thread from updateInfo. Sends every active filter as a JSON
     * array plus the account mail and parses the whole reply as one JSON object, which the handler
     * reads for places, tags, friends, allfriends and cities. Network, status and parse failures
     * are all thrown to the caller.
     */
    public JSONObject getFriendsInformation(String[] tags, String[] friends, int[] quality,int[] price, String[] city) throws JSONException, URISyntaxException, ClientProtocolException, IOException{
 
    	HttpPost httpost;
    	StringEntity se;
    	HttpParams httpParameters;
    	BasicResponseHandler responseHandler;
    	DefaultHttpClient httpclient;
    	JSONArray jsonarrayTags;
    	JSONArray jsonarrayFriends;
    	JSONArray jsonarrayQuality;
    	JSONArray jsonarrayPrice;
    	JSONArray jsonarrayCity;
    	JSONObject  json=new JSONObject();      		
    	
        jsonarrayTags=createJSonarrayString(tags);
        jsonarrayFriends=createJSonarrayString(friends);
        jsonarrayQuality=createJSonarrayInt(quality);
        jsonarrayPrice=createJSonarrayInt(price);
        jsonarrayCity=createJSonarrayString(city);
        
        json.put("tags", jsonarrayTags);
        json.put("friends", jsonarrayFriends);
        json.put("quality", jsonarrayQuality);
        json.put("price", jsonarrayPrice);
        json.put("cities", jsonarrayCity);
        // Reread from preferences on each call, so the current account is used.
        usermail=PreferenceManager.getDefaultSharedPreferences(this).getString("UserMail", "");
        json.put("usermail", usermail);
    	httpost= new HttpPost("");
    	
        // Connect and read timeouts come from createHttpParameters.
        httpParameters=createHttpParameters();
        
        httpclient=new DefaultHttpClient(httpParameters);
        
        URI uri; 
        String response;
        responseHandler = new BasicResponseHandler();
        
        uri = new URI(BuildConfig.SERVER + "/app/v5_0_4/getPlacesFriends.php");
        httpost.setURI(uri);
        se = new StringEntity(json.toString());
        httpost.setEntity(se);
        httpost.setHeader("Accept", "application/json");
        httpost.setHeader("Content-type", "application/json");
        
        // Execute HTTP Post Request
        response=httpclient.execute(httpost, responseHandler);
         
        Log.d("friends", response.toString()); 
        return new JSONObject(response);
      }    
    
    /**
     * Copies the elements in order; the argument must not be null.
     */
    public JSONArray createJSonarrayString(String[] data){
    	JSONArray jsonarr=new JSONArray();
    	for (int i=0;i<data.length;i++){
    		jsonarr.put(data[i]);
    	}
    	return jsonarr;
    }
    
    /**
     * Same as createJSonarrayString for int values.
     */
    public JSONArray createJSonarrayInt(int[] data){
    	JSONArray jsonarr=new JSONArray();
    	for (int i=0;i<data.length;i++){
    		jsonarr.put(data[i]);
    	}
    	return jsonarr;
    }
    
    /**
     * Collects column 0 of every row and leaves the cursor past the last row, so callers
     * reposition it before reading rows; an empty cursor gives an empty array.
     */
    public int[] listIds(Cursor data){
    	int[] listId=new int[data.getCount()];
    	data.moveToFirst();
    	for (int i=0;i<data.getCount();i++){
    		listId[i]=data.getInt(0);
    		data.moveToNext();
    	}
    	return listId;
    	
    }
    
    /**
     * Resets the screen: rechecks the network, wires the filter buttons and picks a starting
     * filter set. Without saved filters it clears them; if online with a position in the Intent,
     * it resolves the user's city on a thread ending in END_GEOCODER or NO_GEOCODER, which load
     * the list, and otherwise it loads at once with no city filter. Refresh paths call it again to
     * rebuild everything.
     */
    public void initializeData(){    		    
        
        connection=isNetworkAvailable();    
        tagsButton = (Button)findViewById(R.id.tags);
        friendsButton = (Button)findViewById(R.id.friends);
        
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Boolean sharing=prefs.getBoolean("Account_preference", false) & !(prefs.getString("UserMail","").equals(""));
        // The friends filter is hidden unless sharing is on.
        if(sharing==false){
        	friendsButton.setVisibility(View.GONE);
        }
        
		// Cleared so fillPlaces shows the no-information friends row until fillFriends runs again.
		friendsList=null;
	     
		tagsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new dialog is made on each click from the builder fillTags last set up.
				tagsMenu=tagsMenuBuilder.create();
				tagsMenu.show();	
		       }
		   });
		
		friendsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// While offline, a tap first rechecks the network and, if it is back,
					// reinitializes and reloads instead of opening the dialog.
					if(testPlaces){
						if(connection){
							friendsMenu=friendsMenuBuilder.create();
							friendsMenu.show();
						}
						else{
							connection=isNetworkAvailable();
							if(connection){
								Toast.makeText(getBaseContext(), "Internet connection back, re-initializing data...",Toast.LENGTH_LONG).show();
								initializeData();
								updateInfo();
							}
							else{
								Toast.makeText(getBaseContext(), getResources().getString(R.string.no_connection_message),Toast.LENGTH_LONG).show();
							}
						}
				 }
			}
		   });	
		
		cityButton=(Button)findViewById(R.id.cities_filter_button);
		cityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(testPlaces){
					cityMenu=cityMenuBuilder.create();
					cityMenu.show();
				}
			}
		});
				
		initializeQuality();
	
		initializePrice();	
		
		// Non-null only when the previous instance handed over a savedFilters object.
		final savedFilters bundle = (savedFilters) getLastNonConfigurationInstance();
			        
		if (bundle==null){
			// clearFilters sets citySelection to "***all***", which the geocoder thread below
			// checks to see whether a locality was found.
			clearFilters();
			//get the user position from extras and look up the city name
			if(connection){
				extras = getIntent().getExtras();
				if(extras!=null){
					if(progressDialog==null){
						progressDialog = ProgressDialog.show(ListPlaces2.this, "", getResources().getString(R.string.geocoder_progress), true);
					}
					else if(!progressDialog.isShowing()){
						progressDialog = ProgressDialog.show(ListPlaces2.this, "", getResources().getString(R.string.geocoder_progress), true);
					}
			             
					// Missing extras keys read as 0.0.
					latitudeUser=extras.getDouble("latitude");
					longitudeUser=extras.getDouble("longitude");
					thread = new Thread(){
						public void run(){
							// Asks for up to 5 addresses; the first with a locality wins. If none
							// has one, citySelection is still "***all***" and the first address's
							// admin area is used. Example: results [no locality, locality L] give
							// citySelection {L} and one END_GEOCODER message.
							Geocoder geoCoder = new Geocoder(ListPlaces2.this, Locale.getDefault()); 
							List<Address> address;
							try {
								address = geoCoder.getFromLocation(
									latitudeUser, longitudeUser, 5);
								if(address.isEmpty()==false){
									for (int i=0;i<address.size();i++){
										if(address.get(i).getLocality()!=null){
											citySelection=new String[1];
											citySelection[0]=address.get(i).getLocality();
											handler.sendEmptyMessage(END_GEOCODER);
											break;
										}
									}
									if(citySelection[0].equals("***all***")){
										citySelection=new String[1];
										citySelection[0]=address.get(0).getAdminArea();
										handler.sendEmptyMessage(END_GEOCODER);
									}
								}
									else{
										handler.sendEmptyMessage(NO_GEOCODER);
									}
								} catch (IOException e) {
									// A geocoder IOException is treated like finding no address.
									handler.sendEmptyMessage(NO_GEOCODER);
								}                                	
							}
						};
						thread.start();  		                
 	           		}
 	           		else{
 	           			// No position was passed, so no city filter is set and the load starts at
 	           			// once.
 	           			Toast.makeText(getBaseContext(), getResources().getString(R.string.cant_find_city),Toast.LENGTH_LONG).show();
 	           			citySelection=new String[1];
 	           			citySelection[0]="***all***";
 	           			updateInfo();
 	           		}
			}
			else{
				citySelection=new String[1];
				citySelection[0]="***all***";
				updateInfo();
			}
		}
		else{
			// Restoring keeps the earlier filter choices; newActivity true keeps the coming
			// onResume from loading a second time.
			initiateFilters(bundle);
			newActivity=true;
			updateInfo();
		}
			
    }
    
    /**
     * Sets up the quality dialog once: "view all" resets to 1 to 5 and "view selection" turns
     * checked rows into values, with row i standing for value i+1.
     */
    public void initializeQuality(){
        final String[] qualities={"1","2","3","4","5"};
        qualityMenuBuilder.setTitle("Select Quality");
 	    qualityMenuBuilder.setMultiChoiceItems(qualities, null, 
 	           new DialogInterface.OnMultiChoiceClickListener() {
 	               @Override
 	               public void onClick(DialogInterface dialog, int which, boolean isChecked) {             
 	               }
 	           });
 	    
 	    qualityMenuBuilder.setPositiveButton(R.string.view_all, new DialogInterface.OnClickListener() {
 		    @Override
 		    public void onClick(DialogInterface dialog, int which) {
 		    	qualitySelection=new int[]{1,2,3,4,5};
 		    	qualityButton.setText(R.string.quality_all);
				qualityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
 		    	updateInfo();
 		    }
 		});
 	    
 	    qualityMenuBuilder.setNegativeButton(R.string.view_selection, new DialogInterface.OnClickListener() {
 		    @Override
 		    public void onClick(DialogInterface dialog, int which) {    
 		    	ListView listQuality= qualityMenu.getListView();
 		    	long[] checkIds=listQuality.getCheckItemIds();
 		    	// Rows 0 and 2 checked become {1,3}; with nothing checked the previous selection
 		    	// is kept.
 		    	if (checkIds.length>0){
 		    		qualitySelection= new int[checkIds.length];
 		    		for (int i=0;i<checkIds.length;i++){
 		    			qualitySelection[i]=(int)checkIds[i]+1;
 		    		}
 		    	}
 		    	// All five checked gets the same button look as no filter.
 		    	if(checkIds.length==5){
 		    		qualityButton.setText(R.string.quality_all);
				    qualityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
 		    	}
 		    	else{
 		    		qualityButton.setText(R.string.quality_filter);
				    qualityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
 		    	}
 		    	updateInfo();
 		    }
 		});
 			    
		qualityButton = (Button)findViewById(R.id.rating);
		qualityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	  
				if(testPlaces){
					// Checked state is rebuilt from the current selection before each show; {2,5}
					// checks rows 1 and 4.
					boolean[] selection= new boolean[5];
					for (int i=0;i<qualitySelection.length;i++){
						selection[qualitySelection[i]-1]=true;
					}
					qualityMenuBuilder.setMultiChoiceItems(qualities, selection, 
	 	           new DialogInterface.OnMultiChoiceClickListener() {
		 	               @Override
		 	               public void onClick(DialogInterface dialog, int which, boolean isChecked) {           
		 	               }
		 	        });
					qualityMenu=qualityMenuBuilder.create();
					qualityMenu.show();	
				}
		  }
		});	
	}
 	    
    /**
     * Mirrors initializeQuality for price values 1 to 5, with the same row i to value i+1 mapping.
     */
    public void initializePrice(){	    
	    final String[] prices={"1","2","3","4","5"}; 
	    priceMenuBuilder.setTitle("Select Price");
	    priceMenuBuilder.setMultiChoiceItems(prices, null, 
	 	           new DialogInterface.OnMultiChoiceClickListener() {
	 	               @Override
	 	               public void onClick(DialogInterface dialog, int which, boolean isChecked) {             
	 	               }
	 	        });
	    
	    priceMenuBuilder.setPositiveButton(R.string.view_all, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	priceSelection=new int[] {1,2,3,4,5};
		    	priceButton.setText(R.string.price_all);
				priceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
		    	updateInfo();
		    }
		});
	    
	    priceMenuBuilder.setNegativeButton(R.string.view_selection, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	ListView listPrice;
		    	listPrice= priceMenu.getListView();
		    	long[] checkIds=listPrice.getCheckItemIds();
		    	// Checked rows 1 and 3 become {2,4}; an empty check keeps the previous selection.
		    	if (checkIds.length>0){
		    		priceSelection= new int[checkIds.length];
		    		for (int i=0;i<checkIds.length;i++){
		    			priceSelection[i]=(int)checkIds[i]+1;
		    		}
		    	}
		    	if(checkIds.length==5){
			    	priceButton.setText(R.string.price_all);
					priceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
		    	}
		    	else{
			    	priceButton.setText(R.string.price_filter);
					priceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
		    	}
		    	updateInfo();
		    }
		});
			    
		priceButton = (Button)findViewById(R.id.price);
		priceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				if(testPlaces){
					// Same selection to checkbox mapping as for quality.
					boolean[] selection= new boolean[5];
					for (int i=0;i<priceSelection.length;i++){
						selection[priceSelection[i]-1]=true;
					}
					priceMenuBuilder.setMultiChoiceItems(prices, selection, 
	 	           new DialogInterface.OnMultiChoiceClickListener() {
		 	               @Override
		 	               public void onClick(DialogInterface dialog, int which, boolean isChecked) {           
		 	               }
		 	        });
					priceMenu=priceMenuBuilder.create();
					priceMenu.show();
				}
		  }
		});	  
	
    }
    
    /**
     * Central reload for every filter change. Local places are queried first and at once, so data
     * and tagsUser are current before any rendering. Online with a friends selection, a worker
     * thread fetches friends' data and posts 0 or ERROR_CONNECTION for the handler to render;
     * offline, NO_CONNECTION is posted and the handler renders local data.
     */
    public void updateInfo(){
    	
		getUserPlacesInfo(tagsSelection, qualitySelection, priceSelection, citySelection);	
		
		if(connection){
			if(friendsSelection!=null){
			    if(progressDialog==null){
			       progressDialog = ProgressDialog.show(ListPlaces2.this, "", getResources().getString(R.string.getting_friends_info), true);
			    }
			    else if(!progressDialog.isShowing()){
			       progressDialog = ProgressDialog.show(ListPlaces2.this, "", getResources().getString(R.string.getting_friends_info), true);
			    }
			    thread= new Thread(){
			    	public void run(){	
			    		try {
			    			friendsPlacesInformation=ListPlaces2.this.getFriendsInformation(tagsSelection, friendsSelection, qualitySelection, priceSelection, citySelection);
							handler.sendEmptyMessage(0);
				    	} catch (ClientProtocolException e) {
				    		Log.e("connection",e.toString());
				    		handler.sendEmptyMessage(ERROR_CONNECTION);
						} catch (JSONException e) {
							Log.e("connection",e.toString());
							handler.sendEmptyMessage(ERROR_CONNECTION);
				    	} catch (URISyntaxException e) {
							Log.e("connection",e.toString());
							handler.sendEmptyMessage(ERROR_CONNECTION);
				    	} catch (IOException e) {
							Log.e("connection",e.toString());
							handler.sendEmptyMessage(ERROR_CONNECTION);
						} 
			    	}
			    };
			    thread.start();  		   
			}
			else{
				// Without a friends selection there is nothing to fetch, so rendering happens
				// directly.
				fillTags(tagsUser,null);
				fillFriends(null);
				fillPlaces(data,null);
			}
	  	}
		else{
			handler.sendEmptyMessage(NO_CONNECTION);
		}

    }

    
    /**
     * Sets data, listIdsUser and tagsUser for the given filters by one of three query paths: no
     * filter loads every place; a tag filter finds ids by tag, then narrows them by quality, price
     * and city; otherwise quality, price and city are queried directly. In the last two paths an
     * empty result leaves data and tagsUser null. Both String arrays need an element 0.
     */
    public void getUserPlacesInfo(String[] tagsSelection, int[] qualitySelection, int[] priceSelection, String[] citySelection){
		if(tagsSelection[0].equals("***all***") && qualitySelection.length==5 && priceSelection.length==5 && citySelection[0].equals("***all***")){
		    db.open();
			data=db.getPlaces();
			if (data.getCount()>0){
	       	  	listIdsUser=listIds(data);
	       	  	tagsUser=db.getTagsSelection(listIdsUser);
	        }
		    db.close();
		}	
		else if(!(tagsSelection[0].equals("***all***"))){
			db.open();
			listIdsUser=db.getPlacesIdsOnTags(tagsSelection);
			if (listIdsUser!=null && listIdsUser.length>0){
				tagsUser=db.getTagsSelection(listIdsUser);
				data=db.getPlacesOnIds(listIdsUser, qualitySelection, priceSelection, citySelection);
			}
			else{
				tagsUser=null;
				data=null;
			}
			db.close();
		}
		else{
			db.open();
			data=db.getPlacesOnQualityPriceCity(qualitySelection, priceSelection, citySelection);
			listIdsUser=listIds(data);
			if (listIdsUser!=null && listIdsUser.length>0){
				tagsUser=db.getTagsSelection(listIdsUser);
			}
			else{
				tagsUser=null;
				data=null;
			}
			db.close();
		}
		
    }
    
	
	/**
	 * Builds the tag dialog items: the union of local and friends' tags, lowercased and
	 * de-duplicated, sorted case-insensitively, with selected tags first and checked. Example:
	 * selection {pizza}, local {pizza, bar}, friends {cafe} give items {pizza, bar, cafe} checked
	 * {true, false, false}. With no tags from either side the builder is left unchanged.
	 */
	public void fillTags(String tagsUser[], JSONArray tagsFriendsJSON){
    	
		Set<String> allTagsSet = null;
		
        String tagsFriends[]=null;
        if(tagsFriendsJSON!=null){
	        tagsFriends=new String[tagsFriendsJSON.length()];	
	        for (int i=0;i<tagsFriendsJSON.length();i++){
				try {
					tagsFriends[i]=tagsFriendsJSON.getJSONObject(i).getString("tag").toLowerCase();
				} catch (JSONException e) {
					e.printStackTrace();
					// One bad entry drops all friends' tags rather than keeping part of the list.
					tagsFriends=null;
					break;
				}
	        }
        }

        if(tagsUser!=null){
        	for(int i = 0;i<tagsUser.length;i++){
        		// Lowercased in place, so the array passed in, usually the tagsUser field, changes
        		// too.
        		tagsUser[i]=tagsUser[i].toLowerCase();
        	}
        	if(tagsFriends!=null){

				List<String> listUser = Arrays.asList(tagsUser);
				allTagsSet = new HashSet<String>(listUser);
				allTagsSet.addAll(Arrays.asList(tagsFriends));
        	}
        	else{
        		
			List<String> listUser = Arrays.asList(tagsUser);
			allTagsSet = new HashSet<String>(listUser);
        	}     	
        }
        else{
        	if(tagsFriends!=null){
				List<String> listFriends = Arrays.asList(tagsFriends);
				allTagsSet = new HashSet<String>(listFriends);
        	}
        }
              
        if (allTagsSet!=null){
        	if(!tagsSelection[0].equals("***all***")){
        		List<String> listTags = Arrays.asList(tagsSelection);
        		allTagsSet.removeAll(listTags);
        	}
        	String[]tagsNotSelected=allTagsSet.toArray(new String[0]);
        	Arrays.sort(tagsNotSelected, String.CASE_INSENSITIVE_ORDER);   
			boolean[] selection=null;
			
	        // With no tag filter the selection array stays null, so every box starts unchecked.
	        if(!tagsSelection[0].equals("***all***")){
	        	allTags=new String[tagsSelection.length+tagsNotSelected.length];
	        	selection=new boolean[tagsSelection.length+tagsNotSelected.length];
	        	for(int i = 0;i<tagsSelection.length;i++){
	        		allTags[i]=tagsSelection[i];
	        		selection[i]=true;
	        	}
	        	for(int j = 0;j<tagsNotSelected.length;j++){
	        		allTags[tagsSelection.length+j]=tagsNotSelected[j];
	        		selection[tagsSelection.length+j]=false;
	        	}
	        }
	        else{
	        	allTags=tagsNotSelected;
	        }
	        
	        tagsMenuBuilder.setTitle(R.string.tag_selection_title);
		    tagsMenuBuilder.setMultiChoiceItems(allTags, selection, 
		           new DialogInterface.OnMultiChoiceClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int which, boolean isChecked) {             
		            	   // Every tap applies at once: the list is reloaded and the dialog
		            	   // dismissed.
		            	   if(testPlaces){
			                   // From the unfiltered state the tapped tag alone becomes the
			                   // filter; otherwise every checked row is read, and unchecking the
			                   // last one returns to "***all***".
			                   if (tagsSelection[0].equals("***all***")){
			            	   	    tagsSelection=new String[1];
			            	   	    String select=allTags[which];
			            	   	    tagsSelection[0]=select;
			        				tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
		                            tagsButton.setText(R.string.tag_button_selected);
			                   }
			                   else{
			                	    ListView listTags;
			                	    long[] checked;
			      	                listTags= tagsMenu.getListView();
			      	                checked=listTags.getCheckItemIds();
				      	      		if (checked.length!=0){
				      	      			tagsSelection= new String[checked.length];
				      	      			for (int i=0;i<checked.length;i++){
				      	      				// Each checked id is used as an index into allTags.
				      	      				tagsSelection[i]=allTags[(int)checked[i]];
				      	      			}
				      	      			tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
			                            tagsButton.setText(R.string.tag_button_selected);
				      	      		}
				      	      		else{
				      	      			tagsSelection=new String[1];
				      	      			tagsSelection[0]="***all***";
				      	      			tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
			                            tagsButton.setText(R.string.tag_button_default);
				      	      		}
			                   }
			                   updateInfo();
							   dialog.dismiss();
		            	   }
		               }
		            });
	        
		    tagsMenuBuilder.setNegativeButton(R.string.tag_selection_clear, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    	  tagsSelection=new String[]{"***all***"};
				    	  tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
			              tagsButton.setText(R.string.tag_button_default);
				    	  updateInfo();
				    	  dialog.dismiss();
			    }
			});
   
        }          
    } 
        
    /**
     * Builds the city dialog from the cities of local places and the friends' "cities" array, each
     * normalised with capitalize so names that differ in case or padding merge, then sorted. Marks
     * cities already in citySelection and sets the city button's look. When neither side has a
     * city, the builder is left unchanged.
     */
    public void fillCities(JSONArray citiesFriends){
    	Cursor citiesCursor;
		Set<String> set=null;
    	db.open();
    	citiesCursor=db.getCities();
    	db.close();
    	if(citiesCursor!=null && citiesCursor.getCount()>0){
    		
        	// The first row is read before the loop, which then starts at 1.
        	citiesCursor.moveToFirst();
        	String city=citiesCursor.getString(citiesCursor.getColumnIndex("address_city"));
        	city=capitalize(city);
        	set= new HashSet<String>();
        	set.add(city);
        	citiesCursor.moveToNext();

        	for (int i=1;i<citiesCursor.getCount();i++){
        		city=citiesCursor.getString(citiesCursor.getColumnIndex("address_city"));
        		city=capitalize(city);
        		if(city!=null){
        			set.add(city);
        		}
        		citiesCursor.moveToNext();			
        	}
    	}
      	
    	if(citiesFriends!=null && citiesFriends.length()>0){
    		for (int i=0;i<citiesFriends.length();i++){
	    		try {
	    			String city=citiesFriends.getJSONObject(i).getString("address_city");
	    			city=capitalize(city);
	    			if(set!=null){
	    				set.add(city);
	    			}
	    			else{
	    				set = new HashSet<String>(Arrays.asList(new String[] {city}));    				
	    			}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
    		}
    	}
    	
    	if(set!=null){
    	    citiesAll=set.toArray(new String[0]);
       		Arrays.sort(citiesAll, String.CASE_INSENSITIVE_ORDER); 
	       	selectionCityBoolean=new boolean[citiesAll.length];
	       	for(int i=0;i<selectionCityBoolean.length;i++){
	       		// A listed city is checked when any selected name matches it after the same
	       		// normalisation.
	       		if(!citySelection[0].equals("***all***")){
	       			for(int j=0;j<citySelection.length;j++){
			       		String reference=capitalize(citySelection[j]);
	       				if (citiesAll[i].equals(reference)){
	       					selectionCityBoolean[i]=true;
	       					break;
	       				}
	       			}
	       		}
	       	}
	       	if (!citySelection[0].equals("***all***")){
	       		cityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	       		if(citySelection.length==1){
	       			// Names of up to 10 characters are shown whole and longer ones cut to their
	       			// first 9, so an 11-character name shows 9 characters.
	       			if(citySelection[0].length()<=10){
	       				cityButton.setText(citySelection[0]);
	       			}
	       			else{
	       				cityButton.setText(citySelection[0].substring(0, 9));
	       			}
	       		}
	       		else{
	       			cityButton.setText(R.string.cities_selection_filter);
	       		}   
	       	}
	       	
	       	cityMenuBuilder.setTitle(R.string.cities_selection_title);
	       	cityMenuBuilder.setMultiChoiceItems(citiesAll, selectionCityBoolean, 
	                new DialogInterface.OnMultiChoiceClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {      		                            
	                    }            
	        });
		    ArrayAdapter<String> items = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_list_item_multiple_choice_small, citiesAll);
	
	 	    // Resets to no city filter and reloads.
	 	    cityMenuBuilder.setPositiveButton(R.string.cities_selection_all, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface arg0, int arg1) {
					if(!citySelection[0].equals("***alll***")){
					    citySelection= new String[1];
					    citySelection[0]="***all***";
					    cityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
					    cityButton.setText(R.string.cities_selection_all);
					    updateInfo();
					}
			    }
		    });
	 	    
	 	    cityMenuBuilder.setNegativeButton(R.string.cities_selection_filter, new DialogInterface.OnClickListener() {
		 	    @Override
		 	    public void onClick(DialogInterface dialog, int which) {
	 	    		// Checked ids index citiesAll; at least one city must be checked, otherwise a
	 	    		// toast explains and the filter stays as it was.
	 	    		long[] selectedPositions=cityMenu.getListView().getCheckItemIds();	 
	 	    		if (selectedPositions.length>0){
	 		    		citySelection= new String[selectedPositions.length];
	 		    		for (int i=0;i<citySelection.length;i++){
	 		    			citySelection[i]= citiesAll[(int)selectedPositions[i]];
	 		    		}
		 	    		cityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	 		    		if(citySelection.length>1){
	 		    			cityButton.setText(R.string.cities_selection_filter);
	 		    		}
	 		    		else{
	 		    			if(citySelection[0].length()<=10){
	 		    				cityButton.setText(citySelection[0]);	
	 		    			}
	 		    			else{
	 		    				cityButton.setText(citySelection[0].substring(0, 9));
	 		    			}
	 		    		}
	 		    		updateInfo();
	 	    		}
	 	    		else{
		 	        	Toast.makeText(getBaseContext(), getResources().getString(R.string.no_city_selection),Toast.LENGTH_SHORT).show();
	 	    		}
		 	    }
		    });
    	}
    }
    
    
    /**
     * Fills the friends arrays from the reply's "allfriends" list and sets up the friends dialog.
     * The friends argument lists only friends whose places matched, each with a count; both arrays
     * are expected in the same order, so one forward scan pairs them. Does nothing unless sharing
     * is on and a reply is held.
     */
    public void fillFriends(JSONArray friends){
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Boolean sharing=prefs.getBoolean("Account_preference", false) & !(prefs.getString("UserMail","").equals(""));
        if(sharing && friendsPlacesInformation!=null){	
	    	try {
				
	            JSONArray allfriendsList=friendsPlacesInformation.getJSONArray("allfriends");
	            friendsList= new String[allfriendsList.length()];
		       	friendsListInfo= new String[allfriendsList.length()];
		       	friendsListEmails= new String[allfriendsList.length()];
		       	if(friendsSelection[0].equals("***none***")){
		       		// The checked-state array is only reset when no friend is selected; otherwise
		       		// earlier checks are kept.
		       		friendsSelectionBoolean=new boolean[friendsListInfo.length];
		       	}
	        	if(friendsList.length>0){
	        		if(friends!=null && friends.length()>0){
	        			int start=0;
	        			String email=null;
	                	//a last pass with no e-mail fills the friends after the last one who has places
	                	for (int i=0; i<=friends.length(); i++){
	                		email=i<friends.length() ? friends.getJSONObject(i).getString("usermail") : null;
	                		// Example: allfriends [A, B, C, D] and friends [B(3), D(1)]: pass 0
	                		// writes A (0) and B (3) and sets start to 2; pass 1 writes C (0) and
	                		// D (1) and sets start to 4; the last pass finds nothing left. With
	                		// friends [B(3)] alone, the last pass writes C (0) and D (0).
	                		for (int j=start;j<friendsList.length;j++){
	                			friendsListEmails[j]=allfriendsList.getJSONObject(j).getString("usermail");
	                			friendsList[j]=allfriendsList.getJSONObject(j).getString("username");
	                			if (friendsListEmails[j].equals(email)){
	                				friendsListInfo[j]=friendsList[j] +" ("+friends.getJSONObject(i).getString("count")+")";
	                				start=j+1;
	                				break;
	                			}
	                			friendsListInfo[j]=friendsList[j] + " (0)";
	                		}
	            		}
	        		}
	        		else{
	        			// With no matching friends, every friend is listed with a count of zero.
	        			for (int i=0; i<allfriendsList.length(); i++){
	        				friendsList[i]= allfriendsList.getJSONObject(i).getString("username");
	        				friendsListEmails[i]=allfriendsList.getJSONObject(i).getString("usermail");
		       				friendsListInfo[i]=friendsList[i] + " (0)";
	        			}
	        		}	        	
	        	}
	        	else{
	        		Toast.makeText(getBaseContext(), "No friends found", Toast.LENGTH_SHORT).show();
	        	}

			} catch (JSONException e) {
				Toast.makeText(getBaseContext(), "No friends found", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				
			}

	    	friendsMenuBuilder.setTitle(R.string.friends_selection_title);
	    	friendsMenuBuilder.setMultiChoiceItems(friendsListInfo, friendsSelectionBoolean, 
  	            new DialogInterface.OnMultiChoiceClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which, boolean isChecked) {             
	                  }
	        });
	    
		    // Selecting all checks every row and reloads; nothing happens when the selection is
		    // already "***all***".
		    friendsMenuBuilder.setPositiveButton("all", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    	if(!friendsSelection[0].equals("***all***")){
						    friendsSelection=new String[1];
						    friendsSelection[0]="***all***";
	                        friendsButton.setText(R.string.all_friends);
	                        friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	                        for (int i = 0; i < friendsSelectionBoolean.length; i++) {                       
	                        	friendsSelectionBoolean[i] = true;
	                        }
	                        updateInfo();
				    	}
			    }
			});
	    
		    // Selecting none clears every check and reloads; nothing happens when it is already
		    // "***none***".
		    friendsMenuBuilder.setNegativeButton("None", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    	
			    	if(!friendsSelection[0].equals("***none***")){
					    friendsSelection=new String[1];
					    friendsSelection[0]="***none***";
	                    friendsButton.setText(R.string.no_friends);
	                    friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	                    int length=friendsSelectionBoolean.length;
	                    friendsSelectionBoolean=new boolean[length];
	                    updateInfo();
			    	}
			    	
			    }
			});
	    
		    // Turns checked rows into a selection: all rows checked gives "***all***", some give
		    // their e-mails, none gives "***none***". The list only reloads when the new selection
		    // differs from the current one element by element.
		    friendsMenuBuilder.setNeutralButton("View selection", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	String [] friendsSelectionTemp;
			    	ListView listTemp = friendsMenu.getListView();
			    	long[] selectedPositions=listTemp.getCheckItemIds();
			    	int length=friendsSelectionBoolean.length;
                    friendsSelectionBoolean=new boolean[length];
			    	if (selectedPositions.length==friendsList.length){
			    		
			            friendsSelectionTemp= new String[]{"***all***"};
			            friendsButton.setText(R.string.all_friends);
	                    friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	                    for (int i = 0; i < length; i++) {                       
	                    	friendsSelectionBoolean[i] = true;
	                    }
			    	}
			    	else if (selectedPositions.length>0){
			    			friendsSelectionTemp= new String[selectedPositions.length];
				    		for (int i=0;i<selectedPositions.length;i++){
				    			friendsSelectionTemp[i]=friendsListEmails[(int) selectedPositions[i]];
				    			friendsSelectionBoolean[(int)selectedPositions[i]]=true;
				    		}
	                        friendsButton.setText(R.string.friends_filter);
	                        friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));		    		
				    }
			    	else{
			    		friendsSelectionTemp= new String[]{"***none***"};
	                    friendsButton.setText(R.string.no_friends);
	                    friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	                    
			    	}
			    	
				    boolean test=true;
				    if(friendsSelectionTemp!=null && friendsSelectionTemp.length==friendsSelection.length){
					    for (int i=0;i<friendsSelectionTemp.length;i++){
					    	if(!friendsSelectionTemp[i].equals(friendsSelection[i])){
					    		test=false;
					    		break;
					    	}
					    }
				    }
				    else{
				    	test=false;
				    }
				    if(!test){
				    	friendsSelection=friendsSelectionTemp;
					    updateInfo();
				    }
			    	
			    }
			});
    	}	
    }
    
	/**
	 * Trims leading and trailing spaces, then upper-cases the first letter and the letter after a
	 * space and lower-cases the rest, so "  new YORK " becomes "New York". Used to make city names
	 * comparable; an all-space string becomes empty.
	 */
	public String capitalize(String string){
		String capitalize=string;
		if(string.length()>0){
			for (int i=0;i<string.length();i++){
				if (capitalize.substring(0, 1).equals(" ")){
					if(capitalize.length()==1){
						capitalize="";
						break;
					}
					capitalize=capitalize.substring(1);	
				}
				else{
					break;
				}
			}
			for (int i=0;i<capitalize.length();i++){
				if(capitalize.endsWith(" ")){
					capitalize=capitalize.substring(0, capitalize.length()-1);
				}
				else{
					break;
				}
			}	
		}
		if (capitalize.length()>0){
	    	String letter=capitalize.substring(0, 1);
	    	String end="";
	    	if(capitalize.length()>1){
	    	    end=capitalize.substring(1);
	    	}
	    	capitalize=letter.toUpperCase()+end.toLowerCase();
	    	boolean space=false;
	    	// The scan stops one character before the end; after a space, the next character is
	    	// upper-cased and the tail lowered again.
	    	for (int i=1;i<capitalize.length()-1;i++){
	    		if(space==false){
	            	if(capitalize.substring(i,i+1).equals(" ")){
	            		space=true;
	            	}	    			
	    		}
	    		else{
	            	String start=capitalize.substring(0,i);
	            	letter=capitalize.substring(i,i+1);
	            	if (capitalize.length()>i+1){
	                	end=capitalize.substring(i+1);
	            	}
	            	else{
	            		end="";
	            	}
	            	capitalize=start+letter.toUpperCase()+end.toLowerCase();
	            	space=false;
	    		}
	    	}
		}
    	return capitalize;	
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Stored so the handler can hide the map item later.
    	this.menu=menu;
        getMenuInflater().inflate(R.menu.menu_list_places, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
        	case R.id.Home: {
	            	setResult(Activity.RESULT_CANCELED);
	            	finish();
	            break;
            }
            // Returns every filter to the caller with type "filter"; friends' places go along as
            // JSON text only when some friends are selected and data was fetched.
            case R.id.view_map: {
            	Intent back = new Intent();
    		    back.putExtra("type", "filter");
    		    back.putExtra("tags", tagsSelection);
            	back.putExtra("quality", qualitySelection);
    		    back.putExtra("price", priceSelection);
    		    back.putExtra("cities", citySelection);
            	back.putExtra("friends", friendsSelection);
            	if (!friendsSelection[0].equals("***none***") && placesFriends!=null){
        		    back.putExtra("friendsPlaces", placesFriends.toString());
            	}
    		    setResult(Activity.RESULT_OK, back);
    		    finish();
    		    break;
            }            
            case R.id.refresh: {
        		// Rechecks the network and, if available, rebuilds everything from scratch.
        		connection=isNetworkAvailable();
    		    if(connection){
    				Toast.makeText(getBaseContext(), "Internet connection back, re-initializing data...",Toast.LENGTH_LONG).show();
    				initializeData();
    				updateInfo();
    			}
    			else{
    				Toast.makeText(getBaseContext(), getResources().getString(R.string.no_connection_message),Toast.LENGTH_LONG).show();
    			}    		    
            	break;
            }
            case R.id.clear_filters: {
            	// Back to default filters, then reload.
            	clearFilters();
            	updateInfo();
            	break;
            }    
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Sets default filters, with no tag, quality, price or city limit and no friends, and resets
     * each button's text and background to match. The buttons must be looked up already, so
     * initializeData calls this after initializeQuality and initializePrice.
     */
    public void clearFilters(){
    	friendsSelection=new String[]{"***none***"};
		tagsSelection=new String[]{"***all***"}; 
		qualitySelection= new int[] {1,2,3,4,5};
		priceSelection=new int[] {1,2,3,4,5};
		citySelection=new String[] {"***all***"};
		tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	    tagsButton.setText(R.string.tag_button_default);
		friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
        friendsButton.setText(R.string.no_friends);
        qualityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
        qualityButton.setText(R.string.quality_all);
        priceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
        priceButton.setText(R.string.price_all);
        cityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
        cityButton.setText(R.string.cities_selection_all);
    }
    
    /**
     * Copies saved filter state back and derives each button's look by the same rules the dialogs
     * use: length 5 means all, and the sentinels mark tags, friends and cities as unfiltered.
     */
    public void initiateFilters(savedFilters filters){
    	friendsSelection=filters.friends;
    	friendsSelectionBoolean=filters.friendsBool;
    	friendsList=filters.friendsList;
    	friendsListEmails=filters.friendsEmail;
		tagsSelection=filters.tags; 
		qualitySelection=filters.quality;
		priceSelection=filters.price;
		citySelection=filters.cities;
		thread=filters.activeThread;
		if(tagsSelection[0].equals("***all***")){
			tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
		    tagsButton.setText(R.string.tag_button_default);
		}
		else{
			tagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
		    tagsButton.setText(R.string.tag_button_selected);
		}
		if(friendsSelection[0].equals("***none***")){
			friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	        friendsButton.setText(R.string.no_friends);
		}
		else if(friendsSelection[0].equals("***all***")){
			friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	        friendsButton.setText(R.string.all_friends);
		}
		else{
			friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	        friendsButton.setText(R.string.friends_filter);			
		}
		if(qualitySelection.length==5){
			qualityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	        qualityButton.setText(R.string.quality_all);
		}
		else{
			qualityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	        qualityButton.setText(R.string.quality_filter);	
		}
		if(priceSelection.length==5){
			priceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	        priceButton.setText(R.string.price_all);
		}
		else{
			priceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
	        priceButton.setText(R.string.price_filter);
		}

		if(citySelection[0].equals("***all***")){
			cityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_normal));
	        cityButton.setText(R.string.cities_selection_all);
		}
		else{
			cityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_selected));
			if(citySelection.length==1){
				if(citySelection[0].length()<=10){
					cityButton.setText(citySelection[0]);
				}
				else{
					cityButton.setText(citySelection[0].substring(0, 9));
				}
			}
			else{
				cityButton.setText(R.string.cities_selection_filter);
			}   
		}
    	
    }
       
	/**
	 * A confirmed detail result is forwarded unchanged as this activity's own result, closing the
	 * list so the caller receives it.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			 if (requestCode == OPEN_DESCRIPTION) {
				       if (resultCode == RESULT_OK) {
				    	   setResult(Activity.RESULT_OK, data);
				    	   finish();
				       }
	       }
	}
    
    /**
     * Any active network counts as available, without checking whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info= connectMgr.getActiveNetworkInfo();
        if(info==null){
        	return false;
        }
        else{
        	return true;
        }
    }
    
    /**
     * Waits 3000 ms to connect and 15000 ms for data; exceeding either throws an IOException in
     * the fetch, which ends as ERROR_CONNECTION.
     */
    private HttpParams createHttpParameters(){
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return httpParameters;
    }
    
    /**
     * Fallback when fillPlaces has nothing. Without a city filter, one placeholder row is shown
     * and the filter buttons are disabled. With a city filter, every filter is cleared and the
     * load repeated, which ends once the city filter is gone.
     */
    private void noPlaces(SeparatedListAdapter placesAdapter){
   	 	if(citySelection[0].equals("***all***")){
   	 		String[]noPlace={"No Place Found"};
   	 		ArrayAdapter<String> placesUserAdapter = new ArrayAdapter<String>(this, 
	   	    android.R.layout.simple_list_item_1, noPlace);
	   		placesAdapter.addSection("Places", placesUserAdapter);
	   		list.setAdapter(placesAdapter);
   	 		testPlaces=false;	 			   
   	 	}
   	 	else{
 			Toast.makeText(getBaseContext(), "no places found for " + citySelection[0] + "... reseting filters",Toast.LENGTH_SHORT).show();
 			clearFilters();
 			updateInfo();
   	 	}
    }
    
}
