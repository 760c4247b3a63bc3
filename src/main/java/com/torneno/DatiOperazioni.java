/*
 * Turns Database query results into display groups in gruppi and, for the movement list, running
 * totals. tipoOperazione 0 groups single movements by day, or by month when perMese is false,
 * keeping each movement as a DettaglioOperazione; tipoOperazione 1 merges rows sharing an icona
 * into one group whose desc carries its share of the period total. Both paths group only
 * consecutive rows, so they depend on the ORDER BY of the queries they call. Any other
 * tipoOperazione leaves gruppi empty.
 */
package com.torneno;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DatiOperazioni
{
	class DettaglioOperazione
	{
		String descrizione;
		String icona;
		String nota;
		int id;
		double importo;
	}
	
	class OperazioniGroup
	{
		OperazioniGroup()
		{
			sottogruppi = new ArrayList<DettaglioOperazione>();
		}
		
		String icona;
		String data;
		String desc;
		double totale;
		
		List<DettaglioOperazione> sottogruppi;
	}
	
	List<OperazioniGroup> gruppi;
	public double _totIn;
	public double _totOut;
	public double _tot;
	
	boolean _uscite;
	
	public DatiOperazioni(boolean perMese, int tipoOperazione, Database db, int mese, int anno, boolean uscite)
	{
		_totIn = 0;
		_totOut = 0;
		_tot = 0;
		_uscite = uscite;
		String day="";
		gruppi = new ArrayList<OperazioniGroup>();
		Cursor cur;
		OperazioniGroup og = null;
		int idxGrp;
		switch(tipoOperazione)
		{
			case 0:
				if(perMese)
				{
					cur = db.getListaOperazioniMese(mese, anno);
				}
				else
				{
					cur = db.getListaOperazioniMese(-1, anno);
				}
				
				// Column 3 is the day and column 4 the month in getListaOperazioniMese, so the
				// group key is the day for a single month and the month for a whole year.
				idxGrp=3;
				if(!perMese)
					idxGrp++;
				
				while(!cur.isAfterLast())
				{
					if(cur.getString(idxGrp).compareTo(day) != 0)
					{
						day = cur.getString(idxGrp);
						og = new OperazioniGroup();
						gruppi.add(og);
						// The label date is rebuilt from the row's month and day; the year view
						// formats only the month name, so the day taken from its first row does
						// not show.
						int mo = Integer.parseInt(cur.getString(4))-1;
						Calendar c = Calendar.getInstance();
						c.set(Calendar.MONTH, mo);
						c.set(Calendar.YEAR, anno);
						c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cur.getString(3)));
						SimpleDateFormat sdf;
						if(perMese)
							sdf = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
						else
							sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
						og.data = sdf.format(c.getTime());
					}
					
					og.totale += cur.getDouble(1);
					// Amounts above zero count as income; zero and negative ones go to _totOut.
					if(cur.getDouble(1)>0)
						_totIn += cur.getDouble(1);
					else
						_totOut += cur.getDouble(1);
					_tot+= cur.getDouble(1);
					
					DettaglioOperazione detope = new DettaglioOperazione();
					og.sottogruppi.add(detope);
					detope.nota = cur.getString(8);
					detope.descrizione = cur.getString(0);
					detope.importo = cur.getDouble(1);
					detope.icona = cur.getString(6);
					detope.id = cur.getInt(7);
					cur.moveToNext();
				}
				cur.close();
				break;
				
			case 1:
				double tot;
				if(perMese)
				{
					cur = db.getTotaliPerMeseCategorie(mese, anno, _uscite);
					tot = db.calcolaTotaleInOut(mese, anno, _uscite);
				}
				else
				{
					cur = db.getTotaliPerMeseCategorie(-1, anno, _uscite);
					tot = db.calcolaTotaleInOut(-1, anno, _uscite);
				}
				while(!cur.isAfterLast())
				{
					og = new OperazioniGroup();
					gruppi.add(og);
					
					og.icona = cur.getString(2);
					while(!cur.isAfterLast() && (og.icona.compareTo(cur.getString(2)) == 0))
					{
						og.totale += cur.getDouble(3);
						// tot has the same sign as the group totals, so the share is positive: a
						// group totalling -30 out of -120 shows 25.00%. desc keeps the description
						// of the group's last row.
						og.desc = cur.getString(1) + String.format(" (%.02f%%)", og.totale*100/tot);
						cur.moveToNext();
					}
				}
				cur.close();
				break;
		}
		
	}  
    
}
