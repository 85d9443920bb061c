/*
 * Turns typed text into contact tokens for a token-completing text field: defaultObject builds a
 * Name/Email map from free text, and getViewForObject draws each such map as an inflated token
 * view that shows its Email.
 */
package myplaces.pack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import java.util.HashMap;
import java.util.Map;

public class ContactsCompletionView extends TokenCompleteTextView {

	public ContactsCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getViewForObject(Object object) {

		// Tokens are expected to be the String maps built by defaultObject; an object that is not
		// a Map fails this cast.
		Map<String, String> contacts = (Map<String, String>)object;

		LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent is passed only for layout parameters; attachToRoot is false, so the view is
		// returned but not added to the parent.
		LinearLayout view = (LinearLayout)l.inflate(R.layout.contact_token, (ViewGroup)ContactsCompletionView.this.getParent(), false);
		((TextView)view.findViewById(R.id.name)).setText(contacts.get("Email"));

		return view;
	}

	@Override
	protected Object defaultObject(String completionText) {
		//Stupid simple example of guessing if we have an email or not
		int index = completionText.indexOf('@');
		Map<String, String> contacts = new HashMap<String, String>();
		if (index == -1) {
			contacts.put("Name", completionText);
			contacts.put("Email", completionText.replace(" ", "") + "@gmail.com");
		} else {
			contacts.put("Name", completionText.substring(0, index));
			contacts.put("Email", completionText);
		}
		return contacts;        
	}

}
