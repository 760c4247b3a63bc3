/*
 * Feeds an expandable list with movements grouped as DatiOperazioni builds them. Each group row
 * shows its data text and totale, and each child row shows one movement's icon, description,
 * amount and note. The data is loaded in the constructor from the owning TorneNoActivity's
 * database for the given month and year. aggiornaDati rebuilds it with the same arguments. Group
 * and child ids are their positions, and every row view is inflated anew, with convertView
 * ignored.
 */
package com.torneno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Currency;
import java.util.Locale;

public class ListaOperazioniAdapter extends BaseExpandableListAdapter {
	
	Context _ctx;
	
	LayoutInflater _Inflater;
		
	boolean _perMese;
	int _mese, _anno;


	DatiOperazioni datiOperazioni; 
	String _symCurr;
	
	public ListaOperazioniAdapter(Context ctx, boolean perMese, int mese, int anno) {
		_ctx = ctx;
		
		_perMese = perMese;
		_mese = mese;
		_anno = anno;
		
		// The context must be a TorneNoActivity, since its _db is read; any other context throws
		// ClassCastException.
		TorneNoActivity act = (TorneNoActivity)_ctx;
		
		//Reperimento dati operazioni
		
		datiOperazioni = new DatiOperazioni(perMese, 0, act._db, mese, anno, true);

		_Inflater = LayoutInflater.from(_ctx);
		
		// Currency symbol of the default locale, appended to every amount.
		Currency currency = Currency.getInstance(Locale.getDefault());
	    _symCurr = currency.getSymbol();
	    
	}
	
	/**
	 * Rebuilds datiOperazioni with the constructor's arguments. The list shows the new data only
	 * after it is notified of the change.
	 */
	public void aggiornaDati() {
		TorneNoActivity act = (TorneNoActivity)_ctx;
		datiOperazioni = new DatiOperazioni(_perMese, 0, act._db, _mese, _anno, true);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children are the sottogruppi of a group; getChildView casts them to DettaglioOperazione.
		return datiOperazioni.gruppi.get(groupPosition).sottogruppi.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// A fresh view is inflated for every call; convertView is never reused.
		View v = _Inflater.inflate(R.layout.dettaglio_oper, null);

		
		TextView tvDesc = (TextView)v.findViewById(R.id.tvDescOpe);
		TextView tvImporto = (TextView)v.findViewById(R.id.tvImportoOpe);
		
		ImageView ivIcona = (ImageView)v.findViewById(R.id.ivIconaOpe);
		
		DatiOperazioni.DettaglioOperazione detOpe = (DatiOperazioni.DettaglioOperazione) getChild(groupPosition, childPosition); 
			
		//Ottiene l'icona dal dato: 
		String path = _ctx.getPackageName() + ":drawable/"+detOpe.icona;
		// Looks up a drawable by the movement's icona name. 0 means no such resource exists, and
		// the layout's own image is left as it is.
		int idRes = _ctx.getResources().getIdentifier(path, null, null);
		
		if (idRes != 0) {
			ivIcona.setImageDrawable(_ctx.getResources().getDrawable(idRes));
		}
		
		tvDesc.setText(detOpe.descrizione);
		// Two decimals and the symbol, formatted in the default locale: 12.5 shows as "12.50", or
		// as "12,50" under an Italian locale, followed by the symbol.
		tvImporto.setText(String.format("%.2f %s",detOpe.importo, _symCurr));
		
		TextView tvNota = (TextView)v.findViewById(R.id.tvNota);
		tvNota.setText(detOpe.nota);

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return datiOperazioni.gruppi.get(groupPosition).sottogruppi.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return datiOperazioni.gruppi.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return datiOperazioni.gruppi.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = _Inflater.inflate(R.layout.header_listaoper,null);
		
		TextView tvData = (TextView) v.findViewById(R.id.tvData);
		TextView tvTot = (TextView) v.findViewById(R.id.tvTot);
		
		DatiOperazioni.OperazioniGroup opeGrp = (DatiOperazioni.OperazioniGroup) getGroup(groupPosition);

		tvData.setText(opeGrp.data);
		tvTot.setText(String.format("%.2f %s", opeGrp.totale, _symCurr));
		
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
