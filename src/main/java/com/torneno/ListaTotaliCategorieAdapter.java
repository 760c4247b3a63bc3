/*
 * Lists one row per group of a DatiOperazioni built with 1 as its second argument and with the
 * uscite flag; each row shows the group's icon, desc and totale. The data comes from the owning
 * TorneNoActivity's database for the given month and year, and aggiornaDati rebuilds it with the
 * same arguments.
 */
package com.torneno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Currency;
import java.util.Locale;

public class ListaTotaliCategorieAdapter extends BaseAdapter {
	
	boolean _perMese;
	int _mese, _anno;
	boolean _uscite;
	
	Context _ctx;
	DatiOperazioni datiOperazioni;
	
	LayoutInflater _Inflater;
	
	String _symCurr;
	
	public  ListaTotaliCategorieAdapter(Context ctx, boolean perMese, int mese, int anno, boolean uscite) {
		_perMese = perMese;
		_mese = mese;
		_anno = anno;
		_uscite = uscite;
		
		_ctx = ctx;
		
		_Inflater = LayoutInflater.from(_ctx);
		
		Currency currency = Currency.getInstance(Locale.getDefault());
	    // Symbol of the default locale's currency, appended to every total.
	    _symCurr = currency.getSymbol();
	    
	    // The context must be a TorneNoActivity, since its _db is read; any other context throws
	    // ClassCastException.
	    TorneNoActivity act = (TorneNoActivity)_ctx;
	    
	    //Reperimento dati operazioni
		datiOperazioni = new DatiOperazioni(perMese, 1, act._db, mese, anno, _uscite);
	}

	@Override
	public int getCount() {
		return datiOperazioni.gruppi.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the group object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflated anew on each call; convertView is not reused.
		View v = LayoutInflater.from(_ctx).inflate(R.layout.dettaglio_totali_cat, null);
		
		TextView tvDesc = (TextView)v.findViewById(R.id.tvDescOpe);
		TextView tvImporto = (TextView)v.findViewById(R.id.tvImportoOpe);
		
		ImageView ivIcona = (ImageView)v.findViewById(R.id.ivIconaOpe);
		
		//Ottiene l'icona dal dato: 
		String path = _ctx.getPackageName() + ":drawable/"+datiOperazioni.gruppi.get(position).icona;
		// Resolves the group's icona name as a drawable. 0 means none was found, and the layout's
		// own image stays.
		int idRes = _ctx.getResources().getIdentifier(path, null, null);
		
		if (idRes != 0) {
			ivIcona.setImageDrawable(_ctx.getResources().getDrawable(idRes));
		}
		
		tvDesc.setText(datiOperazioni.gruppi.get(position).desc);
		tvImporto.setText(String.format("%.2f %s",datiOperazioni.gruppi.get(position).totale, _symCurr));
		
		return v;
	}
	
	/**
	 * Uses the same arguments as the constructor, so only changed database contents alter the
	 * result; the list must be notified afterwards.
	 */
	public void aggiornaDati() {
		TorneNoActivity act = (TorneNoActivity)_ctx;
		datiOperazioni = new DatiOperazioni(_perMese, 1, act._db, _mese, _anno, _uscite);
	}
}
