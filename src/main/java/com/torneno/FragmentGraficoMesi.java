/*
 * Inflates the monthly chart layout, hands it to a GraficoMesi along with the host activity to
 * draw the in/out chart, and shows the overall total from the activity's database next to it.
 * aggiornaGrafico lets the host redraw both later, but it only works once onCreateView has built
 * _gm.
 */
package com.torneno;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Currency;
import java.util.Locale;

public class FragmentGraficoMesi extends Fragment{
	GraficoMesi _gm;
	View _view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		_view = inflater.inflate(R.layout.graficomesi2, container, false);
		// The cast assumes the host activity is a TorneNoActivity; any other host throws
		// ClassCastException.
		_gm = new GraficoMesi((TorneNoActivity) this.getActivity(), _view);
		_gm.setGraficoInOut();
		aggiornaTotale();
		return _view;
	}
	
	/**
	 * Formats the database total with two decimals and the default locale's currency symbol.
	 * Currency.getInstance throws IllegalArgumentException when the default locale has no country.
	 */
	void aggiornaTotale(){
		Currency currency = Currency.getInstance(Locale.getDefault());
		String curr = currency.getSymbol();
		TorneNoActivity act = (TorneNoActivity)this.getActivity();
		TextView tvTot = (TextView)_view.findViewById(R.id.tvTotale);
		Double tot = act._db.calcolaTotale();
		tvTot.setText(String.format("%.2f %s", tot,curr));
	}
	
	public void aggiornaGrafico(){
		// Before onCreateView runs, _gm is still null, so this call does nothing.
		if(_gm != null){
			_gm.setGraficoInOut();
			aggiornaTotale();
		}
	}
}
