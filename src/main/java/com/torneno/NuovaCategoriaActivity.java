/*
 * Lets the user name a new category and pick its icon from a grid, then returns both to the
 * caller. Grid taps record the chosen position in the adapter. Done puts the typed name and the
 * icon's bare file name into a result Intent with RESULT_OK, and Cancel returns RESULT_CANCELED
 * with no data.
 */
package com.torneno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;

public class NuovaCategoriaActivity extends Activity {

	IconeAdapter _ia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nuova_categoria);

		GridView gvIcone = (GridView) findViewById(R.id.gvIcone);
		_ia = new IconeAdapter(this);
		gvIcone.setAdapter(_ia);
		gvIcone.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				_ia.setSelectedPosition(position);
			}
		});
		// The first icon is preselected so Done always has a valid index, even if the grid is
		// never tapped.
		_ia.setSelectedPosition(0);

		findViewById(R.id.ivCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NuovaCategoriaActivity.this.setResult(RESULT_CANCELED);
				NuovaCategoriaActivity.this.finish();
			}
		});

		findViewById(R.id.ivDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ed = (EditText) findViewById(R.id.etNomeCat);
				Intent intent = new Intent();
				intent.putExtra("descrizione", ed.getText().toString());
				// The icon resource path looks like "res/drawable/name.png"; keep only the name
				String sImg = getResources().getString(_ia._icone[_ia.selectedPos]);
				// For example, "res/drawable/food.png" splits into "res", "drawable" and
				// "food.png", and index 2 minus ".png" gives "food". This needs at least two
				// slashes in the string.
				String sImgN = sImg.split("/")[2].replace(".png", "");
				intent.putExtra("resource", sImgN);
				NuovaCategoriaActivity.this.setResult(RESULT_OK, intent);
				NuovaCategoriaActivity.this.finish();
			}
		});
	}
}
