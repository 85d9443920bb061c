/*
 * Binds rows of a places cursor into list_item_complex views. Each row shows the name, the type in
 * lower case, the city in title case, a price picture and a quality rating. newView inflates the
 * layout and binds it at once, and bindView fills the fields by column name, so the cursor must
 * have name, type, address_city, price and quality columns.
 */
package myplaces.pack;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class placeCursorAdapter extends CursorAdapter {

	public placeCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
 
    		TextView tv1 = (TextView) view.findViewById(R.id.toptext);
           // Columns are looked up by name on every bind, so their order in the query doesn't
           // matter.
           tv1.setText(cursor.getString(cursor.getColumnIndex("name")));
       
           TextView tv2 = (TextView) view.findViewById(R.id.bottomtext);
           tv2.setText(cursor.getString(cursor.getColumnIndex("type")).toLowerCase());
           
           TextView tv3 = (TextView) view.findViewById(R.id.city_list);
           tv3.setText(capitalize(cursor.getString(cursor.getColumnIndex("address_city"))));
           
           // The drawable is chosen by name from the price, e.g. price 2 looks up
           // "drawable/dollar2".
           String uriPrice = "drawable/dollar" + cursor.getInt(cursor.getColumnIndex("price"));
  	      
  	       // getIdentifier returns 0 when no drawable has that name.
  	       int imageKeyP = context.getResources().getIdentifier(uriPrice, "drawable", context.getPackageName());
           ImageView imagePrice = (ImageView)view.findViewById(R.id.rating_price_list);
  	       imagePrice.setImageResource(imageKeyP);
         
  	       RatingBar ratingQ = (RatingBar)view.findViewById(R.id.rating_quality_list);
 	       // Quality is read as a float and used directly as the number of stars.
 	       ratingQ.setRating(cursor.getFloat(cursor.getColumnIndex("quality")));

    }
	
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.list_item_complex, parent, false);
        bindView(v, context, cursor);
        return v;
    }
    
    /**
     * Trims the city and puts it in title case: everything after each word's first letter is
     * lower-cased. E.g. "SAN JOSE" gives "San Jose". A word of one letter at the very end is never
     * capitalized, so "a b" gives "A b".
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
	   // Lower-casing the whole tail first means the loop below only has to raise letters, never
	   // lower them.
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
