/*
 * Shows the operations of one month or one year as an expandable list, built by a
 * ListaOperazioniAdapter, with footer totals read from that adapter's datiOperazioni. The shared
 * Calendar c holds the period shown, and the arrow buttons move it one step back or forward and
 * rebuild the list through setLista. A long press on a child row opens a context menu. Edit opens
 * InserimentoOperazioneActivity for a result, and delete asks for confirmation. Both end in the
 * host TorneNoActivity's aggiornaDati, which refreshes the shown data.
 */
package com.torneno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class FragmentListaOperazioni extends Fragment {
	
	/**
	 * Request code for the edit activity, matched again in onActivityResult.
	 */
	private static int RESULT_INSOPE = 0;
	/**
	 * Menu item ids added in onCreateContextMenu and compared in onContextItemSelected.
	 */
	private static int MNU_EDIT = 1;
	private static int MNU_DELETE = 2;
	
	boolean _perMese = true;
	View _view;
	/**
	 * Only its month and year are passed to the adapter. The day stays whatever it was when the
	 * fragment was created, adjusted by add.
	 */
	Calendar c;
	ListaOperazioniAdapter la ;
	ExpandableListView elv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		_view = inflater.inflate(R.layout.listaoper_group, container, false);
		
		c = Calendar.getInstance();
		SharedPreferences Prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		int stat = Prefs.getInt("statistiche", FragmentSettings.STATISTICHE_MESE);
		if(stat == FragmentSettings.STATISTICHE_ANNO)
			_perMese = false;
		else
			_perMese = true;
		
		// Must run before the listeners below, because setLista is what assigns elv.
		setLista();
		
		_view.findViewById(R.id.ivLeftPad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// add keeps the day inside a shorter month, and month -1 from January goes back to
				// December of the year before.
				if(_perMese)
					c.add(Calendar.MONTH, -1);
				else
					c.add(Calendar.YEAR, -1);
				
				setLista();
			}
		});
		_view.findViewById(R.id.ivRightPad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_perMese)
					c.add(Calendar.MONTH, 1);
				else
					c.add(Calendar.YEAR, 1);
				
				setLista();
			}
		});
		elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3){
				
				// Returning false leaves the long press unconsumed, so the context menu registered
				// below still opens.
				return false;
			}
		});
		
		// setLista always finds the same view by id and only swaps its adapter, so this
		// registration stays valid after the list is rebuilt.
		registerForContextMenu(elv);
		return _view;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		if(v.getId()==R.id.elvListGruppi){

			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			  
			// Group headers get no menu, so the group and child indexes used later always point to a
			// child.
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				menu.setHeaderTitle(R.string.selectMenu);
				menu.add(Menu.NONE, MNU_EDIT, Menu.NONE, R.string.menuEdit);
				menu.add(Menu.NONE, MNU_DELETE, Menu.NONE, R.string.menuDel);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		final int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		final int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		if(item.getItemId() == MNU_EDIT){
			Intent intent = new Intent(getActivity(), InserimentoOperazioneActivity.class);
			// The sign of importo picks the form mode. For example, 35.00 opens as "Entrata",
			// while -20.00 or exactly 0 opens as "Uscita".
			if(la.datiOperazioni.gruppi.get(group).sottogruppi.get(child).importo > 0)
				intent.setAction("Entrata");
			else
				intent.setAction("Uscita");
			
			intent.putExtra("editMode", true);
			intent.putExtra("idMovimento", la.datiOperazioni.gruppi.get(group).sottogruppi.get(child).id);
			// On RESULT_OK, onActivityResult refreshes the data through the activity.
			startActivityForResult(intent, RESULT_INSOPE);
		}
		else if(item.getItemId()==MNU_DELETE){
			View msg = LayoutInflater.from(getActivity()).inflate(R.layout.msgbox, null);
			final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setView(msg);
			
			TextView tvmsg = (TextView)msg.findViewById(R.id.tvMsg);

			tvmsg.setText(getString(R.string.deleteItem));
			
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener()  {
			      // The negative button does nothing beyond closing the dialog.
			      public void onClick(DialogInterface dialog, int which) {
			    	  
			      }});
			
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.yes), new DialogInterface.OnClickListener()  {
			      // group and child were captured when the menu item was chosen. The deleted id is
			      // read from the adapter at the moment of confirmation.
			      public void onClick(DialogInterface dialog, int which) {
			    	  TorneNoActivity ac = (TorneNoActivity)getActivity();
			    	  ac._db.deleteMovimento(la.datiOperazioni.gruppi.get(group).sottogruppi.get(child).id);
			    	  ac.aggiornaDati();
			      }});
			
			alertDialog.show();
		}
		
		// Both menu actions return the superclass result rather than true.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The title is the full month name with the year in monthly mode, or just the year in yearly
	 * mode, and the footer label switches to match.
	 */
	void aggiornaTitolo(){
		SimpleDateFormat sdf; 
		if(_perMese)
			sdf = new SimpleDateFormat("MMMM y", Locale.getDefault());
		else
			sdf = new SimpleDateFormat("y", Locale.getDefault());
		TextView tvTitolo = (TextView)_view.findViewById(R.id.tvTitoloLista);
		tvTitolo.setText(sdf.format(c.getTime()));
		
		TextView tvTot = (TextView)_view.findViewById(R.id.tvTotFooter);
		
		if(_perMese)
			tvTot.setText(getActivity().getString(R.string.totMese));
		else
			tvTot.setText(getActivity().getString(R.string.totAnno));
	}
	
	/**
	 * Refreshes the current adapter in place without rereading the "statistiche" preference, so a
	 * mode change only takes effect at the next setLista.
	 */
	public void aggiornaLista(){
		la.aggiornaDati();
		la.notifyDataSetChanged();
		aggiornaTotali();
	}
	
	/**
	 * Rereads the period mode each time, so a settings change shows up at the next arrow press. It
	 * then builds a fresh adapter for the current month and year and refreshes the title and
	 * totals.
	 */
	void setLista(){
		
		SharedPreferences Prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		int stat = Prefs.getInt("statistiche", FragmentSettings.STATISTICHE_MESE);
		if(stat == FragmentSettings.STATISTICHE_ANNO)
			_perMese = false;
		else
			_perMese = true;
		
		// Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
		la = new ListaOperazioniAdapter(getActivity(), _perMese, c.get(Calendar.MONTH), c.get(Calendar.YEAR));
		
		elv = (ExpandableListView)_view.findViewById(R.id.elvListGruppi);
		elv.setAdapter(la);
		
		aggiornaTitolo();
		aggiornaTotali();
	}
	
	/**
	 * Shows the net, income and expense totals, each with two decimals and the locale's currency
	 * symbol. la must already be set by setLista.
	 */
	void aggiornaTotali(){
		Currency currency = Currency.getInstance(Locale.getDefault());
		String curr = currency.getSymbol();
		TextView tvTot = (TextView)_view.findViewById(R.id.tvTotMese);
		TextView tvIn = (TextView)_view.findViewById(R.id.tvTotalIn);
		TextView tvOut = (TextView)_view.findViewById(R.id.tvTotalOut);
		
		tvTot.setText(String.format("%.2f %s", la.datiOperazioni._tot, curr));
		tvIn.setText(String.format("%.2f %s", la.datiOperazioni._totIn, curr));
		tvOut.setText(String.format("%.2f %s", la.datiOperazioni._totOut, curr));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// A cancelled edit returns another result code and leaves the list as it was.
		if(requestCode == RESULT_INSOPE && resultCode == Activity.RESULT_OK){
			TorneNoActivity ac = (TorneNoActivity)getActivity();
			ac.aggiornaDati();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
