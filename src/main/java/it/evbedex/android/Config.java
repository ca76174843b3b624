/*
 * Central settings and small helpers shared across the app: the base address every REST call is
 * built on, a pool of titles for error dialogs, the private preferences file, and a one-button
 * alert dialog.
 */
package it.evbedex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Random;

public class Config {

	// The system property "api.url" points the app at another server, such as the stand-in in stubs/.
	public static String API_URL = System.getProperty("api.url", "https://www.confessions.example/new-api/index.php/");
	public final static String ERROR_MESSAGES[] = {
        "Pòrca paletta",
        "Acciderboli",
        "Perdincibacco",
        "Accipicchia",
        "Caspiterina",
        "Mannaggia ai pesci",
        "Perdindirindina"
    };

	/**
	 * Picks one title uniformly at random; with seven entries nextInt returns 0 to 6, so the index
	 * is always in range. A new Random is created on each call.
	 */
	public static String getRandomErrorMessage() {
		Random randomGenerator = new Random();
        int index = randomGenerator.nextInt(ERROR_MESSAGES.length);
		return ERROR_MESSAGES[index];
	}
	
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("it.evbedex.android", Context.MODE_PRIVATE);
	}
	
	public static void message(Context context, String title, String message, String closeLabel) {
		// The dialog is built on MainActivity.instance, not on the context passed in; when that is
		// null, nothing is shown.
		if(MainActivity.instance != null) {
	        new AlertDialog.Builder(MainActivity.instance)
			    .setTitle(title)
			    .setMessage(message)
			    .setPositiveButton(closeLabel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            dialog.dismiss();
			        }
			     })
			     .show();
		}

	}
	
}
