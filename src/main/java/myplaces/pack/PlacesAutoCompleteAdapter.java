package myplaces.pack;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// suggests places for the typed text from the Places service; resultArray keeps the predictions in list order
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private ArrayList<String> resultList = new ArrayList<String>();
	JSONArray resultArray = new JSONArray();

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					JSONArray predictions = autocomplete(constraint.toString());
					filterResults.values = predictions;
					filterResults.count = predictions.length();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					JSONArray predictions = (JSONArray) results.values;
					ArrayList<String> descriptions = new ArrayList<String>();
					for (int i = 0; i < predictions.length(); i++) {
						descriptions.add(predictions.optJSONObject(i).optString("description"));
					}
					resultArray = predictions;
					resultList = descriptions;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	// asks the Places service for the predictions of the typed text
	private JSONArray autocomplete(String input) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			URL url = new URL(BuildConfig.PLACES + "/maps/api/place/autocomplete/json?input="+URLEncoder.encode(input, "UTF-8")+"&"+"sensor=true&"+"key="+"YOUR_PLACES_API_KEY&"+"language="+Locale.getDefault().getLanguage());

			URLConnection urlConnection = url.openConnection();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);

			String inputLine;
			while ((inputLine = bufferedReader.readLine()) != null) {
				stringBuilder.append(inputLine);
			}
			bufferedReader.close();

			JSONObject json = new JSONObject(stringBuilder.toString());
			return json.getJSONArray("predictions");

		} catch (IOException e) {
			Log.e("PlacesAutoCompleteAdapter", "Places service", e);
		} catch (JSONException e) {
			Log.e("PlacesAutoCompleteAdapter", "Places reply", e);
		}
		return new JSONArray();
	}
}
