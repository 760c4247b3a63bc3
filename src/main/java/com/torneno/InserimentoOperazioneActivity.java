/*
 * Lets the user enter a new money movement, or edit an existing one, using an on-screen digit
 * keypad, a category grid, a date picker and a note dialog. onCreate opens the database and loads
 * the category cursor chosen by the intent action. It then wires every key and dialog, and in edit
 * mode fills the screen from the stored movement. Key presses build the amount as text in
 * _tvImportoInsOpe. The OK key reads the selected grid position back from _curCategorie, signs the
 * amount, and inserts or updates the movement with the date held in c. The cursor and the database
 * stay open for the whole life of the activity and are closed in onDestroy.
 */
package com.torneno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class InserimentoOperazioneActivity extends Activity implements View.OnClickListener{

	/**
	 * Open from onCreate to onDestroy; every category and movement read or write on this screen
	 * goes through it.
	 */
	Database _db;
	/**
	 * Category rows for this screen. Grid positions index straight into it, and the OK key moves
	 * it to the selected position to read column 0 as the category id, column 1 as its name,
	 * column 2 as its icon, and the uscita column.
	 */
	Cursor _curCategorie;
	TextView _tvImportoInsOpe;
	CategorieAdapter _ca;
	private static int RESULT_NUOVACATEGORIA = 0;
	/**
	 * 0 when the intent action is "Entrata", else 1. Edit mode resets it from the sign of the
	 * stored amount, and new categories are inserted with it.
	 */
	int uscita;
	/**
	 * Date of the movement: it starts as today, is loaded in edit mode, is changed by the date
	 * picker, and is passed to the database on save.
	 */
	Calendar c = Calendar.getInstance();
	/**
	 * Set from the "editMode" and "idMovimento" extras; when true, the OK key updates movement
	 * _idMovimento instead of inserting a new one.
	 */
	boolean _bEditMode=false;
	int _idMovimento;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.insope);
        
        Intent intent = getIntent();
    	
    	_db = new Database(this);
    	_db.openDataBase();

    	// Only the exact action "Entrata" selects getCategorie(false) and uscita 0; any other
    	// action, such as "Uscita", takes true and 1.
    	if (intent.getAction().compareTo("Entrata")==0) {
    		_curCategorie = _db.getCategorie(false);
    		uscita=0;
    	} else {
    		_curCategorie = _db.getCategorie(true);
    		uscita=1;
    	}
    	
    	GridView gvCat = (GridView)findViewById(R.id.gvCategorie);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	// Only these two exact screen sizes get a fixed grid height; every other size keeps the
    	// layout's own height. The dp value is turned into pixels and rounded: at density 1.5, 140
    	// * 1.5 + 0.5 = 210.5, which gives 210 pixels.
    	if (metrics.widthPixels == 320 && metrics.heightPixels == 480) {
    		int SizeGrdView = (int) (90 * metrics.density + 0.5f);
    		
    		ViewGroup.LayoutParams lay = gvCat.getLayoutParams();
    		lay.height=SizeGrdView;
            gvCat.setLayoutParams(lay);
    	} else if (metrics.widthPixels == 480 && metrics.heightPixels == 800) {
    		int SizeGrdView = (int) (140 * metrics.density + 0.5f);
    		
    		ViewGroup.LayoutParams lay = gvCat.getLayoutParams();
    		lay.height=SizeGrdView;
            gvCat.setLayoutParams(lay);
    	}
    	
        _ca = new CategorieAdapter(this, _curCategorie, gvCat);
        gvCat.setAdapter(_ca);
       
        gvCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				// The last cell of the grid is the "new category" entry and is not selected itself.
				// The result comes back in onActivityResult.
				if (position + 1 == _curCategorie.getCount()) {
					Intent intent = new Intent(InserimentoOperazioneActivity.this, NuovaCategoriaActivity.class);
		    		intent.setAction("Entrata");
		    		startActivityForResult(intent, RESULT_NUOVACATEGORIA);
				} else
					_ca.setSelectedPosition(position);
			}
		});
        
        gvCat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, final long id) {
				// A long press on position 0 does nothing but is still consumed by returning true.
				// So the first category can't be deleted here and stays available as the fallback
				// selection below.
				if (position > 0) {
					LayoutInflater inflater = LayoutInflater.from(InserimentoOperazioneActivity.this);
					View msg = inflater.inflate(R.layout.msgbox, null);
					
					AlertDialog alertDialog = new AlertDialog.Builder(InserimentoOperazioneActivity.this).create();
			    	alertDialog.setView(msg);
			    	
			    	TextView tvmsg = (TextView)msg.findViewById(R.id.tvMsg);
			    	tvmsg.setText(getString(R.string.deleteItem));

			    	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface arg0, int arg1) {
			    		}
			    	});
			    	
			    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface arg0, int arg1) {
			    			// id is the row id the grid reports for the pressed cell, cast to int.
			    			// The cursor is requeried before the adapter is notified, so the grid
			    			// redraws from the new rows.
			    			_db.deleteCategoria((int)id);
			    			_curCategorie.requery();
			    			_ca.notifyDataSetChanged();
			    			// The selection is a position, so it follows the rows that moved up, and
			    			// goes back to the first category when its own row is gone.
			    			if (position < _ca.getSelectedPosition())
			    				_ca.setSelectedPosition(_ca.getSelectedPosition() - 1);
			    			else if (position == _ca.getSelectedPosition())
			    				_ca.setSelectedPosition(0);
			    		}
			    	});
			    	
			    	alertDialog.show();
				}
				
				return true;
			}
		});
        
        // Default selection; edit mode may replace it below.
        _ca.setSelectedPosition(0);
        
        // Symbol of the default locale's currency, shown beside the amount.
        Currency currency = Currency.getInstance(Locale.getDefault());
     
        String sValuta = currency.getSymbol();
        TextView tvValuta = (TextView)findViewById(R.id.tvValuta);
        tvValuta.setText(sValuta);
        
        // Start from today and show it in the small calendar.
        c = Calendar.getInstance();
        aggiornaCalendarietto();
        
        findViewById(R.id.ivCalendarietto).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATE);
			}
		});
        
        // The note label and every keypad key go to onClick below, which tells them apart by view
        // id.
        findViewById(R.id.tvNota).setOnClickListener(this);
        
        _tvImportoInsOpe = (TextView)findViewById(R.id.tvImpInsOpe);
        
        findViewById(R.id.tvk0).setOnClickListener(this);
        findViewById(R.id.tvk1).setOnClickListener(this);
        findViewById(R.id.tvk2).setOnClickListener(this);
        findViewById(R.id.tvk3).setOnClickListener(this);
        findViewById(R.id.tvk4).setOnClickListener(this);
        findViewById(R.id.tvk5).setOnClickListener(this);
        findViewById(R.id.tvk6).setOnClickListener(this);
        findViewById(R.id.tvk7).setOnClickListener(this);
        findViewById(R.id.tvk8).setOnClickListener(this);
        findViewById(R.id.tvk9).setOnClickListener(this);
        findViewById(R.id.tvkback).setOnClickListener(this);
        findViewById(R.id.tvkok).setOnClickListener(this);
        findViewById(R.id.tvkvir).setOnClickListener(this);
        findViewById(R.id.tvkc).setOnClickListener(this);
        
        
        // The extras default to false and 0, so a launch without them always inserts a new
        // movement.
        _bEditMode = intent.getBooleanExtra("editMode", false);
        _idMovimento = intent.getIntExtra("idMovimento",0);
        
        if (_bEditMode) {
        	// Columns read: 0 day, 1 month counted from 1 (hence the -1 for Calendar's 0-based
        	// MONTH), 2 year, 3 signed amount, 5 passed to getIndiceIconaCategoria, and 7 note.
        	Cursor cur = _db.getMovimento(_idMovimento);
        	// Values are read at the cursor's current position without moving it. When it is after
        	// the last row, nothing is loaded and the screen keeps its defaults.
        	if (!cur.isAfterLast()) {
	        	c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cur.getString(0)));
	        	c.set(Calendar.MONTH, Integer.parseInt(cur.getString(1))-1);
	        	c.set(Calendar.YEAR, Integer.parseInt(cur.getString(2)));
	        	aggiornaCalendarietto();
	        	
	        	// The amount is shown without its sign, so -12.5 shows as "12.5". The sign is kept
	        	// in uscita instead: a positive amount gives 0, and zero or a negative amount
	        	// gives 1.
	        	_tvImportoInsOpe.setText(String.valueOf(Math.abs(cur.getDouble(3))));
	        	
	        	uscita=1;
	        	if (cur.getDouble(3) > 0)
	        		uscita=0;
	        	
	        	// The grid selection becomes the index the database returns for column 5, looked
	        	// up within the same uscita.
	        	int indiceCat = _db.getIndiceIconaCategoria(cur.getString(5), uscita);
	        	_ca.setSelectedPosition(indiceCat);
	        	
	        	String nota = cur.getString(7);
	        	
	        	// A null or empty note leaves tvNota's current text untouched.
	        	if (nota != null)
	        		if (nota.length() > 0) {
	        			((TextView)findViewById(R.id.tvNota)).setText(nota);
	        		}
        	}
        	// Closed right away; only the values copied onto the screen are kept.
        	cur.close();
        }
	}
	
	/**
	 * Handles the return from NuovaCategoriaActivity. Any other request code, or a result other
	 * than RESULT_OK, only reaches super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == RESULT_NUOVACATEGORIA){
			if(resultCode == RESULT_OK) {
				
				// The descrizione and resource extras become the new category's name and icon.
				String desc = data.getStringExtra("descrizione");
				String icona = data.getStringExtra("resource");
				
				// The new category takes the uscita of this screen. The cursor is then requeried
				// and the new category, just before the "new category" entry, is selected, which
				// also refreshes the grid.
				_db.inserisciCategoria(desc, icona, uscita);
			
				_curCategorie.requery();
				_ca.setSelectedPosition(_curCategorie.getCount() - 2);

			}
		} 

		super.onActivityResult(requestCode, resultCode, data);	
	}
	
	/**
	 * Redraws the small calendar from c: the day as two digits, so 5 shows as "05", and the month
	 * as its short name in the default locale.
	 */
	void aggiornaCalendarietto() {
		TextView tvGiorno = (TextView)findViewById(R.id.tvGiorno);
		tvGiorno.setText(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
		
		SimpleDateFormat sdf = new SimpleDateFormat("MMM",Locale.getDefault());
		
		TextView tvMese = (TextView)findViewById(R.id.tvMese);
		tvMese.setText(sdf.format(c.getTime()));
	}
	
	/**
	 * Closes the cursor before the database it was read from.
	 */
	@Override
	protected void onDestroy() {
		if (_curCategorie!=null)
			_curCategorie.close();
		
		_db.close();
		
		super.onDestroy();
	}

	/**
	 * Single handler for the note label and all keypad keys. It works on a copy of the amount
	 * text. A lone "0" is cleared first unless the decimal key was pressed, so a digit replaces it
	 * ("0" then 7 gives "7"), while the decimal key gives "0.".
	 */
	@Override
	public void onClick(View v) {
		
		String s = _tvImportoInsOpe.getText().toString();
		
		if (s.compareTo("0")==0 && v.getId()!=R.id.tvkvir)
			s ="";
		
		//Gestioni dei click della tastiera
		if (v.getId()==R.id.tvNota) {
			showDialog(DIALOG_INPUT_NOTE);
		} else if (v.getId()==R.id.tvk0) {
			s +="0";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk1) {
			s +="1";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk2) {
			s +="2";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk3){
			s +="3";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk4) {
			s +="4";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk5) {
			s +="5";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk6) {
			s +="6";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk7) {
			s +="7";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk8) {
			s +="8";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvk9) {
			s +="9";
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvkc) {
			// Backspace drops the last character. One character or none turns back into "0", so
			// "12" becomes "1" and then "0".
			if (s.length() > 1)
				s = s.substring(0, s.length()-1);
			else
				s ="0";
			
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvkvir) {
			// At most one separator is allowed: the key adds "." only when neither "," nor "." is
			// in the text yet.
			if (!s.contains(",") && !s.contains("."))
				s +=".";
			
			_tvImportoInsOpe.setText(s);
		} else if (v.getId()==R.id.tvkok) {
			
			// Empty text here means the display showed "0". Nothing is saved, but the screen still
			// closes with RESULT_OK.
			if (s.length() > 0) {
				// A trailing separator is dropped, so "12." becomes "12". "0." becomes "0" and is
				// then not saved.
				if (s.charAt(s.length()-1)==',' || s.charAt(s.length()-1)=='.')
					s = s.substring(0, s.length()-1);
				
				if (s.compareTo("0")!=0) {
					//Salva sul database
					
					//Recupera la categoria associata dal cursore
					int iCat = _ca.getSelectedPosition();
					
					// The selected grid position is also the row number in _curCategorie, since
					// the adapter was built on this cursor.
					_curCategorie.moveToPosition(iCat);

					int idCat = _curCategorie.getInt(0);
					// This local uscita comes from the selected category row, not from the field.
					// uscita 1 stores the amount negated, so "12.5" is saved as -12.5; the text is
					// parsed as a double and then narrowed to float.
					int uscita = _curCategorie.getInt(_curCategorie.getColumnIndex("uscita"));
					float importo = (float) Double.parseDouble(s);
					if (uscita==1)
						importo = -importo;
					
					// tvNota may show a note cut to 15 characters plus "..."; the whole note typed
					// in the dialog is kept as its tag and saved.
					TextView tvNota = (TextView)findViewById(R.id.tvNota);
					String nota = tvNota.getTag() != null ? (String)tvNota.getTag() : tvNota.getText().toString();
					String categoria = _curCategorie.getString(1);
					String notaTemplate = getString(R.string.nota);
					
					// The R.string.nota text counts as no note at all.
					if (nota.compareTo(notaTemplate)==0)
						nota = "";
					
					String icona = _curCategorie.getString(2);
					// A new movement is inserted; in edit mode, movement _idMovimento is
					// overwritten with the same values.
					if (!_bEditMode)
						_db.insertMovimento(idCat, importo, categoria, nota, icona, c);
					else
						_db.editMovimento(_idMovimento, idCat, importo, categoria, nota, icona, c);	
				}
			}
			//Ritorna il messaggio all'activity principale
			setResult(RESULT_OK);
			finish();
			
		} else if (v.getId()==R.id.tvkback) {
			// Back closes without saving and reports RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public final int DIALOG_INPUT_NOTE = 1; 
	
	/**
	 * Runs every time a managed dialog is shown, while onCreateDialog runs once per id, so the
	 * note field is emptied here before each entry.
	 */
	@Override 
	protected void onPrepareDialog (int id, Dialog dialog)  {
		switch (id) {
			
			case DIALOG_INPUT_NOTE:
				
				EditText etNote = (EditText)dialog.findViewById(R.id.etNote);
				etNote.setText("");
				
				break;
		}
		
		super.onPrepareDialog(id,dialog);
	}

	public final int DIALOG_DATE = 2;
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
	        case DIALOG_INPUT_NOTE:
	        	// Kept final so the OK listener below can read the EditText from this same view.
	        	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.input_note, null);
	        	
	        	dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.nota)
                .setView(textEntryView)
                .setPositiveButton(
                        getString(R.string.butok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	EditText ed = (EditText)textEntryView.findViewById(R.id.etNote);
                                TextView tvNote = (TextView)findViewById(R.id.tvNota);
                                
                                String note = ed.getText().toString();
                                // The full note goes into the tag, which the OK key prefers over
                                // the shortened text shown.
                                tvNote.setTag(note);
                                
                                // Only the first 15 characters are shown, plus "..."; a
                                // 20-character note shows as 18 characters.
                                if (note.length()>15) {
                                	note = note.substring(0, 15);
                                	note +="...";
                                }
                                
                                tvNote.setText(note);
                            }
                        }
                        )
                        .setNegativeButton(
                                getString(R.string.butCancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }
                                )
                                .create();
	                                break;
	        case DIALOG_DATE:
	        	
	        	// The picker opens on the date held in c when the dialog is first created.
	        	dialog = new DatePickerDialog(this, 
	        		    datePickerListener, 
	        		    c.get(Calendar.YEAR), 
	        		    c.get(Calendar.MONTH), 
	        		    c.get(Calendar.DAY_OF_MONTH));
	        	
	        	break;
	        default:
	        	// Unknown ids are left to the base Activity.
	        	dialog = super.onCreateDialog(id);
	        	break;
        }
        
        return dialog;
    }

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener datePickerListener 
                = new DatePickerDialog.OnDateSetListener() {

        // monthOfYear is 0-based like Calendar.MONTH, so it is stored unchanged before the small
        // calendar is redrawn.
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) {
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            
            aggiornaCalendarietto();
        }
    };
}
