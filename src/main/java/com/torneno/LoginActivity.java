/*
 * Gates entry to the app behind a password stored in the "settings" preferences, and offers a
 * recovery path that asks a web service to email it. A correct entry returns RESULT_OK to the
 * caller. A wrong entry shakes the field and the screen stays open. The recovery link swaps the
 * password controls for an email field, and sending runs the HTTP request on a worker thread. That
 * thread reports back only through handler messages, so every view change happens on the main
 * thread. The handler shows toasts, toggles the progress spinner and, after a successful send,
 * brings back the login controls.
 */
package com.torneno;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Count of wrong password entries since the activity was created.
	 */
	int _cntErr = 0;
	/**
	 * Loaded once in onCreate; when no password is saved it holds the empty string, so an empty
	 * entry then matches.
	 */
	String _pwd;
	/**
	 * Message codes for handler; with MSG_SHOWHIDE_PROGRESS, arg1 0 hides the spinner and any
	 * other value shows it.
	 */
	public static final int MSG_MESSAGE = 1;
	public static final int MSG_SHOWHIDE_PROGRESS = 2;
	public static final int MSG_SHOWLOGIN = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		_pwd = prefs.getString("pwd", "");

		findViewById(R.id.ivButLogin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.etPwd);
				// compareTo returns 0 only for identical strings, so the match is exact and
				// case-sensitive.
				if (et.getText().toString().compareTo(_pwd) == 0) {
					// The result is set before finish so the caller's onActivityResult sees
					// RESULT_OK; leaving with back keeps the default RESULT_CANCELED.
					LoginActivity.this.setResult(RESULT_OK);
					finish();
				} else {
					_cntErr++;
					Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
					et.startAnimation(shake);
				}
			}
		});

		findViewById(R.id.tvPwdMiss).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// GONE removes the login controls from the layout, while INVISIBLE keeps the
				// link's space so the rest of the screen does not shift.
				findViewById(R.id.tvPwdMiss).setVisibility(View.INVISIBLE);
				findViewById(R.id.flButLogin).setVisibility(View.GONE);
				findViewById(R.id.etPwd).setVisibility(View.GONE);
				findViewById(R.id.flButSendMe).setVisibility(View.VISIBLE);
				findViewById(R.id.etEmail).setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.tvTitleLogin);
				tv.setText(getString(R.string.enterEmail));
			}
		});

		findViewById(R.id.tvSendMe).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText et = (EditText) findViewById(R.id.etEmail);
					String email = et.getText().toString();
					// An empty field shows a toast and sends nothing; there is no other format
					// check.
					if (email.length() > 0) {
						// The spinner is shown before the thread starts, and each exit path of the
						// thread sends MSG_SHOWHIDE_PROGRESS with arg1 0 to hide it again.
						showProgress(true);
						final DefaultHttpClient client = new DefaultHttpClient();
						// Uri.encode percent-escapes both values, so characters such as & or @
						// cannot split the query string.
						final String url = "https://www.budget-service.example/ws/req_pwd.php?email=" + Uri.encode(email) + "&password=" + Uri.encode(_pwd);
						final HttpUriRequest request = new HttpGet(url);
						final HttpRunnable req = new HttpRunnable(client, request, null);
						Thread t = new Thread() {
							public void run() {
								try {
									// This is a blocking call, which is allowed here because it
									// runs off the main thread; the reply is parsed as JSON with
									// "error" and "resultString" keys.
									String sHtml = req.SyncHttpResponse();
									JSONObject js = new JSONObject(sHtml);
									String errore = js.getString("error");
									// An error of "0" means success; any other code is shown along
									// with the server's resultString.
									if (errore.compareTo("0") != 0) {
										Message msg = new Message();
										msg.what = MSG_MESSAGE;
										msg.obj = getString(R.string.errorEmail) + " " + errore + " " + js.getString("resultString");
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = MSG_MESSAGE;
										msg.obj = getString(R.string.emailSent);
										handler.sendMessage(msg);
										// Queued after the toast message, and the handler
										// processes messages in order, so the toast appears before
										// the view switches back.
										handler.sendEmptyMessage(MSG_SHOWLOGIN);
									}

									Message msgP = new Message();
									msgP.what = MSG_SHOWHIDE_PROGRESS;
									msgP.arg1 = 0;
									handler.sendMessage(msgP);

								} catch (Exception e) {
									// Network, parse and missing-key failures all end here; the
									// exception text is toasted and the spinner hidden, as on the
									// normal path.
									Message msg = new Message();
									msg.what = MSG_MESSAGE;
									msg.obj = getString(R.string.errorEmail) + " " + e.getMessage();
									handler.sendMessage(msg);
									Message msgP = new Message();
									msgP.what = MSG_SHOWHIDE_PROGRESS;
									msgP.arg1 = 0;
									handler.sendMessage(msgP);
								}
							}
						};
						t.start();
					} else {
						Toast.makeText(LoginActivity.this, getString(R.string.emailInvalid), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// This catches only failures while setting up the request; exceptions inside
					// the worker thread are handled by that thread's own catch.
					Log.e("SendMail", e.getMessage(), e);
				}
			}
		});

	}

	/**
	 * Created during construction on the main thread, so it binds to the main looper and
	 * handleMessage runs there even when the worker sends.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_MESSAGE) {
				Toast.makeText(LoginActivity.this, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == MSG_SHOWHIDE_PROGRESS) {
				if (msg.arg1 == 0) {
					showProgress(false);
				} else {
					showProgress(true);
				}
			} else if (msg.what == MSG_SHOWLOGIN) {
				// Reverses the recovery switch, though tvPwdMiss stays invisible.
				findViewById(R.id.flButLogin).setVisibility(View.VISIBLE);
				findViewById(R.id.etPwd).setVisibility(View.VISIBLE);
				findViewById(R.id.flButSendMe).setVisibility(View.GONE);
				findViewById(R.id.etEmail).setVisibility(View.GONE);
				TextView tv = (TextView) findViewById(R.id.tvTitleLogin);
				tv.setText(getString(R.string.welcome));
			}
		};
	};

	void showProgress(boolean bshow) {
		if (bshow) {
			findViewById(R.id.pbSendme).setVisibility(View.VISIBLE);
			findViewById(R.id.ivButSendMe).setVisibility(View.INVISIBLE);
			findViewById(R.id.tvSendMe).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.pbSendme).setVisibility(View.INVISIBLE);
			findViewById(R.id.ivButSendMe).setVisibility(View.VISIBLE);
			findViewById(R.id.tvSendMe).setVisibility(View.VISIBLE);
		}
	}
}
