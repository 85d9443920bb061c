/*
 * Lets a signed-in user find other users of the app by email, either one typed address or every
 * address in the phone's contacts, then send friend requests to those found or invite the rest by
 * email. Searches and requests post JSON to the server off the UI thread and report back through a
 * Handler, or through an AsyncTask for the single-address case. Shared fields carry each result
 * forward: mailsFound and mailsNotFound hold the last search, Friends holds the payload of the
 * next request, and searchContacts picks which dialog or screen follows. Dialogs are built once in
 * onCreate and only filled with items when results arrive.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class SearchFriends extends Activity {

    /**
     * Endpoint that receives a JSON object of addresses to look up; both the contact-wide and the
     * single-address search post here.
     */
    String urlSearchFriends = BuildConfig.SERVER + "/searchfriends.php";
    /**
     * Endpoint that receives the selected addresses as {"friends":[...]} when requests are sent.
     */
    String urlRequestFriends = BuildConfig.SERVER + "/app/v5_0_4/requestfriends.php";
    private Button add;
    private Button allContacts;
    EditText email;
    String emailString;
    ProgressDialog progressDialog;


    /**
     * One request object shared by every network call in this class; each call sets the URI, body
     * and headers again before executing, so nothing carries over between calls.
     */
    HttpPost httpost = new HttpPost("");
    /**
     * Payload for the next friend request, set by a dialog button or by testResultsSearchUnique
     * right before addFriends reads it on its worker thread.
     */
    JSONArray Friends;
    /**
     * Filled from the "found" array of the last search response; the found-users dialog lists this
     * array and its checked positions index back into it.
     */
    String[] mailsFound;
    /**
     * Filled from the "not found" array of the last search response; used by the not-found dialog,
     * the invite action and the single-address prompt.
     */
    String[] mailsNotFound;
    /**
     * Recipients handed to the mail app by sendEmail.
     */
    String[] sendMails;
    DBAdapter db;
    /**
     * True while a contact-wide search is in progress, false after the add button; decides whether
     * a found-users step leads on to the not-found list or to the friends list.
     */
    boolean searchContacts = true;
    SharedPreferences prefs;
    AlertDialog DialogSearchContacts;
    AlertDialog notFoundDialog;
    AlertDialog.Builder notFoundBuilder;
    AlertDialog foundDialog;
    AlertDialog.Builder foundBuilder;
    /**
     * Receives the worker threads' result codes on the UI thread, where it closes the progress
     * dialog and shows the next dialog or message.
     */
    Handler handler;
    AlertDialog userNotFound;


    /** Called when the activity is first created. */

    public void onCreate(Bundle savedInstanceState) {
        // Opens the settings database only long enough to check the one-time prompt, builds every
        // dialog up front, and creates the handler last, which still precedes any worker thread
        // because those start only from clicks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friends);
        mailsFound = null;
        mailsNotFound = null;
        db = new DBAdapter(this);
        db.open();
        email = (EditText)findViewById(R.id.email);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(SearchFriends.this);

        DialogSearchContacts = new AlertDialog.Builder(this)
        .create();
        DialogSearchContacts.setTitle(getResources().getString(R.string.search_contact_dialog_title));
        DialogSearchContacts.setMessage(getResources()
                .getString(R.string.search_contact_dialog_msg));
        DialogSearchContacts.setIcon(R.drawable.ic_dialog_alert_holo_light);
        DialogSearchContacts.setCancelable(false);
        DialogSearchContacts.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        findFriends();
                    }
                });
        DialogSearchContacts.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // With no stored "search"/"all" setting, one is written first and the contact-search
        // prompt is shown, so the prompt appears while that setting is absent.
        if (db.getSearchAll() == null || db.getSearchAll().getCount() == 0) {
            db.addSetting("search", "all", false);
            DialogSearchContacts.show();
        }
        db.close();
        // Found-users dialog: Selection sends requests for the checked rows, Add all sends them
        // for every row, and Cancel moves on to the not-found list during a contact search.
        foundBuilder = new AlertDialog.Builder(SearchFriends.this);
        foundBuilder.setTitle(getResources().getString(
                R.string.existing_users));
        foundBuilder.setCancelable(false);
        foundBuilder.setNeutralButton(
                getResources().getString(R.string.selection),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Friends must be built before addFriends starts, since its thread reads
                        // the field.
                        Friends = createJSONArraySelectionExistingUsers();
                        addFriends(true);
                    }
                });
        foundBuilder.setPositiveButton(
                getResources().getString(R.string.Add_all),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Friends = selectAllEmailsFound();
                        addFriends(true);
                    }
                });
        foundBuilder.setNegativeButton(
                getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (searchContacts)
                            showNotFoundUsers();

                    }
                });

        // Not-found dialog: Selection sends requests for the checked addresses with found=false,
        // Invite all hands every address to the mail app, Cancel just closes.
        notFoundBuilder = new AlertDialog.Builder(SearchFriends.this);
        notFoundBuilder.setTitle(R.string.users_not_found_title);
        notFoundBuilder.setNeutralButton(
                getResources().getString(R.string.selection),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Friends = createJSONArraySelectionNotFoundUsers();
                        addFriends(false);
                    }
                });
        notFoundBuilder.setPositiveButton(R.string.invite_all,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMails = mailsNotFound;
                        sendEmail();

                    }
                });
        notFoundBuilder.setNegativeButton(R.string.Cancel, null);
        // Prompt shown when a typed address has no account; Yes sends a request for that single
        // address.
        userNotFound = new AlertDialog.Builder(this).create();
        userNotFound.setTitle(R.string.search_user_not_found);
        userNotFound.setMessage(getResources().getString(
                R.string.search_user_not_found_message));
        userNotFound.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                .getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String listmails = "[{\"friendmail\":\""
                        + mailsNotFound[0].toString() + "\"}]";
                try {
                    Friends = new JSONArray(listmails);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                addFriends(false);
            }
        });
        userNotFound.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });


        add = (Button) findViewById(R.id.addEmail);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Marks the single-address flow before searching so the handler and
                // testResultsSearchUnique take that path.
                searchContacts = false;
                emailString = email.getText().toString();
                // An empty field sends nothing and only shows a hint.
                if (!emailString.equals("")) {
                    findUniqueEmail();
                } else {
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.enter_email),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        allContacts = (Button) findViewById(R.id.searchAll);
        allContacts.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Marks the contact-wide flow so a completed request chains on to the not-found
                // list.
                searchContacts = true;
                findFriends();


            }
        });
        // Result codes: 0 search done, 1 no contacts to search, 2 requests sent for existing
        // users, 3 requests sent for addresses without an account, 4 no usable answer; every
        // branch closes the progress dialog.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // The list dialog is built from mailsFound, which the worker thread filled
                    // before sending code 0.
                    showFoundUsers();
                    progressDialog.dismiss();
                } else if (msg.what == 1) {
                    progressDialog.dismiss();
                } else if (msg.what == 2) {
                    progressDialog.dismiss();
                    // In a contact search the addresses without an account are offered next;
                    // otherwise the new request is shown on the friends list screen.
                    if (searchContacts)
                        showNotFoundUsers();
                    else { // the request is sent: it shows in the list
                        Toast.makeText(
                                getBaseContext(),
                                getResources().getString(
                                        R.string.user_found_message_search),
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getBaseContext(), ListFriends.class));
                    }
                } else if (msg.what == 3) {
                    progressDialog.dismiss();
                    Toast.makeText(
                            getBaseContext(),
                            getResources().getString(R.string.request_sent),
                            Toast.LENGTH_SHORT).show();
                } else if (msg.what == 4) { // no answer, or not one that reads
                    progressDialog.dismiss();
                    Toast.makeText(
                            getBaseContext(),
                            getResources().getString(R.string.connection_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads contact email rows ordered by name in two passes: the first counts rows whose NAME is
     * non-null and non-empty to size the array, the second rewinds and copies DATA from those same
     * rows. For rows named "Ann", "" and "Bob" with addresses a@x, b@x and c@x the result is
     * ["a@x", "c@x"].
     */
    public String[] listEmails() {

        Cursor c = getContentResolver().query(
                Contacts.ContactMethods.CONTENT_EMAIL_URI, null, null, null,
                Contacts.ContactMethods.NAME);
        // An empty cursor gives null, which findFriends reports as code 1; if every row lacks a
        // name the result is a zero-length array instead.
        if (c.moveToFirst()) {
            int i = 0;
            int j = 0;
            for (i = 0; i < c.getCount(); i++) {
                if (c.getString(c.getColumnIndex(Contacts.ContactMethods.NAME)) != null
                        && !c.getString(
                        c.getColumnIndex(Contacts.ContactMethods.NAME))
                        .contentEquals("")) {
                    j++;
                }
                c.moveToNext();
            }
            // Rewind so the second pass visits the same rows in the same order as the count.
            c.moveToFirst();
            String[] emails = new String[j];

            j = 0;
            for (i = 0; i < c.getCount(); i++) {
                if (c.getString(c.getColumnIndex(Contacts.ContactMethods.NAME)) != null
                        && !c.getString(
                        c.getColumnIndex(Contacts.ContactMethods.NAME))
                        .contentEquals("")) {
                    emails[j] = c.getString(c
                            .getColumnIndex(Contacts.ContactMethods.DATA));
                    j++;
                }
                c.moveToNext();
            }
            c.close();

            return emails;
        }
        c.close();
        return null;

    }
    /**
     * Shows a progress dialog, then on a worker thread gathers contact addresses, posts them, and
     * reports 0 when the answer parsed, 4 when it did not or the call threw, and 1 when there were
     * no contacts.
     */
    protected void findFriends() {

        progressDialog = ProgressDialog.show(this, "", "", true);
        Thread thread = new Thread() {
            public void run() {
                String[] emails = listEmails();
                if (emails != null) {
                    JSONObject Emails = new JSONObject();

                    // Addresses are keyed by position, for example
                    // {"email0":"a@x","email1":"c@x"}.
                    for (int i = 0; i < emails.length; i++) {
                        try {
                            Emails.put("email" + i, emails[i]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    // Stays false when searchWeb throws, so a network failure and an unreadable
                    // answer both lead to code 4.
                    boolean found = false;
                    try {
                        found = searchWeb(urlSearchFriends, "?data=true&usermail="
                                + Uri.encode(prefs.getString("UserMail", "")), Emails);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    handler.sendEmptyMessage(found ? 0 : 4);

                } else {
                    handler.sendEmptyMessage(1);
                }


            }
        };

        thread.start();
    }


    /**
     * Sends the typed address as {"email0":"..."} with the same query as the contact search,
     * through the AsyncTask rather than a raw thread.
     */
    public void findUniqueEmail() {
        JSONObject email = new JSONObject();
        try {
            email.put("email0", emailString);
            final String[] emailParams = {urlSearchFriends,
                    "?data=true&usermail=" + Uri.encode(prefs.getString("UserMail", "")),
                    email.toString()};

            new findUniqueEmailTask().execute(emailParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the JSON body, reads the response as a string, and fills mailsFound and mailsNotFound
     * from its "found" and "not found" arrays. Returns false when the body is not JSON or lacks
     * either array or the "query" value; errors in the HTTP exchange, including error statuses
     * surfaced by BasicResponseHandler, propagate to the caller.
     */
    public Boolean searchWeb(String URLstring, String parameters,
                             JSONObject json) throws ClientProtocolException, IOException,
            URISyntaxException {
        HttpClient httpclient = new DefaultHttpClient();
        URI uri = new URI(URLstring + parameters);
        httpost.setURI(uri);
        StringEntity se = new StringEntity(json.toString());
        httpost.setEntity(se);
        // Set some headers to inform server about the type of the content
        httpost.setHeader("Accept", "application/json");
        httpost.setHeader("Content-type", "application/json");

        ResponseHandler responseHandler = new BasicResponseHandler();
        String response = (String) httpclient.execute(httpost, responseHandler);
        try {

            JSONObject jsonobj = new JSONObject(response);
            JSONArray jarrFound = jsonobj.getJSONArray("found");
            JSONArray jarrNotFound = jsonobj.getJSONArray("not found");
            // Read only to require that the key is present; a missing "query" throws and the
            // method returns false.
            jsonobj.getString("query");
            int i = 0;
            if (jarrFound != null) {
                mailsFound = new String[jarrFound.length()];
                for (i = 0; i < jarrFound.length(); i++) {
                    // Array elements are stored through toString, so a non-string element becomes
                    // its JSON text.
                    mailsFound[i] = jarrFound.get(i).toString();
                }
            }
            if (jarrNotFound != null) {
                mailsNotFound = new String[jarrNotFound.length()];
                for (i = 0; i < jarrNotFound.length(); i++) {
                    if (jarrNotFound.get(i) != null)
                        mailsNotFound[i] = jarrNotFound.get(i).toString();
                }
            }


        } catch (JSONException e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Turns the checked rows of the found-users dialog into [{"friendmail":...},...]. Rows and
     * mailsFound share indices because showFoundUsers sorts the array before listing it; with
     * ["a","b","c"] and rows 0 and 2 checked the result is
     * [{"friendmail":"a"},{"friendmail":"c"}].
     */
    public JSONArray createJSONArraySelectionExistingUsers() {
        SparseBooleanArray selection = foundDialog.getListView()
                .getCheckedItemPositions();
        String listmails = "[";
        for (int i = 0; i < mailsFound.length; i++) {
            if (selection.get(i)) {
                // The first entry is added without a leading comma, later ones with one.
                if (listmails == "[")
                    listmails = listmails + "{" + '"' + "friendmail" + '"'
                            + ":" + '"' + mailsFound[i].toString() + '"' + "}";
                else
                    listmails = listmails + "," + "{" + '"' + "friendmail" + '"'
                            + ":" + '"' + mailsFound[i].toString() + '"' + "}";
            }
        }
        listmails = listmails + "]";
        JSONArray jsonarr = null;
        try {
            // On a parse failure the stack trace is printed and null is returned.
            jsonarr = new JSONArray(listmails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonarr;
    }

    /**
     * Returns the checked addresses from the not-found dialog as a plain array, in list order.
     */
    public String[] createArraySelectionNotFoundUsers() {
        SparseBooleanArray selection = notFoundDialog.getListView()
                .getCheckedItemPositions();
        List<String> temp = new ArrayList<String>();
        for (int i = 0; i < mailsNotFound.length; i++) {
            if (selection.get(i)) {
                temp.add(mailsNotFound[i].toString());
            }
        }
        String[] array = new String[temp.size()];
        temp.toArray(array);
        return array;
    }

    /**
     * Same payload build as for existing users, taken from the not-found dialog and mailsNotFound,
     * which showNotFoundUsers sorted before listing.
     */
    public JSONArray createJSONArraySelectionNotFoundUsers() {
        SparseBooleanArray selection = notFoundDialog.getListView()
                .getCheckedItemPositions();
        String listmails = "[";
        for (int i = 0; i < mailsNotFound.length; i++) {
            if (selection.get(i)) {
                if (listmails == "[")
                    listmails = listmails + "{" + '"' + "friendmail" + '"'
                            + ":" + '"' + mailsNotFound[i].toString() + '"' + "}";
                else
                    listmails = listmails + "," + "{" + '"' + "friendmail" + '"'
                            + ":" + '"' + mailsNotFound[i].toString() + '"' + "}";
            }
        }
        listmails = listmails + "]";
        JSONArray jsonarr = null;
        try {
            jsonarr = new JSONArray(listmails);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return jsonarr;
    }

    /**
     * Builds the payload for every found address without looking at the checked rows; an empty
     * mailsFound gives [].
     */
    public JSONArray selectAllEmailsFound() {
        String listmails = "[";
        for (int i = 0; i < mailsFound.length; i++) {

            if (listmails == "[")
                listmails = listmails + "{" + '"' + "friendmail" + '"' + ":"
                        + '"' + mailsFound[i].toString() + '"' + "}";
            else
                listmails = listmails + "," + "{" + '"' + "friendmail" + '"'
                        + ":" + '"' + mailsFound[i].toString() + '"' + "}";

        }
        listmails = listmails + "]";
        JSONArray jsonarr = null;
        try {
            jsonarr = new JSONArray(listmails);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return jsonarr;
    }

    /**
     * Wraps the array as {"friends":[...]} and posts it with the user's query string, returning
     * the response text; the result stays null only if the JSON wrapping fails, while HTTP errors
     * propagate.
     */
    public Object requestFriends(String URLstring, String parameters,
                                 JSONArray array) throws ClientProtocolException, IOException,
            URISyntaxException {
        HttpClient httpclient = new DefaultHttpClient();
        URI uri = new URI(URLstring + parameters);
        httpost.setURI(uri);
        JSONObject json = new JSONObject();
        Object response = null;
        try {
            json.put("friends", array);
            StringEntity se = new StringEntity(json.toString());
            httpost.setEntity(se);
            // Set some headers to inform server about the type of the content
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");
            ResponseHandler responseHandler = new BasicResponseHandler();
            response = httpclient.execute(httpost,
                    responseHandler);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return response;

    }

    /**
     * Sends the Friends payload on a worker thread and reports 4 when no response came back, else
     * 2 for existing users and 3 for addresses without an account; the found flag only chooses
     * which message follows.
     */
    public void addFriends(final boolean found) {
        progressDialog = ProgressDialog.show(this, "", getResources()
                .getString(R.string.loading_waiting), true);
        Thread thread = new Thread()

        {
            public void run() {
                Object result = null;
                try {
                    result = requestFriends(urlRequestFriends,
                            "?data=true&user=" + Uri.encode(prefs.getString("UserMail", "")),
                            Friends);
                } catch (ClientProtocolException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (URISyntaxException e) {

                    e.printStackTrace();
                }
                // Logs the raw server reply, or "null" when the request failed.
                Log.i("Request", String.valueOf(result));


                if (result == null) {
                    handler.sendEmptyMessage(4);
                } else if (found) {
                    handler.sendEmptyMessage(2);

                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        };

        thread.start();

    }

    /**
     * Sorts mailsFound in place before listing it, so the checked positions later read by
     * createJSONArraySelectionExistingUsers match the same order.
     */
    public void showFoundUsers() {
        Arrays.sort(mailsFound);
        foundBuilder.setMultiChoiceItems(mailsFound, null,
                new DialogInterface.OnMultiChoiceClickListener() {

                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        // BUTTON3 is the neutral Selection button; it is visible only while at
                        // least one row is checked.
                        Button but3 = foundDialog
                                .getButton(AlertDialog.BUTTON3);
                        SparseBooleanArray selection = foundDialog
                                .getListView().getCheckedItemPositions();
                        if (selection.indexOfValue(true) >= 0) {
                            but3.setVisibility(View.VISIBLE);
                        } else {
                            but3.setVisibility(View.INVISIBLE);
                        }
                    }

                });
        // A fresh dialog is created from the shared builder each time, so the list reflects the
        // latest search.
        foundDialog = foundBuilder.create();
        foundDialog.show();
        Button but3 = foundDialog.getButton(AlertDialog.BUTTON3);
        // The button can only be looked up after show, and starts hidden because no rows are
        // checked yet.
        but3.setVisibility(View.INVISIBLE);
    }

    /**
     * Sorts and lists addresses without an account; with none the method shows nothing.
     */
    public void showNotFoundUsers() {
        Arrays.sort(mailsNotFound);
        if (mailsNotFound.length == 0) {

        } else {
            notFoundBuilder.setMultiChoiceItems(mailsNotFound, null,

                    new DialogInterface.OnMultiChoiceClickListener() {

                        public void onClick(DialogInterface dialog, int which,
                                            boolean isChecked) {
                            Button but3 = notFoundDialog
                                    .getButton(AlertDialog.BUTTON3);
                            SparseBooleanArray selection = notFoundDialog
                                    .getListView().getCheckedItemPositions();
                            // The result of this lookup is not used; the test on the next line
                            // decides visibility.
                            selection.indexOfValue(true);
                            if (selection.indexOfValue(true) >= 0) {
                                but3.setVisibility(View.VISIBLE);
                            } else {
                                but3.setVisibility(View.INVISIBLE);
                            }
                        }

                    });
            notFoundDialog = notFoundBuilder.create();
            notFoundDialog.show();
            Button but3 = notFoundDialog
                    .getButton(AlertDialog.BUTTON3);
            but3.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Opens a chooser for apps that handle ACTION_SEND, with sendMails as recipients and a fixed
     * subject and body; sendMails must be set before the call.
     */
    public void sendEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sendMails);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "You should use My Places");
        emailIntent
                .putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        "Hey,\nI'm using My Places on Android to store the places I like and share them with my friends. You should definitely try it.");
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Chooses the next step after a single-address search: a match sends a friend request right
     * away, a miss asks whether to send one anyway, and two empty arrays show the user_in_list
     * message.
     */
    public void testResultsSearchUnique() {
        if (mailsFound.length != 0) {
            // Only the first match is used, since one address was searched.
            String listmails = "[{\"friendmail\":\""
                    + mailsFound[0].toString() + "\"}]";
            try {
                Friends = new JSONArray(listmails);
                addFriends(true);
                email.setText("");

            } catch (JSONException e) {
                e.printStackTrace();

            }

        } else {
            if (mailsNotFound.length != 0) {
                userNotFound.show();
            } else {
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.user_in_list),
                        Toast.LENGTH_LONG).show();
            }
        }
        // The field is cleared on every outcome, including the prompt and message branches.
        email.setText("");

    }

    /**
     * Runs the single-address search: shows a non-cancelable progress dialog, posts in the
     * background, and parses the answer on the UI thread before handing over to
     * testResultsSearchUnique.
     */
    private class findUniqueEmailTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progressDialog field, which onPostExecute dismisses.
            progressDialog = new ProgressDialog(SearchFriends.this);
            progressDialog.setMessage(SearchFriends.this.getResources()
                    .getString(R.string.Searching));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // params holds the endpoint, the query string and the JSON body, in that order, as
            // built by findUniqueEmail.
            HttpClient httpclient = new DefaultHttpClient();
            String response = null;
            try {
                URI uri = new URI(params[0] + params[1]);
                httpost.setURI(uri);
                StringEntity se = new StringEntity(params[2]);
                httpost.setEntity(se);
                httpost.setHeader("Accept", "application/json");
                httpost.setHeader("Content-type", "application/json");
                ResponseHandler responseHandler = new BasicResponseHandler();
                response = (String) httpclient.execute(httpost, responseHandler);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Any failure yields null, which onPostExecute turns into code 4.
                response = null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                response = null;
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                response = null;
            }


            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, because testResultsSearchUnique may open a new progress
            // dialog through addFriends.
            progressDialog.dismiss();
            try {
                // A missing response is routed into the same catch as unreadable JSON so both
                // report code 4.
                if (result == null)
                    throw new JSONException("no answer");

                JSONObject jsonobj = new JSONObject(result);
                JSONArray jarrFound = jsonobj.getJSONArray("found");
                // Unlike searchWeb, no "query" value is required here.
                JSONArray jarrNotFound = jsonobj.getJSONArray("not found");

                int i = 0;
                if (jarrFound != null) {
                    mailsFound = new String[jarrFound.length()];
                    for (i = 0; i < jarrFound.length(); i++) {
                        mailsFound[i] = jarrFound.get(i).toString();
                    }
                }
                if (jarrNotFound != null) {
                    mailsNotFound = new String[jarrNotFound.length()];
                    for (i = 0; i < jarrNotFound.length(); i++) {
                        if (jarrNotFound.get(i) != null)
                            mailsNotFound[i] = jarrNotFound.get(i).toString();
                    }
                }


            } catch (JSONException e) {

                e.printStackTrace();
                handler.sendEmptyMessage(4);
                // Stops here so testResultsSearchUnique never runs on arrays left from an earlier
                // search.
                return;
            }
            // Runs only after both arrays were refilled from this response.
            testResultsSearchUnique();

        }

    }



}
