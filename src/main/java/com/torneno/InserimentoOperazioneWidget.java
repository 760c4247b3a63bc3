package com.torneno;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Home-screen widget with two buttons that open InserimentoOperazioneActivity: one with action
 * "Entrata" (income) and one with "Uscita" (expense).
 */
public class InserimentoOperazioneWidget extends AppWidgetProvider {
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		    
		 	super.onUpdate(context, appWidgetManager, appWidgetIds);

	        int N = appWidgetIds.length;
	        
	        Log.d("TorneNo Widget", "Updating Example Widgets.");

	        // Perform this loop procedure for each App Widget that belongs to this provider
	        for (int i=0; i<N; i++) {	
	        	
	            int appWidgetId = appWidgetIds[i];
		         
		        //Al click dell'icona in, parte l'activity di inserimento operazione
	            
	            Intent intentIn = new Intent(context, InserimentoOperazioneActivity.class);
                intentIn.setAction("Entrata");
               
	            // Both PendingIntents use request code 0. They stay separate only because their
	            // intent actions differ; with equal actions the second would reuse the first.
	            PendingIntent pendingIntentIn = PendingIntent.getActivity(context, 0, intentIn, 0);
	            
	            Intent intentOut = new Intent(context, InserimentoOperazioneActivity.class);
	            intentOut.setAction("Uscita");
               
	            PendingIntent pendingIntentOut = PendingIntent.getActivity(context, 0, intentOut, 0);
	    		 
		        // Get the layout for the App Widget and attach an on-click listener
		        // to the button
		        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.insope_widget);
		        // Every widget id gets the same views and click targets.
		        views.setOnClickPendingIntent(R.id.ivOutWidget, pendingIntentOut);
		        views.setOnClickPendingIntent(R.id.ivInWidget, pendingIntentIn);
	
		        // Tell the AppWidgetManager to perform an update on the current app widget
		        appWidgetManager.updateAppWidget(appWidgetId, views);
	        }
	    }
}
