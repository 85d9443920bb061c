/*
 * Feeds a list view from a JSONArray of place objects shared by friends. Each row shows the place
 * name, the contributor's usermail in parentheses, the type in lower case, the city in title case,
 * a quality rating and a price picture. Rows come from list_item_complex_friends and are recycled
 * through a ViewHolder kept in the view's tag. Every field is read with opt* methods, so missing
 * keys give empty text or zero rather than an error.
 */
package myplaces.pack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class placeJSONAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray  mItems;
    private LayoutInflater mInflater;

    public placeJSONAdapter(Context context, int textViewResourceId, JSONArray mits) {
       mContext = context;
       // Stored as the same array reference, so getCount and getView always read its current
       // contents.
       mItems = mits;
       mInflater =  LayoutInflater.from(context);
    }

    public int getCount() {
    	return mItems.length();
    }

    /**
     * Returns null when the element is not a JSONObject.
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
     * The position doubles as the id, so ids change when items move.
     */
    public long getItemId(int position) {
    	return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

          ViewHolder holder;

          // Inflates and caches the six child views only for a new row; recycled rows reuse the
          // cached ones from the tag.
          if (convertView == null) {
              convertView = mInflater.inflate(R.layout.list_item_complex_friends, null);
              holder = new ViewHolder();
              holder.topText = (TextView) convertView.findViewById(R.id.toptext_friends);
              holder.friendText = (TextView) convertView.findViewById(R.id.friend_list_complex);
              holder.bottomText = (TextView) convertView.findViewById(R.id.bottomtext_friends);
              holder.cityText = (TextView) convertView.findViewById(R.id.city_list_friends);
              holder.imagePrice = (ImageView) convertView.findViewById(R.id.rating_price_list);
              holder.ratingQuality = (RatingBar) convertView.findViewById(R.id.rating_quality_list);
              convertView.setTag(holder);
          } else {
              holder = (ViewHolder) convertView.getTag(); 
        }

          try {
        	  holder.topText.setText(mItems.getJSONObject(position).optString("name"));
              // A missing usermail shows as "()".
              holder.friendText.setText("(" + mItems.getJSONObject(position).optString("usermail") + ")");
              holder.bottomText.setText(mItems.getJSONObject(position).optString("type").toLowerCase());
              // optInt gives 0 for a missing quality, which shows as zero stars.
              holder.ratingQuality.setRating(mItems.getJSONObject(position).optInt("quality"));
              holder.cityText.setText(capitalize(mItems.getJSONObject(position).optString("address_city")));
              // A missing price gives 0 and so the name "drawable/dollar0"; getIdentifier returns
              // 0 if that drawable doesn't exist.
              String uriPrice = "drawable/dollar" + mItems.getJSONObject(position).optInt("price");
     	      int imageKeyP = mContext.getResources().getIdentifier(uriPrice, "drawable", mContext.getPackageName());
              holder.imagePrice.setImageResource(imageKeyP);

          } catch (JSONException  e) {

                e.printStackTrace();
                // getJSONObject(position) throws when the element isn't an object, and the method
                // then returns null instead of a view.
                convertView=null;

          }

          return convertView;
    }

    static class ViewHolder {
       TextView topText;
       TextView friendText;
       TextView bottomText;
       TextView cityText;
       ImageView imagePrice;
       RatingBar ratingQuality;
    }
    
    /**
     * Removes spaces at both ends, then title-cases the words: "  paris  " gives "Paris", and "NEW
     * YORK" gives "New York". A string of only spaces ends as "", because the last remaining space
     * is replaced with "".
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
 	  // Each pass drops at most one trailing space, and the string's length shrinks as it goes.
 	  // The loop still removes every trailing space, because each removal leaves fewer characters
 	  // ahead of the counter.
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
 		   if (newString.length()>i+1){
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
