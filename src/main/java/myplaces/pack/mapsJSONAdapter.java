/*
 * Feeds a list view from a JSONArray whose elements each wrap a "map" object. Each row shows the
 * map's name, description, places_number and contributors. Rows are inflated from
 * list_complex_maps once and then recycled, and a ViewHolder in the view's tag caches the four
 * TextViews so that recycled rows skip findViewById. Contributors text passes through capitalize,
 * which trims spaces and puts words in title case.
 */
package myplaces.pack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mapsJSONAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept as the reference passed in, so the count and every row are read live from this array.
     */
    private JSONArray  mItems;
    private LayoutInflater mInflater;

    public mapsJSONAdapter(Context context, JSONArray itemsArray) {
       mContext = context;
       mItems = itemsArray;
       mInflater =  LayoutInflater.from(context);
    }

    public int getCount() {
    	return mItems.length();
    }

    /**
     * Returns null when the element at position is not a JSONObject, because the exception is
     * swallowed.
     */
    public Object getItem(int position) {
    	JSONObject object=null;
		try {
			object = mItems.getJSONObject(position);
		} catch (JSONException e1) {
			
		}
    	
    	return object;
    }

    /**
     * The position doubles as the id, so ids don't follow items when the array changes.
     */
    public long getItemId(int position) {
    	return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

          ViewHolder holder;

          // A new view is inflated only when none is recycled; otherwise the holder comes back
          // from the view's tag.
          if (convertView == null) {
              convertView = mInflater.inflate(R.layout.list_complex_maps, null);
              holder = new ViewHolder();
              holder.titleMap = (TextView) convertView.findViewById(R.id.list_complex_map_title);
              holder.descriptionMap = (TextView) convertView.findViewById(R.id.list_complex_comments);
              holder.numberPlaces = (TextView) convertView.findViewById(R.id.list_complex_places);
              holder.numberContributors = (TextView) convertView.findViewById(R.id.list_complex_users);
              convertView.setTag(holder);
          } else {
              holder = (ViewHolder) convertView.getTag(); 
        }

          try {
        	  // getJSONObject("map") throws if the key is missing, while optString gives "" for
        	  // any missing field.
        	  holder.titleMap.setText(mItems.getJSONObject(position).getJSONObject("map").optString("name"));
        	  holder.descriptionMap.setText(mItems.getJSONObject(position).getJSONObject("map").optString("description"));
        	  holder.numberPlaces.setText(mItems.getJSONObject(position).getJSONObject("map").optString("places_number"));
        	  holder.numberContributors.setText(capitalize(mItems.getJSONObject(position).getJSONObject("map").optString("contributors")));
              


          } catch (JSONException  e) {

                e.printStackTrace();
                // On a JSON error the method returns null instead of a row view.
                convertView=null;

          }

          return convertView;
    }

    static class ViewHolder {
       TextView titleMap;
       TextView descriptionMap;
       TextView numberPlaces;
       TextView numberContributors;
    }
    
    /**
     * Trims leading and trailing spaces, upper-cases the first letter and lower-cases the rest. It
     * then upper-cases the letter after each space, but never the last character. E.g. "  new york
     * " gives "New York", and "a b" gives "A b".
     */
    public String capitalize(String string){
 	   String newString = string;
 	   int i=0;
 	   boolean end=false;

 	  if (string.length()>0){
 	  // strip leading spaces
 	  while (!end & i<string.length()){
 		  if (newString.substring(0, 1).equals(" ")){
 			 if (newString.length()==1){
 				 end=true;
 				 newString="";
 			 } else {
 				 newString = newString.substring(1);
 			 }
 		  } else {
 			 end = true;
 		  }
 		  i++;
 	  } 	  
 	  end = false;

 	  i=0;
 	  // end is never set here, so this loop simply runs as many times as the string's length; each
 	  // pass removes one trailing space if there is one.
 	  while (!end & i<newString.length()){
 		  if (newString.endsWith(" ")){
 			 newString = newString.substring(0,newString.length()-1);
 		  }
 		  i++;
 	  }
 	  }

 	   if (newString.length()>0){
 		   String a = newString.substring(0, 1);
 		   String b ="";
 		   if (newString.length()>1){
 			   b = newString.substring(1);
 		   }
 	   newString =a.toUpperCase()+b.toLowerCase();
 	   i=1;
 	   boolean in = false;
 	   // upper-case the letter following a space
 	   while (i<newString.length()-1){
 	   if (!in){
 		   if (newString.substring(i, i+1).equals(" ")){
 			   in = true;
 		   }
 	   } else {
 		   a = newString.substring(0,i);
 		   b = newString.substring(i,i+1);
 		   String c ="";
 		   if (string.length()>i+1){
 			   c = newString.substring(i+1);
 		   }
 		   newString = a+b.toUpperCase()+c.toLowerCase();
 		   in = false;
 	   }
 	   i++;
 	   }
 	  }

 	   return newString;
    }
 }
