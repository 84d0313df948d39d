/*
 * Static helpers called from Unity. They read the WebView user agent, report media volume, read
 * the stored consent string, open WebActivity and keep bitmaps allocated on request. The user
 * agent comes back asynchronously through UnitySendMessage; the other results are returned
 * directly.
 */
package com.zenmetra.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.Log;

import com.android.wathl.saf.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Vector;

public class ZenmetraWebUtils {

	public static void RequestUserAgent( final String gameObjectName, final String callbackMethod )
	{
		// Runs on the UI thread and answers later by calling callbackMethod on gameObjectName; a
		// failure is only logged, so no callback arrives.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run()
			{
				try
				{
					ZenmetraWebView webView = new ZenmetraWebView( UnityPlayer.currentActivity );
					String ua = webView.getSettings().getUserAgentString();
					UnityPlayer.UnitySendMessage( gameObjectName, callbackMethod, ua );
				}
				catch ( Exception e )
				{
					Log.e( "Unity", "error requesting user agent : " + e.getMessage() );
				}
			}
		});
	}
		
	/**
	 * Holds every bitmap made by AllocateBitmapMemory, and nothing here removes them. Each call
	 * keeps size*size*4 bytes alive, so size 1024 holds 4 MiB.
	 */
	static public Vector<Bitmap> memoryFill = new Vector<Bitmap>();
	public static void AllocateBitmapMemory( int size )
	{
		Bitmap bt = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
		memoryFill.add( bt );
	}

	/**
	 * 	
	 * @return current media volume in percent
	 */
	public static int GetCurrentVolume()
	{
	    // Percent rounded down: volume 7 of a maximum of 15 gives 700/15 = 46. A maximum of 0
	    // returns 0 rather than dividing by zero.
	    AudioManager am = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
	    int currVol = am.getStreamVolume( AudioManager.STREAM_MUSIC );
	    int maxVol = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	    if( maxVol > 0 )
	    	return ( currVol * 100 ) / maxVol;
	    return 0;
	}
	
	public static String GetConsentString()
	{
		SharedPreferences preferences = GetSharedPreferences();
		// Reads the IAB TCF consent string; returns null when it was never stored.
		return preferences.getString("IABTCF_TCString", null);
	}

	public static SharedPreferences GetSharedPreferences()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// This name matches the app's default shared preferences file, which is where the TCF keys
		// are read from.
		return context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static void LaunchWebview( final String url, final String domains )
	{
		Log.i("Unity", "java launchwebactivity");
		// url and domains become the extras that WebActivity reads; domains is a comma-separated
		// list.
		Intent myIntent = new Intent(UnityPlayer.currentActivity, WebActivity.class);
		myIntent.putExtra( "url", url);
		myIntent.putExtra( "domains", domains);
		logAndStartActivity(UnityPlayer.currentActivity, myIntent);
	}
	/**
	 * Does nothing for a null intent; otherwise writes a debug log line and then starts the
	 * activity.
	 */
	public static void logAndStartActivity(Activity activity, Intent intent) {
		Logger.d( "SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");if ( intent == null ) return;activity.startActivity(intent);}

}
