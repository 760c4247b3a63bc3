/*
 * Feeds a grid or list with category icons from a fixed drawable array and marks one of them as
 * selected with a border background. Items and ids are plain positions, so callers map a chosen
 * position back to a drawable through _icone. setSelectedPosition stores the index and asks the
 * view to redraw so the border moves.
 */
package com.torneno;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

//Gestione icona categoria
public class IconeAdapter extends BaseAdapter {
	Context _ctx;

	// indice dell'icona selezionata
	public int selectedPos = 0;

	// Lista Icone
	public Integer[] _icone = new Integer[] { R.drawable.cat_apple,
			R.drawable.cat_auto, R.drawable.cat_carrello, R.drawable.cat_coppa,
			R.drawable.cat_creditcard, R.drawable.cat_cuore,
			R.drawable.cat_food, R.drawable.cat_food2, R.drawable.cat_fuel,
			R.drawable.cat_fun, R.drawable.cat_general, R.drawable.cat_general2,
			R.drawable.cat_gift, R.drawable.cat_graffetta,
			R.drawable.cat_healt, R.drawable.cat_hobby, R.drawable.cat_home,
			R.drawable.cat_job, R.drawable.cat_job3, R.drawable.cat_maiale,
			R.drawable.cat_money, R.drawable.cat_moto, R.drawable.cat_musica,
			R.drawable.cat_personal, R.drawable.cat_personal2,
			R.drawable.cat_personal3, R.drawable.cat_photo,
			R.drawable.cat_premio, R.drawable.cat_salary,
			R.drawable.cat_shopping, R.drawable.cat_sport,
			R.drawable.cat_stella, R.drawable.cat_travel,
			R.drawable.cat_travel2, R.drawable.cat_welfare };

	public IconeAdapter(Context context) {
		_ctx = context;
	}

	public int getCount() {
		return _icone.length;
	}

	/**
	 * Returns the boxed position rather than the drawable id; read _icone[position] to get the
	 * resource.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new view on each call instead of reusing convertView, so both background
		// branches below start from a fresh item.
		View v = LayoutInflater.from(_ctx).inflate(R.layout.icone_item, null);
		// trova l'immagine
		ImageView iv = (ImageView) v.findViewById(R.id.ivIconCat);
		// assegna l'icona
		iv.setImageResource(_icone[position]);
		// check posizione per il border attorno all'icona
		if (selectedPos == position)
			v.setBackgroundResource(R.drawable.myborder);
		else
			v.setBackgroundColor(Color.TRANSPARENT);

		return v;
	}

	/**
	 * No range check: a position outside 0 to _icone.length - 1 leaves no item bordered, since
	 * getView never matches it.
	 */
	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPos;
	}

}
