package com.allevan.graava.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonIntents {
	/**
	 * Give user choice to open web page with browser installed on its device
	 * @param url web page URL
	 */
	public static void openWebPage(final Context context, final String url) {
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// The activity is started only if some app can handle the URL. Otherwise nothing happens
		// and no ActivityNotFoundException is thrown.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}
}
