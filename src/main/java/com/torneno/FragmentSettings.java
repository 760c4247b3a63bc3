/*
 * Runs a settings screen that loads its saved choices from the "settings" preferences and writes
 * each change back as soon as it happens. A month/year statistics toggle is persisted by setStat,
 * and a local password with its repeat is checked and persisted by CheckPwd. The backup email and
 * password are saved by salvaEmailPwd, except while _disableUpdate is set during programmatic
 * edits. A password reminder request and a restore download run on background threads and report
 * back only by posting codes to handler, which updates toasts, views and the activity's data. The
 * export button writes a CSV from the activity's database and offers it through a send chooser.
 */
package com.torneno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FragmentSettings extends Fragment {
	View _view;
	SharedPreferences _Prefs;
	/**
	 * True only when the local password is non-empty and equals its repeat; CheckPwd mirrors it to
	 * the "statopwd" preference.
	 */
	boolean _statoPwd;
	/**
	 * One-shot flag set by CheckPwd just before it clears the repeat field, so the watcher call
	 * that clearing causes returns at once instead of running the check again.
	 */
	boolean besci = false;
	/**
	 * Values stored under the "statistiche" preference.
	 */
	static public int STATISTICHE_MESE=0,
			STATISTICHE_ANNO=1;
	/**
	 * While true, salvaEmailPwd does nothing, so setText on the backup fields cannot save
	 * half-updated credentials.
	 */
	boolean _disableUpdate=false;
	/**
	 * Current backup credentials used in the request URLs; loaded from preferences at the end of
	 * onCreateView and refreshed by salvaEmailPwd.
	 */
	String _email;
	String _pwd;
	EditText etEmail;
	EditText etPwdBck;
	/**
	 * Codes handled by handler: show the toast text in obj, reload the activity's data, start a
	 * restore, hide the working overlay.
	 */
	public final static int MSG_MESSAGE=1,
			MSG_AGGIORNA=2,
			MSG_RESTORE=3,
			MSG_HIDEPROGRESS=4;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only an exact 320x480 portrait size gets settings2; 480x320 or any other size gets
		// settings.
		if(metrics.widthPixels==320 && metrics.heightPixels==480)
		{
			_view = inflater.inflate(R.layout.settings2, container, false);
		}
		else
			_view = inflater.inflate(R.layout.settings, container, false);
	    _Prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
	    // A missing key defaults to month; any stored value other than STATISTICHE_MESE selects
	    // year.
	    int stat = _Prefs.getInt("statistiche", STATISTICHE_MESE);
	    if(stat==STATISTICHE_MESE)
	    	setStat(true);
	    else
	    	setStat(false);
	    // Each toggle stores the choice, then asks the host to reload; the host must be a
	    // TorneNoActivity or the cast throws.
	    _view.findViewById(R.id.fl1).setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) {
				setStat(true);
				TorneNoActivity ac = (TorneNoActivity)getActivity();
				ac.aggiornaDati();
			}
	    });
	    _view.findViewById(R.id.fl2).setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) {
				setStat(false);
				TorneNoActivity ac = (TorneNoActivity)getActivity();
				ac.aggiornaDati();
			}
	    });
	    _statoPwd = _Prefs.getBoolean("statopwd",false);
	    EditText etPwd = (EditText)_view.findViewById(R.id.etPwd);
	    EditText etRip = (EditText)_view.findViewById(R.id.etRepeatPwd);
	    etEmail = (EditText)_view.findViewById(R.id.etEmailBackup);
	    etPwdBck = (EditText)_view.findViewById(R.id.etPwdBackup);
	    // The saved password pair is put back before any watcher is attached, so these setText
	    // calls do not trigger CheckPwd.
	    String pwd = _Prefs.getString("pwd","");
	    String pwdR = _Prefs.getString("pwdR","");
	    etPwd.setText(pwd);
	    etRip.setText(pwdR);
	    // With no watcher attached yet, clearing the repeat field inside CheckPwd consumes
	    // nothing, so besci is reset next to keep the first real edit from being skipped.
	    CheckPwd(); //inizializzo visibilità etRip
	    besci = false;
	    etPwd.addTextChangedListener(new TextWatcher()
	    {
			public void afterTextChanged(Editable text) {
				CheckPwd();				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
	    });
	    etRip.addTextChangedListener(new TextWatcher()
	    {
			public void afterTextChanged(Editable text) {
				CheckPwd();				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
	    });
	    // Every keystroke in either backup field saves both values through salvaEmailPwd.
	    etEmail.addTextChangedListener(new TextWatcher()
	    {
			public void afterTextChanged(Editable text) {
				salvaEmailPwd();				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
	    });
	    etPwdBck.addTextChangedListener(new TextWatcher()
	    {
			public void afterTextChanged(Editable text) {
				salvaEmailPwd();				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
	    });

	    
	    _view.findViewById(R.id.butExport).setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
				TorneNoActivity ac = (TorneNoActivity)getActivity();
	    		String csv = ac._db.getCSV();
	    		sendEmail(csv);
	    	}
	    });	
	    _view.findViewById(R.id.tvSignup).setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		Intent intent = new Intent(getActivity(), SignUpActivity.class);
	    		// The sign-up result returns to onActivityResult under RESULT_SIGNUP.
	    		startActivityForResult(intent,RESULT_SIGNUP);
	    	}
	    });
	    _view.findViewById(R.id.tvRestore).setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		// Either credential empty shows a toast and no dialog.
	    		if(_email.length()==0 || _pwd.length()==0)
	    		{
	    			Toast.makeText(getActivity(),getActivity().getString(R.string.entryData),Toast.LENGTH_LONG).show();
	    		}
	    		else
	    		{
					View msg = LayoutInflater.from(getActivity()).inflate( R.layout.msgbox , null);  
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();  
					alertDialog.setView(msg);  
					TextView tvmsg = (TextView)msg.findViewById(R.id.tvMsg);
					String lastBackup = _Prefs.getString("lastBackup", "");
					// The confirmation embeds the "lastBackup" preference, an empty string if it
					// was never stored.
					String question = String.format(getActivity().getString(R.string.confirmRestore), lastBackup);
					tvmsg.setText(question);
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getActivity().getString(R.string.no), new DialogInterface.OnClickListener(){  
					    public void onClick(DialogInterface dialog, int which) { }});  
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getActivity().getString(R.string.yes), new DialogInterface.OnClickListener(){  
					    public void onClick(DialogInterface dialog, int which) {
					    	// The restore goes through handler, which drops the message if the
					    	// fragment has been detached by then.
					    	handler.sendEmptyMessage(MSG_RESTORE);
					    }});  
					alertDialog.show();
	    		}
	    	}
	    });
	    _view.findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		if(_email.length()==0)
	    		{
	    			Toast.makeText(getActivity(),getActivity().getString(R.string.entryEmail),Toast.LENGTH_LONG).show();
	    		}
	    		else
	    		{
		    		// The overlay stays visible until one of the outcomes below posts
		    		// MSG_HIDEPROGRESS.
		    		_view.findViewById(R.id.flWorking).setVisibility(View.VISIBLE);
					
					// The activity is captured before the thread starts so the thread can read
					// strings without calling getActivity.
					final Activity ac = getActivity();
					Thread t = new Thread() {
						public void run() {
							String sHtml;
							try {
								DefaultHttpClient client = new DefaultHttpClient();
								String url= "https://www.budget-service.example/ws/MM_req_pwd.php?email="
										+ URLEncoder.encode(_email, "UTF-8") + "&device=android";

								HttpUriRequest request = new HttpGet(url);
								HttpRunnable req = new HttpRunnable(client, request,null);
								sHtml = req.SyncHttpResponse();
								// Any text before the first brace is cut off, e.g. "ab{...}" gives
								// idx 2 and keeps "{...}"; idx 0 keeps the text whole, and -1
								// leaves it for JSONObject to reject.
								int idx = sHtml.indexOf("{");
								if(idx>0)
									sHtml = sHtml.substring(idx);
								JSONObject js = new JSONObject(sHtml);
								String errore = js.getString("error");
								String resultString = js.getString("resultString");
								// An "error" value of "0" means success; any other value is shown
								// together with resultString.
								if(errore.compareTo("0")==0)
								{
					    			Message msg = new Message();
					    			msg.what = MSG_MESSAGE;
					    			msg.obj = ac.getString(R.string.pwdSent);
									handler.sendMessage(msg);
									handler.sendEmptyMessage(MSG_HIDEPROGRESS);
								}
								else
								{
					    			Message msg = new Message();
					    			msg.what = MSG_MESSAGE;
					    			msg.obj = ac.getString(R.string.errorRestore) + " " + errore + " " + resultString;
									handler.sendMessage(msg);
									handler.sendEmptyMessage(MSG_HIDEPROGRESS);
								}
							}catch(Exception e)
							{
				    			Message msg = new Message();
				    			msg.what = MSG_MESSAGE;
				    			msg.obj = ac.getString(R.string.errorRestore) + " " + e.getMessage();
								handler.sendMessage(msg);
								handler.sendEmptyMessage(MSG_HIDEPROGRESS);
							}
						}
					};
					t.start();
	    		}
	    	}
	    });
	    _disableUpdate = true;
    	_email = _Prefs.getString("emailBackupRestore", "");
    	_pwd = _Prefs.getString("pwdBackupRestore", "");
    	etEmail.setText(_email);
    	etPwdBck.setText(_pwd);
	    _disableUpdate = false;
		return _view;
	}
	/**
	 * Bound to the looper of the thread that builds the fragment; messages arriving after detach
	 * are dropped because every branch needs the activity or its view.
	 */
	private Handler handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) {
	    	if(getActivity()==null)
	    		return;
	    	if(msg.what==MSG_MESSAGE)
	    		Toast.makeText(getActivity(),(CharSequence)msg.obj,Toast.LENGTH_LONG).show();
	    	else if(msg.what==MSG_AGGIORNA)
	    	{
				TorneNoActivity ac = (TorneNoActivity)getActivity();
	    		ac.aggiornaDati();
	    	}
	    	else if(msg.what==MSG_RESTORE)
	    	{
	    		downloadRestore();
	    	}
	    	else if(msg.what==MSG_HIDEPROGRESS)
	    	{
	    		_view.findViewById(R.id.flWorking).setVisibility(View.INVISIBLE);
	    	}
	    }	
	};
	/**
	 * Shows the overlay, then on a background thread sends the credentials as query parameters; on
	 * success it Base64-decodes resultString into restore.zip in the cache directory, unzips it
	 * into Database.DB_PATH, deletes the zip, and posts the toast, a data reload and the overlay
	 * hide in that order.
	 */
	void downloadRestore()
	{
		_view.findViewById(R.id.flWorking).setVisibility(View.VISIBLE);
		
		final Activity ac = getActivity();
		Thread t = new Thread() {
			public void run() {
				String sHtml;
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					String url= "https://www.budget-service.example/ws/MM_restore.php?email=" + URLEncoder.encode(_email, "UTF-8")
							+ "&password=" + URLEncoder.encode(_pwd, "UTF-8") + "&device=android";

					HttpUriRequest request = new HttpGet(url);
					HttpRunnable req = new HttpRunnable(client, request,null);
					sHtml = req.SyncHttpResponse();
					int idx = sHtml.indexOf("{");
					if(idx>0)
						sHtml = sHtml.substring(idx);
					JSONObject js = new JSONObject(sHtml);
					String errore = js.getString("error");
					String resultString = js.getString("resultString");
					if(errore.compareTo("0")==0)
					{
						String filezip = ac.getCacheDir().getAbsolutePath() + "/restore.zip";
						byte[] zipBuff = Base64.decode(resultString, Base64.DEFAULT);
						File restZip = new File(filezip);
						// If the file already exists createNewFile returns false, and
						// FileOutputStream then overwrites it.
						restZip.createNewFile();
						FileOutputStream fos = new FileOutputStream(restZip);
						fos.write(zipBuff);
						fos.close();
						File restTo = new File(Database.DB_PATH);
						ZipUtility.unzip(restZip, restTo);
						restZip.delete();
		    			Message msg = new Message();
		    			msg.what = MSG_MESSAGE;
		    			msg.obj = ac.getString(R.string.restoreCompleted);
						handler.sendMessage(msg);
						// The reload is queued only after unzipping so the activity reads the
						// restored files.
						handler.sendEmptyMessage(MSG_AGGIORNA);
						//chiudo barra avanzamento
						handler.sendEmptyMessage(MSG_HIDEPROGRESS);
					}
					else
					{
		    			Message msg = new Message();
		    			msg.what = MSG_MESSAGE;
		    			msg.obj = ac.getString(R.string.errorRestore) + " " + errore + " " + resultString;
						handler.sendMessage(msg);
						handler.sendEmptyMessage(MSG_HIDEPROGRESS);
					}
				}catch(Exception e)
				{
	    			Message msg = new Message();
	    			msg.what = MSG_MESSAGE;
	    			msg.obj = ac.getString(R.string.errorRestore) + " " + e.getMessage();
					handler.sendMessage(msg);
					handler.sendEmptyMessage(MSG_HIDEPROGRESS);
				}
			}
		};
		t.start();	
	}
	/**
	 * Request code for the sign-up activity, matched in onActivityResult.
	 */
	static int RESULT_SIGNUP=0;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)	
	{
	    TextView tvEm = (TextView)_view.findViewById(R.id.etEmailBackup);
	    TextView tvPwd = (TextView)_view.findViewById(R.id.etPwdBackup);
	    // On success the fields are set with saving disabled, then both values are saved once; any
	    // other result puts back the current values.
	    if (requestCode == RESULT_SIGNUP && resultCode == Activity.RESULT_OK) {
	        _email = data.getStringExtra("emailBackupRestore");
	        _pwd = data.getStringExtra("pwdBackupRestore");
	        _disableUpdate = true;
	        tvEm.setText(_email);
	        tvPwd.setText(_pwd);
	        _disableUpdate = false;
	        salvaEmailPwd();
	    } else {
	        tvEm.setText(_email);
	        tvPwd.setText(_pwd);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reads both fields afresh, so a change in either one saves the full pair.
	 */
	void salvaEmailPwd()
	{
		if(!_disableUpdate)
		{
			_email = etEmail.getText().toString();
			_pwd = etPwdBck.getText().toString();
			SharedPreferences.Editor ed = _Prefs.edit();
			ed.putString("emailBackupRestore", _email);
			ed.putString("pwdBackupRestore", _pwd);
			ed.commit();
		}
	}
	/**
	 * Writes data as UTF-8 to data.csv at the root of external storage, attaches it by file URI to
	 * a send intent and opens a chooser; any Throwable becomes a toast.
	 */
	private void sendEmail(String data) 
	{
		try
		{
			String strFile = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/data" + ".csv";
			
			FileOutputStream fos = new FileOutputStream(strFile);
			
			Writer out = new OutputStreamWriter(fos, "UTF-8");
			
			out.write(data);
			
			out.flush();
			
			out.close();
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			intent.setType("text/plain");
			
			intent.putExtra(Intent.EXTRA_EMAIL, "");
			
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailSub));
			
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailText));
			
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strFile));
			
			startActivity(Intent.createChooser(intent, "Choice App t send email:"));
		} 
		catch (Throwable t) 
		{ 
			Toast.makeText(getActivity(),"Request failed: " + t.toString(), 
								Toast.LENGTH_LONG).show();
		} 	
	}
	/**
	 * Recomputes the password state from both fields, shows or hides the repeat field, updates the
	 * status label, and stores the state and both strings in one commit.
	 */
	void CheckPwd()
    {
    	if(besci)
    	{
    		besci=false;
    		return;
    	}
    	EditText etPwd = (EditText)_view.findViewById(R.id.etPwd);
	    EditText etRip = (EditText)_view.findViewById(R.id.etRepeatPwd);
    	String pwd = etPwd.getText().toString();
    	String pwdR = etRip.getText().toString();
    	Editor edit = _Prefs.edit();
    	boolean statoPwd;
    	// An empty password disables protection and clears and hides the repeat field; besci is
    	// set first so the watcher call caused by that clearing returns at once.
    	if(pwd.length()<=0)
    	{
    		besci = true;
    		statoPwd = false;
    		etRip.setText("");
    		etRip.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		etRip.setVisibility(View.VISIBLE);
    		// For example "ab" with repeat "ab" enables protection, while "ab" with "a" leaves it
    		// off.
    		if(pwd.compareTo(pwdR)==0)
        		statoPwd = true;
        	else
        		statoPwd = false;
    	}
		_statoPwd = statoPwd;
	    edit.putBoolean("statopwd", statoPwd);
    	TextView tvStatusPwd = (TextView)_view.findViewById(R.id.tvStatusPwd);
    	if(_statoPwd)
    		tvStatusPwd.setText(getActivity().getString(R.string.pwdEnabled));
    	else
    		tvStatusPwd.setText(getActivity().getString(R.string.pwdNotEnabled));
    	edit.putString("pwd",pwd);
    	edit.putString("pwdR",pwdR);
	    edit.commit();
    }
	/**
	 * Turns the chosen label white and the other grey, shows the chosen marker, and stores the
	 * matching constant; it does not reload data, which the click listeners do themselves.
	 */
	void setStat(boolean bMese)
	{
	    Editor edit = _Prefs.edit();		    	
	    if(bMese)
    	{
		    TextView tv = (TextView)_view.findViewById(R.id.tvAnno);
	    	tv.setTextColor(Color.rgb(0x60, 0x60, 0x60));
		    TextView tv1 = (TextView)_view.findViewById(R.id.tvMese);
	    	tv1.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		    _view.findViewById(R.id.ivSelMese).setVisibility(View.VISIBLE);
		    _view.findViewById(R.id.ivSelAnno).setVisibility(View.INVISIBLE);
	    	edit.putInt("statistiche",STATISTICHE_MESE);
			edit.commit();
    	}
    	else
    	{
		    TextView tv = (TextView)_view.findViewById(R.id.tvMese);
	    	tv.setTextColor(Color.rgb(0x60, 0x60, 0x60));
		    TextView tv1 = (TextView)_view.findViewById(R.id.tvAnno);
	    	tv1.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		    _view.findViewById(R.id.ivSelMese).setVisibility(View.INVISIBLE);
		    _view.findViewById(R.id.ivSelAnno).setVisibility(View.VISIBLE);
	    	edit.putInt("statistiche",STATISTICHE_ANNO);
			edit.commit();
    	}
	}
}
