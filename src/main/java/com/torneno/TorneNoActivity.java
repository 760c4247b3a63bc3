/*
 * Main screen of a personal-finance app. onCreate may launch a login screen, prepares and opens
 * the local database, and builds a four-page swipeable pager with a circle indicator. When there
 * are more than ten movements, a worker thread zips the database folder, base64-encodes it and
 * posts it with the stored backup credentials. A successful post records the backup time in
 * preferences. It also offers a rating dialog from ten movements until the user accepts it, and
 * fires a GET to a publisher page whose reply is ignored.
 */
package com.torneno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TorneNoActivity extends FragmentActivity {

	/**
	 * Switch for MyLog; when false, MyLog writes nothing.
	 */
	static boolean bDebug = true;
	/**
	 * Request code for LoginActivity, matched in onActivityResult.
	 */
	static int RESULT_LOGIN = 0;
	SharedPreferences Prefs;

	ViewPager _Pager;
	PageIndicator _Indicator;
	TorneNoPageAdapter _Adapter;
	/**
	 * Order matters: aggiornaDati casts pages by index 0 to 2.
	 */
	List<Fragment> fragments;

	public Database _db;
	String _email;
	String _pwd;

	static void MyLog(String s1, String s2) {
		if (bDebug)
			Log.i(s1, s2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		Prefs = getSharedPreferences("settings", MODE_PRIVATE);
		boolean richiediPwd = Prefs.getBoolean("statopwd", false);
		// The login screen is started before the rest of onCreate runs, so setup continues
		// underneath it; a non-OK result then closes this activity.
		if (richiediPwd) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, RESULT_LOGIN);
		}

		_db = new Database(this);

		try {
			_db.createDataBase();
		} catch (IOException e1) {
			// An IOException here becomes an Error, which ends the app instead of continuing
			// without a database.
			throw new Error("Errore creazione database");
		}

		// Must follow createDataBase and come before fillCategorie and any query.
		_db.openDataBase();
		_db.fillCategorie();

		_Pager = (ViewPager) findViewById(R.id.pager);
		fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, FragmentGraficoMesi.class.getName()));
		fragments.add(Fragment.instantiate(this, FragmentListaOperazioni.class.getName()));
		fragments.add(Fragment.instantiate(this, FragmentListaTotaliCategorie.class.getName()));
		fragments.add(Fragment.instantiate(this, FragmentSettings.class.getName()));
		_Adapter = new TorneNoPageAdapter(getSupportFragmentManager(), fragments);
		_Pager.setAdapter(_Adapter);

		_Indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		_Indicator.setViewPager(_Pager);
		try {
			// The data.csv file in the external storage root is deleted on each start; a failure
			// is only logged or ignored.
			String strFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data.csv";
			File file = new File(strFile);
			boolean del = file.delete();
			Log.i("delete",""+del);
		} catch (Exception e) {

		}
		
		// Read before the backup thread starts; when no credentials are saved, both are empty
		// strings.
		_email = Prefs.getString("emailBackupRestore", "");
		_pwd = Prefs.getString("pwdBackupRestore", "");

		// Zip the database folder and upload it base64-encoded
		Thread t = new Thread() {
			public void run() {
				final String dbFolder = Database.DB_PATH;
				String filezip = getCacheDir().getAbsolutePath() + "/backup.zip";
				File fileZip = new File(filezip);
				File fileDir = new File(dbFolder);
				try {
					// The archive goes to the app cache directory and is deleted once its bytes
					// are encoded.
					ZipUtility.zipDirectory(fileDir, fileZip);
					FileInputStream fis = new FileInputStream(filezip);
					long lenFile = fileZip.length();
					// The buffer is sized from the file length and filled by a single read call.
					byte[] buff = new byte[(int) lenFile];
					fis.read(buff);
					fis.close();
					String zip64 = Base64.encodeToString(buff, Base64.DEFAULT);
					fileZip.delete();
					postData(zip64);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		// The threshold is more than 10, so with exactly 10 movements no backup runs, while
		// checkShowVoto already shows its dialog at 10.
		if (_db.numeroMovimenti() > 10)
			t.start();

		checkShowVoto();

		Thread thPub = new Thread() {
			public void run() {
				try {
					final DefaultHttpClient client = new DefaultHttpClient();
					// Plain GET whose response and any exception are discarded.
					final String url = "http://publisher.example/versione3.html";
					final HttpUriRequest request = new HttpGet(url);
					final HttpRunnable req = new HttpRunnable(client, request, null);
					req.SyncHttpResponse();
				} catch (Exception ex) {

				}
			}
		};
		thPub.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request is handled: RESULT_OK keeps the app open, and anything else,
		// including RESULT_CANCELED from back, finishes it.
		if (requestCode == RESULT_LOGIN) {
			if (resultCode == RESULT_OK) {

			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The casts rely on the fragment order set in onCreate; the settings page at index 3 is not
	 * refreshed.
	 */
	public void aggiornaDati() {
		FragmentGraficoMesi fGraficoMesi = (FragmentGraficoMesi) fragments.get(0);
		fGraficoMesi.aggiornaGrafico();

		FragmentListaOperazioni fListaOper = (FragmentListaOperazioni) fragments.get(1);
		fListaOper.aggiornaLista();

		FragmentListaTotaliCategorie fTotaliCat = (FragmentListaTotaliCategorie) fragments.get(2);
		fTotaliCat.aggiornaLista();
	}

	/**
	 * Blocks on the network, so it must run off the main thread; the backup thread calls it.
	 */
	public void postData(String data) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://www.budget-service.example/ws/MM_backup.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", _email));
			nameValuePairs.add(new BasicNameValuePair("password", _pwd));
			nameValuePairs.add(new BasicNameValuePair("data", data));
			nameValuePairs.add(new BasicNameValuePair("device", "android"));
			// The form-encoded body carries the large base64 payload, rather than the URL.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Any failure in execute, status handling or parsing skips the lastBackup update.
			// BasicResponseHandler throws for status codes of 300 and above.
			HttpResponse response = httpclient.execute(httppost);
			BasicResponseHandler basicresp = new BasicResponseHandler();
			String sHtml = basicresp.handleResponse(response);

			JSONObject js = new JSONObject(sHtml);
			String error = js.getString("error");
			if (error.compareTo("0") == 0) {
				Calendar c = Calendar.getInstance();
				// Stored as display text: a weekday, day number, month name and 24-hour time in
				// the device locale.
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM HH:mm", Locale.getDefault());
				String dataBackup = sdf.format(c.getTime());
				SharedPreferences.Editor edit = Prefs.edit();
				edit.putString("lastBackup", dataBackup);
				edit.commit();
			}
		} catch (ClientProtocolException ec) {
		} catch (IOException eio) {
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			MyLog("Exception", e.getMessage());
		}
	}

	/**
	 * Only the positive button sets votazione; dismissing the dialog leaves it false, so the
	 * dialog returns on the next start.
	 */
	void ShowDialogVotami() {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		View vota = LayoutInflater.from(this).inflate(R.layout.votami, null);
		dlgAlert.setView(vota);
		dlgAlert.setPositiveButton("Votami", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor ed = Prefs.edit();
				ed.putBoolean("votazione", true);
				ed.commit();

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torneno")));
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	/**
	 * The dialog is shown when the user has not yet rated and there are at least 10 movements.
	 */
	void checkShowVoto() {
		boolean votazione = Prefs.getBoolean("votazione", false);
		if (!votazione) {
			int numDati = _db.numeroMovimenti();
			if (numDati >= 10)
				ShowDialogVotami();
		}
	}
}
