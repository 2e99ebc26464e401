/*
 * Decides when to ask the user to rate the app in the store. Each maximum rating reported through
 * gotMaximumRating is counted, and the count, the time of the first such rating and an opt-out
 * flag are kept in the "apprater" shared preferences. Once at least three maximum ratings are
 * counted and three days have passed since the first, showRateDialog builds a three-button dialog.
 * Rating or declining sets the opt-out flag, while the remind button only resets the count. The
 * listener from the latest non-opted-out call is kept in a field and told which button was
 * pressed.
 */
package com.allevan.graava.views.components;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allevan.graava.R;

public class AppRater
{
	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
	private final static int MAX_RATINGS_UNTIL_PROMPT = 3; // Min number of times reaching maximum rating level
	
	private static final String DONT_SHOW_AGAIN = "DONT_SHOW_AGAIN";
	private static final String MAX_RATING_COUNT = "MAX_RATING_COUNT";
	private static final String FIRST_MAX_RATING_DATE = "FIRST_MAX_RATING_DATE";
	
	/**
	 * Replaced on every call that gets past the opt-out check, so the dialog reports to the most
	 * recent caller.
	 */
	private DialogInterface.OnClickListener mListener;
	
	/**
	 * Returns true only when the dialog was shown on this call; once opted out it returns false
	 * without counting anything.
	 */
	public boolean gotMaximumRating(final Context mContext, DialogInterface.OnClickListener listener)
	{
		boolean wasShown = false;
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
		{
			return false;
		}

		mListener = listener;
		final SharedPreferences.Editor editor = prefs.edit();

		// Get total number of EXCELLENT ratings
		long maxRatingCount = prefs.getLong(MAX_RATING_COUNT, 0);
		maxRatingCount++;
		editor.putLong(MAX_RATING_COUNT, maxRatingCount);

		// Get date of first EXCELLENT rating
		Long dateFirstLaunch = prefs.getLong(FIRST_MAX_RATING_DATE, 0);
		// Zero is the default for a missing key, so only the first counted rating stores the
		// current time; later calls and the remind button never change it.
		if (dateFirstLaunch == 0)
		{
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong(FIRST_MAX_RATING_DATE, dateFirstLaunch);
		}
		
		// Wait at least n days before opening
		if (maxRatingCount >= MAX_RATINGS_UNTIL_PROMPT)
		{
			// The wait is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. Example: a third maximum
			// rating on day 1 reaches the count but shows nothing, and a fourth on day 3 shows the
			// dialog.
			if (System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
			{
				showRateDialog(mContext, editor);
				wasShown = true;
			}
		}
		
		// The new count and date are written whether or not the dialog opened; the button handlers
		// later commit their changes through this same editor.
		editor.apply();
		
		return wasShown;
	}

	private void showRateDialog(final Context context, final SharedPreferences.Editor editor)
	{
		final String appName = context.getString(R.string.graava);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(String.format(context.getString(R.string.rate_app_loving_PLACEHOLDER_APPNAME), appName))
				.setMessage(String.format(context.getString(R.string.rate_app_message_PLACEHOLDER_APPNAME), appName))
				.setPositiveButton(String.format(context.getString(R.string.rate_PLACEHOLDER_APPNAME), appName),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											try
											{
												// Opens the store page for this app's package; if
												// nothing can handle the market URI the exception is
												// swallowed and the user sees no store.
												context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
											}
											catch (ActivityNotFoundException e)
											{
												// No app store is installed; the flag below is still saved.
											}
											
											if (editor != null)
											{
												editor.putBoolean(DONT_SHOW_AGAIN, true);
												editor.commit();
											}
											
											dialog.dismiss();
											
											if (mListener != null)
											{
												// Passes on the dialog and the button constant, so
												// the caller can tell which of the three buttons
												// closed it.
												mListener.onClick(dialog, which);
											}
										}
									})
				.setNeutralButton(R.string.rate_app_remind_me_later, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (editor != null)
						{
							// With the count back at zero, three more maximum ratings are needed;
							// the first-rating date is kept, so once three days have passed only
							// the count gates the next prompt.
							editor.putLong(MAX_RATING_COUNT, 0);
							editor.commit();
						}
						
						dialog.dismiss();
						
						if (mListener != null)
						{
							mListener.onClick(dialog, which);
						}
					}
				})
				.setNegativeButton(R.string.rate_app_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (editor != null)
						{
							editor.putBoolean(DONT_SHOW_AGAIN, true);
							editor.commit();
						}
						
						dialog.dismiss();
						
						if (mListener != null)
						{
							mListener.onClick(dialog, which);
						}
					}
				});
			
		AlertDialog ad = builder.create();
		ad.show();
	}
}
