/*
 * Registers an email and password with the backup web service. Tapping sign-up first checks that
 * the password has at least six characters and matches its confirmation. It then sends the request
 * on a worker thread that talks to the UI only through handler messages. On success the handler
 * returns the email and password to the caller in a result Intent with RESULT_OK and closes. On
 * failure it toasts the reason and restores the sign-up controls.
 */
package com.torneno;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SignUpActivity extends Activity {

	/**
	 * Message codes for handler; with MSG_SHOWHIDE_PROGRESS, arg1 0 hides the spinner and any
	 * other value shows it.
	 */
	public static final int MSG_MESSAGE = 1;
	public static final int MSG_SHOWHIDE_PROGRESS = 2;
	public static final int MSG_CLOSE_ACTIVITY = 3;

	/**
	 * Set on each sign-up tap and read later by the handler, so the returned Intent carries the
	 * values that were sent.
	 */
	String _email;
	String _pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup);

		findViewById(R.id.tvSignup).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.etEmail);
				_email = et.getText().toString();

				EditText et1 = (EditText) findViewById(R.id.etRip);
				String confirmPwd = et1.getText().toString();

				EditText et2 = (EditText) findViewById(R.id.etPwd);
				_pwd = et2.getText().toString();

				// The length check runs first, so a 5-character password gets minLenPwd even when
				// the confirmation differs as well.
				if (_pwd.length() < 6) {
					Message msg = new Message();
					msg.what = MSG_MESSAGE;
					msg.obj = getString(R.string.minLenPwd);
					handler.sendMessage(msg);
					return;
				}

				// Only identical strings reach the network; a mismatch shows confirmPwdWrong and
				// sends nothing.
				if (_pwd.compareTo(confirmPwd) == 0) {
					showHideProgress(true);
					DefaultHttpClient client = new DefaultHttpClient();
					// Both values are percent-escaped by Uri.encode, and device=android is added
					// to every request.
					final String url = "https://www.budget-service.example/ws/MM_signup.php?email=" + Uri.encode(_email) + "&password=" + Uri.encode(_pwd) + "&device=android";
					final HttpUriRequest request = new HttpGet(url);
					final HttpRunnable req = new HttpRunnable(client, request, null);
					Thread t = new Thread() {
						public void run() {
							try {
								String sHtml = req.SyncHttpResponse();
								// Skip any text the server sends before the JSON payload
								int idx = sHtml.indexOf("{");
								// Trimming happens only when idx > 0. For example, "OK\n{...}"
								// gives idx 3 and drops three characters. A reply that starts with
								// "{" (idx 0) or has none (-1) is left unchanged.
								if (idx > 0) {
									sHtml = sHtml.substring(idx);
								}
								JSONObject js = new JSONObject(sHtml);
								String errore = js.getString("error");
								// resultString is read before the error check, so a reply without
								// it goes to the catch branch even when error is "0".
								String resultString = js.getString("resultString");
								if (errore.compareTo("0") == 0) {
									Message msg = new Message();
									msg.what = MSG_MESSAGE;
									msg.obj = getString(R.string.signupSucess);
									handler.sendMessage(msg);
									// On success the spinner is not hidden, because closing the
									// activity replaces it.
									handler.sendEmptyMessage(MSG_CLOSE_ACTIVITY);
								} else {
									Message msg = new Message();
									msg.what = MSG_MESSAGE;
									msg.obj = getString(R.string.signupError) + " " + resultString;
									handler.sendMessage(msg);
									
									Message msgProgress = new Message();
									msgProgress.what = MSG_SHOWHIDE_PROGRESS;
									msgProgress.arg1 = 0;
									handler.sendMessage(msgProgress);
								}
							} catch (Exception e) {
								// Network, HTTP and JSON failures are toasted with the exception
								// text, then the sign-up controls are restored.
								Message msg = new Message();
								msg.what = MSG_MESSAGE;
								msg.obj = getString(R.string.signupError) + " " + e.getMessage();
								handler.sendMessage(msg);
								
								Message msgProgress = new Message();
								msgProgress.what = MSG_SHOWHIDE_PROGRESS;
								msgProgress.arg1 = 0;
								handler.sendMessage(msgProgress);								
							}
						}
					};
					t.start();

				} else {
					Message msg = new Message();
					msg.what = MSG_MESSAGE;
					msg.obj = getString(R.string.confirmPwdWrong);
					handler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * Created on the main thread, so it binds to the main looper; the worker thread sends to it
	 * instead of touching views itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_MESSAGE) {
				Toast.makeText(SignUpActivity.this, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == MSG_SHOWHIDE_PROGRESS) {
				if (msg.arg1 == 0) {
					showHideProgress(false);
				} else {
					showHideProgress(true);
				}
			} else if (msg.what == MSG_CLOSE_ACTIVITY) {
				// The extra keys use the same names as the preferences TorneNoActivity reads for
				// backup credentials.
				Intent intent = new Intent();
				intent.putExtra("emailBackupRestore", _email);
				intent.putExtra("pwdBackupRestore", _pwd);
				SignUpActivity.this.setResult(RESULT_OK, intent);
				SignUpActivity.this.finish();
			}

		};
	};

	/**
	 * false brings back the button, the label and the service info text; true shows the spinner
	 * and a wait text, using GONE for the label and INVISIBLE for the image.
	 */
	void showHideProgress(boolean b) {
		if (!b) {
			findViewById(R.id.pbSigning).setVisibility(View.GONE);
			findViewById(R.id.ivSignup).setVisibility(View.VISIBLE);
			TextView tv=(TextView)findViewById(R.id.tvInfo);
			tv.setText(R.string.BckRstServiceInfo);
			findViewById(R.id.tvSignup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pbSigning).setVisibility(View.VISIBLE);
			findViewById(R.id.ivSignup).setVisibility(View.INVISIBLE);
			TextView tv=(TextView)findViewById(R.id.tvInfo);
			tv.setText(R.string.wait);
			findViewById(R.id.tvSignup).setVisibility(View.GONE);
		}
	}
}
