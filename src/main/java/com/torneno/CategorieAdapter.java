/*
 * Shows category rows from a cursor as grid cells, each with an icon and a description, and
 * highlights one selected cell. newView and bindView both fill the cell through Aggiorna, so a
 * freshly inflated view and a recycled one end up alike. The selection is a cursor position kept
 * in the adapter; setSelectedPosition stores it and forces a rebind so every cell repaints its
 * background.
 */
package com.torneno;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class CategorieAdapter extends CursorAdapter {

    	/**
    	 * Cursor position of the highlighted cell; -1 matches no row, since cursor positions start
    	 * at 0, so at first nothing is highlighted.
    	 */
    	int selectedPos = -1;
    	GridView _gv;
    	Context _ctx;
    	public CategorieAdapter(Context context, Cursor cursor, GridView gv) {
    		super(context, cursor);
     
    	        _gv = gv;
    	        _ctx = context;
    	}
     
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {

    		Aggiorna(view, cursor);
     
    	}
     
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
   
    		LayoutInflater inflater = LayoutInflater.from(context);
    		View v = inflater.inflate(R.layout.categorie_item, null);
 
    		Aggiorna(v, cursor);
 
    		return v;
     
    	}
     
    	void Aggiorna(View v, Cursor cursor)
    	{
		ImageView iv = (ImageView) v.findViewById(R.id.ivIconCat);
		if(iv != null)
		{
			String icona = cursor.getString(cursor.getColumnIndex("icona")).toLowerCase();
			// The icona column is lowercased and looked up as a drawable by name. If no drawable
			// matches (picId 0), the cell shows no icon.
			String nomeRisorsa = _ctx.getPackageName() + ":drawable/"+icona;
			int picId = _ctx.getResources().getIdentifier(nomeRisorsa, null, null);
			if(picId != 0)
			{
				Drawable img = _ctx.getResources().getDrawable(picId);
				iv.setImageDrawable(img);
			}
			else
				iv.setImageDrawable(null);
			// The cell's view id becomes the category's _id from column 0, so code handling clicks
			// on the grid can recover which category was picked. The id and text are set only when
			// the layout contains the icon view.
			v.setId(cursor.getInt(0));          
			TextView txt =   (TextView) v.findViewById(R.id.tvDescCat);  
			txt.setText(cursor.getString(cursor.getColumnIndex("desc")));  
		} 
        // Every cell sets its background on each bind, so a recycled view does not keep the border
        // of the cell it showed before.
        if(selectedPos == cursor.getPosition()) 
		{
			 v.setBackgroundResource(R.drawable.myborder);
		} 
		else { 
		v.setBackgroundColor(Color.TRANSPARENT); 
		}
  }
    
    public void setSelectedPosition(int pos){
        selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged(); 
    }
     
    public int getSelectedPosition(){
        return selectedPos;
    } 

}
