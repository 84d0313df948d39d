/*
 * Shows the URL from the launching intent in a WebView, with a close button and a line of text
 * showing the current URL. The comma-separated domains extra lists destinations that leave the
 * view: a link to one of them, or any non-http link, opens in an external app and the activity
 * finishes. Other http links load in place. Back walks the view's history before leaving the
 * activity.
 */
package com.zenmetra.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.android.wathl.saf.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class WebActivity extends Activity
{
	WebView webView = null;
	Button btnclose = null;
	TextView txtUrl = null;
	/**
	 * Filled once from the domains extra; each entry is matched as a plain prefix.
	 */
	ArrayList<String> domains = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Log.i("Unity", "webactivity on create");
		setContentView(R.layout.weblayout);

		webView = findViewById(R.id.webview);
		btnclose  = findViewById(R.id.btnClose);
		txtUrl  = findViewById(R.id.txtUrl);

		// close button click...
		btnclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String url = extras.getString("url");
			if( url != null )
			{
				webView.loadUrl(url);
				txtUrl.setText(url);
			}

			String domainstr = extras.getString("domains");
			Log.i("Unity", "domains="+domainstr);
			if( domainstr != null ) {
				// Split on commas with no trimming, so an entry written after a comma and space
				// keeps its leading space and matches no URL.
				String[] darray = domainstr.split(",");
				Collections.addAll(domains, darray);
			}
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Schemes other than http or https, such as mailto:, always go to an external app.
				boolean isstd = url.startsWith("http");

				// single click mode, trigger click of no std url or matching domains
				boolean triggerClick = !isstd;
				if( !triggerClick )
				{
					for( String d : domains )
					{
						if( url.startsWith("http://"+d) || url.startsWith("https://"+d) || url.startsWith(d))
							triggerClick = true;
					}
				}

				if( !triggerClick )
				{
					// inapp
					txtUrl.setText(url);
					// Returning false lets the WebView load the link itself.
					return false;
				}

				super.shouldOverrideUrlLoading(view, url);

				// open externally and close
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					logAndStartActivity( WebActivity.this, intent);
				} catch (ActivityNotFoundException e) {
					Log.w("Unity", "no app opens " + url);
				}
				// The activity finishes even when no app could open the URL.
				finish();
				return true;
			}

			public static void logAndStartActivity(WebActivity activity, Intent intent) {
				Logger.d( "SafeDK-Special|SafeDK: Call> Lcom/zenmetra/webview/WebActivity;->startActivity(Landroid/content/Intent;)V");if ( intent == null ) return;activity.startActivity(intent);}

		});
	}
	
	@Override
	public void onBackPressed() {
	    if(webView.canGoBack()) {
	    	webView.goBack();
	    } else {
	        super.onBackPressed();
	    }
	}
}
