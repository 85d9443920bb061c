/*
 * Builds a screen with one editable text field for each place type stored in the local database,
 * so the user can turn each type into a list of comma-separated tags. On confirm, a worker thread
 * walks the same cursor again and matches each row to its field by view id. For each row it stores
 * the tags, and if the text was edited it also retypes the places. It then posts message 0 to a
 * handler created on the UI thread. That handler closes the progress dialog, records Tags_stage =
 * 1 and opens EditListTags. Two other helpers serialize a places cursor as JSON and send it to the
 * server in a blocking HTTP POST.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class createTagsActivity extends Activity {
	/**
	 * True only when Account_preference is true and UserMail is non-empty; set once in onCreate.
	 */
	boolean sharing;
	SharedPreferences prefs;
	/**
	 * Created by the click listener before the worker starts, and dismissed by the handler when
	 * the worker is done.
	 */
	ProgressDialog progressDialog;
	/**
	 * Opened and closed around each use rather than kept open for the life of the activity.
	 */
	DBAdapter db;
	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there even though the worker
	 * thread sends the message.
	 */
	Handler handler;

	/**
	 * Lays out the views in code: a ScrollView wraps a vertical LinearLayout holding a title, a
	 * message, one EditText per type and a confirm button.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(getResources().getColor(R.color.Background));
		sv.addView(ll);
		
		TextView tv = new TextView(this);
		tv.setText(R.string.define_tags_title);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		tv.setTextColor(getResources().getColor(R.color.TitleBlue));
		ll.addView(tv);
		
		TextView messagetv = new TextView(this);
		messagetv.setText(R.string.define_tags_message);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5,10,5,10);
		messagetv.setLayoutParams(params);
		messagetv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		messagetv.setTextColor(getResources().getColor(R.color.TitleBlue));
		ll.addView(messagetv);
		
		db = new DBAdapter(this);
		db.open();
		// Each row carries its type in the column named "type"; the worker later reads the
		// original type from column index 1.
		Cursor cursor = db.getUsedTypes();
		db.close();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean hasAcc = prefs.getBoolean("Account_preference", false);
		boolean right_mail = !prefs.getString("UserMail", "").equals("");
		// Both flags must hold, e.g. an account turned on but UserMail "" gives false.
		sharing = hasAcc & right_mail;
		
		cursor.moveToFirst();
		LinearLayout.LayoutParams paramsET = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsET.setMargins(10,0,10,0);
		// Each field gets the row index as its id, so the worker can find the field for row i with
		// findViewById(i). This only works while both loops walk the cursor in the same order.
		for (int i=0; i<cursor.getCount(); i++){
			
			EditText et = new EditText(this);
			et.setText(cursor.getString(cursor.getColumnIndex("type")).toLowerCase());
			et.setId(i);
			et.setLayoutParams(paramsET);
			ll.addView(et);
			cursor.moveToNext();
			
		}
		
		handler = new Handler(){
            public void handleMessage(Message msg) {
           	 // Message 0 is the only one handled, and only the worker sends it, after every row is
           	 // saved.
           	 if (msg.what == 0){
           		progressDialog.dismiss();
           		
           		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
       	    	SharedPreferences.Editor prefsEditor = prefs.edit();
       	    	// Stage 1 is stored before EditListTags starts, so the stage is already saved when
       	    	// the next screen opens.
       	    	prefsEditor.putInt("Tags_stage", 1);
       	    	prefsEditor.commit();
           		
           		Intent i = new Intent(createTagsActivity.this, EditListTags.class);
    			startActivity(i);
                   
           	 }
            }
		};
		
		Button b = new Button(this);
		FrameLayout.LayoutParams paramsButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		b.setLayoutParams(paramsButton);
		b.setText(R.string.confirm_tags);
	    b.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {	            
	            	// Rewinds the cursor, because the layout loop in onCreate left it past the
	            	// last row.
	            	cursor.moveToFirst();
	            	progressDialog = ProgressDialog.show(createTagsActivity.this, "", "Updating your data... Please wait", true);
	            	
	            	// The database writes run off the UI thread while the progress dialog blocks
	            	// further input.
	            	Thread thread = new Thread (){
	                    
	                    public void run (){
	                    	for (int i=0; i<cursor.getCount(); i++){
	        	            	EditText e = (EditText)findViewById(i);
								String tagsString = e.getText().toString();
								String [] tagsArray = createTagsArray(tagsString);
								String initialType = cursor.getString(1);
								
								db.open();
								db.addTagfromType(initialType, tagsArray);
								// The field was shown lower-cased, so unchanged text skips the
								// retype. E.g. type "Bar" shows as "bar": leaving "bar" adds tags
								// only, while "bar, pub" or "bar " also calls updateTypePlaces.
								if (!initialType.toLowerCase().equals(tagsString)){
									db.updateTypePlaces(initialType, tagsArray);
								}								
								db.close();		
								
								cursor.moveToNext();
	        	            }
	                    	// Sent only after the loop, so the handler never runs while rows are
	                    	// still being written.
	                    	handler.sendEmptyMessage(0);
	                    }
	                    
	                    
	            	};
	            	thread.start();		            	
	            }
	        });
	    ll.addView(b);
		
		setContentView(sv);

	}

	/**
	 * First strips trailing spaces and commas. That loop stops when the last character is neither,
	 * or when the count stripped reaches the remaining length. The string is then split on commas,
	 * and one leading space is cut from each piece. E.g. "bar, pub ," gives ["bar", "pub"]; an
	 * empty string gives one empty tag.
	 */
	public String [] createTagsArray (String string){
		int i=0;
		// strip trailing spaces and commas
		while (i < string.length()){
			int l = string.length();
			String lastChar = string.substring(l-1, l);
			if (lastChar.equals(" ") | lastChar.equals(",")){
				string = string.substring(0, l-1);
				i++;
			} else {
				i = string.length();
			}
		}
		// Java's split drops trailing empty strings but keeps inner ones, so "a,,b" gives ["a",
		// "", "b"].
		String [] tags = string.split(",");
		for (i=0; i< tags.length; i++){
			// Only one leading space is removed, so "a,  b" gives "a" and " b".
			if (tags[i] != " " & tags[i].startsWith(" ")){
				tags[i] = tags [i].substring(1);
			}
		}
		return tags;		
	}
	
	/**
	 * Produces {"usermail": ..., "places": [...]}, with one object per cursor row that repeats
	 * usermail. On a JSONException the stack trace is printed and the partly filled object is
	 * returned.
	 */
	public JSONObject createJSONObject (String usermail, Cursor places){

        JSONObject json = new JSONObject();

        try{
                json.put("usermail",usermail);
                
                JSONArray jsonArr = new JSONArray();
                places.moveToFirst();
                // Hands the cursor to the activity, which then manages it in step with its own
                // lifecycle.
                startManagingCursor(places);
                for (int i=0; i<places.getCount(); i++){
                	JSONObject jsonTemp = new JSONObject();
                	jsonTemp.put("name", places.getString(places.getColumnIndex("name")));
                	jsonTemp.put("type", places.getString(places.getColumnIndex("type")));
                	jsonTemp.put("quality", places.getInt(places.getColumnIndex("quality")));
                	jsonTemp.put("price", places.getInt(places.getColumnIndex("price")));
                	jsonTemp.put("longitude", places.getDouble(places.getColumnIndex("longitude")));
                	jsonTemp.put("latitude", places.getDouble(places.getColumnIndex("latitude")));
                	jsonTemp.put("comments", places.getString(places.getColumnIndex("comments")));
                	jsonTemp.put("address", places.getString(places.getColumnIndex("address")));
                	jsonTemp.put("address_city", places.getString(places.getColumnIndex("address_city")));
                	jsonTemp.put("usermail", usermail);
                	jsonArr.put(jsonTemp);
                	places.moveToNext();
                }

                json.put("places",jsonArr);

        }catch (JSONException e) {

                e.printStackTrace();

        }
        return json;
	}

	/**
	 * Runs the request on the calling thread and blocks until the response arrives. The response
	 * body is read and thrown away, and every failure is only printed.
	 */
	public void postPlaces(JSONObject json) {
		// Create a new HttpClient and Post Header

        HttpClient httpclient = new DefaultHttpClient();
        URI uri = null;
        try {
                // If the URI fails to parse, uri stays null and is still passed to setURI below.
                uri = new URI(BuildConfig.SERVER + "/app/post_all_tags.php?data=true");
        } catch (URISyntaxException e1) {

                e1.printStackTrace();

        }



        HttpPost httpost = new HttpPost("");

        httpost.setURI(uri);



        try {

                StringEntity se = new StringEntity( json.toString());

                httpost.setEntity(se);

                httpost.setHeader("Accept", "application/json");

                httpost.setHeader("Content-type", "application/json");



                //Execute HTTP Post Request

                ResponseHandler responseHandler = new BasicResponseHandler();

                // BasicResponseHandler throws HttpResponseException, a ClientProtocolException,
                // for status codes of 300 or above. That case lands in the catch below.
                httpclient.execute(httpost, responseHandler);

                

        } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

        } catch (ClientProtocolException e) {

                e.printStackTrace();

        } catch (IOException e) {

                e.printStackTrace();

        }
	}
}
