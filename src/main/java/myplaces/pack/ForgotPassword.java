package myplaces.pack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The user forgot the password: the server sets a new one
 * and mails it to the address entered, if it belongs to an account.
 */
public class ForgotPassword extends Activity {

	String urlRequest = BuildConfig.SERVER + "/app/v5_0_4/requete.php";
	ProgressDialog progressDialog;
	EditText EditUserMail;
	Handler handler;

	// Those are the messages received from the Handler
	int MAIL_SENT = 0; // address known, new password mailed
	int MAIL_UNKNOWN = 1; // no account with this address
	int CONNECTION_ERROR = 2; // connection error

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		EditUserMail = (EditText) findViewById(R.id.forgot_email);
		Button sendButton = (Button) findViewById(R.id.forgot_send);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if (msg.what == MAIL_SENT) {
					Toast.makeText(getBaseContext(),
							getString(R.string.forgot_password_sent),
							Toast.LENGTH_LONG).show();
					finish();
				} else if (msg.what == MAIL_UNKNOWN) {
					Toast.makeText(getBaseContext(),
							getString(R.string.forgot_password_unknown),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.connection_error),
							Toast.LENGTH_LONG).show();
				}
			}
		};

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String usermail = EditUserMail.getText().toString().trim();
				if (usermail.equals("")) {
					Toast.makeText(getBaseContext(),
							getString(R.string.no_email_entered),
							Toast.LENGTH_SHORT).show();
				} else
					sendNewPassword(usermail);
			}
		});
	}

	// ask the server to mail a new password
	public void sendNewPassword(final String usermail) {
		progressDialog = ProgressDialog.show(ForgotPassword.this, "",
				getString(R.string.forgot_password_sending), true);

		Thread thread = new Thread() {
			public void run() {
				JSONObject jsonData = new JSONObject();
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					// redirected to requete.php to call the PHP method
					// forgotPassword
					HttpPost httpost = new HttpPost(new URI(urlRequest
							+ "?do=forgotPassword"));
					jsonData.put("usermail", usermail);
					httpost.setEntity(new StringEntity(jsonData.toString()));
					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-type", "application/json");
					String response = httpclient.execute(httpost,
							new BasicResponseHandler());

					if ("true".equals(response))
						handler.sendEmptyMessage(MAIL_SENT);
					else if ("false".equals(response))
						handler.sendEmptyMessage(MAIL_UNKNOWN);
					else
						handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				}
			}
		};
		thread.start();
	}
}
