/*
 * Shows two buttons that open InserimentoOperazioneActivity to record a movement, one with the
 * action "Entrata" and one with "Uscita". Both use the same request code, and a RESULT_OK returned
 * for it makes the hosting activity reload its data.
 */
package com.torneno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentEntrataUscita extends Fragment
{ 
	/**
	 * Request code shared by both buttons, so onActivityResult cannot tell which one started the
	 * activity.
	 */
	private static int RESULT_INSOPE = 0;
	View _view;
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 

		  _view = inflater.inflate(R.layout.entratauscita, container, false);
	    
	   	  _view.findViewById(R.id.tvButIn).setOnClickListener(new View.OnClickListener() {

	   	           @Override
	   	           public void onClick(View v) {
	   	       		Intent intent = new Intent(getActivity(), InserimentoOperazioneActivity.class);
	   	       		intent.setAction("Entrata");
	   	           	startActivityForResult(intent, RESULT_INSOPE);
	   	           }
				 });
	   	  
	   	  _view.findViewById(R.id.tvButOut).setOnClickListener(new View.OnClickListener() {

	   	           @Override
	   	           public void onClick(View v) {
	   	       		Intent intent = new Intent(getActivity(), InserimentoOperazioneActivity.class);
	   	       		intent.setAction("Uscita");
	   	           	startActivityForResult(intent, RESULT_INSOPE);
	   	           	
	   	           }
				 });
		  
		  return _view;
	  }
	  
	  

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Any other request code, or a result other than RESULT_OK, goes to the superclass
			// without a refresh.
			if(requestCode == RESULT_INSOPE)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					aggiornaDati();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		
		
		void aggiornaDati()
		{
			// The cast fails with ClassCastException unless the fragment is hosted by
			// TorneNoActivity.
			TorneNoActivity act = (TorneNoActivity)this.getActivity();
			act.aggiornaDati();
		}
		
}
