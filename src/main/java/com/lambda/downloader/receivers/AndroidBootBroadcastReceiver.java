/*
 * On any broadcast it receives, this receiver starts ClipboardMonitorService unless the activity
 * manager already lists that service as running. It keeps the context in a field so the
 * running-service check can reach the activity manager.
 */
package com.lambda.downloader.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lambda.downloader.services.ClipboardMonitorService;

public class AndroidBootBroadcastReceiver extends BroadcastReceiver
{
	Context context;
	@Override
	public void onReceive(final Context context, final Intent bootintent)
	{
		this.context = context;
		if (!isServiceRunning(ClipboardMonitorService.class) )
		{
			context.startService(new Intent(context, ClipboardMonitorService.class));

		}

	}


	/**
	 * A service counts as running only when its fully qualified class name matches exactly.
	 * Integer.MAX_VALUE asks for the whole list instead of a capped number.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
