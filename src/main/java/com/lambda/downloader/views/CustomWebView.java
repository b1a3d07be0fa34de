/*
 * A WebView whose loadUrl filters requests. javascript: URLs are dropped while the current hit
 * test is an editable text field, and the first load of Facebook's save-device page is replaced by
 * the mobile site. Every constructor clears the one-time redirect flag.
 */
package com.lambda.downloader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView
{
	/**
	 * Set once the redirect happens and never cleared, so later loads of the save-device page pass
	 * through unchanged.
	 */
	boolean redirectedToMobile;
	public CustomWebView(Context context)
	{
		super(context);
		redirectedToMobile = false;
	}

	public CustomWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		redirectedToMobile = false;
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		redirectedToMobile = false;
	}

	@TargetApi(21)
	public CustomWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		redirectedToMobile = false;
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
	{
		super(context, attrs, defStyle, privateBrowsing);
		redirectedToMobile = false;
	}

	@Override
	public void loadUrl(String url)
	{
		// Ignore javascript: loads while an editable field is touched
		HitTestResult result = getHitTestResult();
		// Non-javascript URLs always pass. A javascript: URL passes when there is no hit test
		// result or when that result is not an edit field.
		if (!url.startsWith("javascript:") || (result == null || result.getType() != HitTestResult.EDIT_TEXT_TYPE))
		{

			// Redirect the save-device page to the mobile site once
			if (url.contains("facebook.com/login/save-device") && !redirectedToMobile)
			{
				redirectedToMobile = true;
				super.loadUrl("https://m.facebook.com");
			} else
			{
				super.loadUrl(url);
			}
		}
	}

}
