/*
 * Lists category totals for one month or one year, either for expenses or for income. Three fields
 * hold the state: the Calendar c for the period, _perMese for month-or-year, and _uscite for
 * expense-or-income. Each arrow press or tab tap changes one of them and calls setLista, which
 * rebuilds the adapter and the title. aggiornaLista lets the host refresh from outside: it reloads
 * in place when the period mode is unchanged and rebuilds otherwise.
 */
package com.torneno;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentListaTotaliCategorie extends Fragment {
	
	boolean _perMese = true;
	View _view;
	Calendar c;
	
	ListaTotaliCategorieAdapter la;
	ListView lv;
	
	/**
	 * True selects expense totals and false selects income; it is reset to true on each
	 * onCreateView.
	 */
	boolean _uscite;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		_view = inflater.inflate(R.layout.lista_tot_cat, container, false);
		
		_uscite=true;
		SharedPreferences Prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		int stat = Prefs.getInt("statistiche", FragmentSettings.STATISTICHE_MESE);
		if(stat == FragmentSettings.STATISTICHE_ANNO)
			_perMese = false;
		else
			_perMese = true;
		
		c = Calendar.getInstance();
		setLista();
		
		_view.findViewById(R.id.ivLeftPad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// add keeps the day inside a shorter month, and stepping before January or past
				// December changes the year too.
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
		
		final TextView tvIn = (TextView)_view.findViewById(R.id.tvIn);
		final TextView tvOut = (TextView)_view.findViewById(R.id.tvOut);
		
		// Each tab shows its own selection marker, hides the other one, turns its own text white
		// and greys the other tab's text to rgb(96,96,96).
		tvIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_view.findViewById(R.id.ivSelLeft).setVisibility(View.VISIBLE);
				_view.findViewById(R.id.ivSelRight).setVisibility(View.INVISIBLE);
				tvOut.setTextColor(Color.rgb(96, 96, 96));
				tvIn.setTextColor(Color.rgb(255, 255, 255));
				
				_uscite = false;
				setLista();
			}
		});
		tvOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_view.findViewById(R.id.ivSelLeft).setVisibility(View.INVISIBLE);
				_view.findViewById(R.id.ivSelRight).setVisibility(View.VISIBLE);
				tvIn.setTextColor(Color.rgb(96, 96, 96));
				tvOut.setTextColor(Color.rgb(255, 255, 255));
				
				_uscite = true;
				setLista();
			}
		});
		return _view;
	}
	
	void setLista(){
		
		SharedPreferences Prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		int stat = Prefs.getInt("statistiche", FragmentSettings.STATISTICHE_MESE);
		if(stat == FragmentSettings.STATISTICHE_ANNO)
			_perMese = false;
		else
			_perMese = true;
		
		// A new adapter is built on every call, so the list always matches the current period,
		// mode and expense/income choice.
		la = new ListaTotaliCategorieAdapter(getActivity(), _perMese, c.get(Calendar.MONTH), c.get(Calendar.YEAR), _uscite);
		
		lv = (ListView)_view.findViewById(R.id.lvOper);
		lv.setAdapter(la);
		aggiornaTitolo();
	}
	
	void aggiornaTitolo(){
		SimpleDateFormat sdf; 
		if(_perMese)
			sdf = new SimpleDateFormat("MMMM y", Locale.getDefault());
		else
			sdf = new SimpleDateFormat("y", Locale.getDefault());
		TextView tvTitolo = (TextView)_view.findViewById(R.id.tvTitoloLista2);
		tvTitolo.setText(sdf.format(c.getTime()));
	}
	
	/**
	 * Does nothing when the fragment is not attached to an activity.
	 */
	public void aggiornaLista(){
		FragmentActivity ac = getActivity();
		if(ac != null){
			SharedPreferences Prefs = ac.getSharedPreferences("settings", Context.MODE_PRIVATE);
			int stat = Prefs.getInt("statistiche", FragmentSettings.STATISTICHE_MESE);
			boolean perMese;
			if(stat == FragmentSettings.STATISTICHE_ANNO)
				perMese = false;
			else
				perMese = true;
			
			// If settings changed from month to year, then perMese is false while _perMese is
			// still true, so setLista rebuilds in yearly mode. Otherwise the existing adapter only
			// reloads its data for the same period.
			if(perMese == _perMese)
			{
				la.aggiornaDati();
				la.notifyDataSetChanged();
			}
			else
				setLista();
		}
	}
}
