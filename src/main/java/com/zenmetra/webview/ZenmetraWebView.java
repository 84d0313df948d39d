/*
 * A WebView subclass that adds no behavior of its own and only passes the context on.
 */
package com.zenmetra.webview;

import android.content.Context;
import android.webkit.WebView;

public class ZenmetraWebView extends WebView
{
	public ZenmetraWebView( Context context )
	{
		super( context );
	}
}
