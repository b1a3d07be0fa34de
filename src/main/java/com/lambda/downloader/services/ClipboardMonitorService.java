/*
 * Watches the clipboard while the service runs. When copied text contains an Instagram post path,
 * it starts ChatHeadService, but only if the app may draw overlays; that check is skipped below
 * API 23. The listener is added in onCreate and removed in onDestroy, so detection lasts exactly
 * as long as the service.
 */
package com.lambda.downloader.services;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

public class ClipboardMonitorService extends Service
{
	private ClipboardManager.OnPrimaryClipChangedListener clipListener;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipListener = new ClipboardManager.OnPrimaryClipChangedListener()
		{
			@Override
			public void onPrimaryClipChanged()
			{
				if (clipboardManager.getText() != null && !clipboardManager.getText().toString().equals("")
						&& clipboardManager.getText().toString().contains("instagram.com/p/"))
				{
					if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ClipboardMonitorService.this))
					{
						startService(new Intent(ClipboardMonitorService.this, ChatHeadService.class));
					}
				}
			}
		};
		clipboardManager.addPrimaryClipChangedListener(clipListener);
	}

	@Override
	public void onDestroy()
	{
		// A stopped monitor no longer reacts to copies.
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
		super.onDestroy();
	}

}
