/*
 * Turns the DownloadManager completion broadcast into app-level success or failure broadcasts. It
 * queries the finished download by its id and reads its status. It rebroadcasts only for files
 * whose lowercased local path contains this app's package name. On success it asks MediaScanHelper
 * to scan the file and sends the file path; on failure it sends the source URL so a listener can
 * retry. Any exception is logged through ErrorLogger rather than thrown.
 */
package com.lambda.downloader.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.reporting.errors.ErrorLogger;
import com.lambda.downloader.dialogs.MediaScanHelper;

public class DownloadCompleteReceiver extends BroadcastReceiver
{
	/**
	 * These action strings are the same ones DownloadResultReceiver compares against, so both
	 * classes must keep identical values.
	 */
	final String successAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
	final String failureAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED";

	public DownloadCompleteReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{

			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
			{
				Bundle extras = intent.getExtras();
				DownloadManager.Query q = new DownloadManager.Query();
				// The id from the broadcast narrows the query to the one download that just ended.
				q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
				DownloadManager manager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor c = manager.query(q);

				try
				{
					if (c != null)
					{
						if (c.moveToFirst())
						{
							if (c.getCount() > 0)
							{
								int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
								if (status == DownloadManager.STATUS_SUCCESSFUL)
								{
									String localUri = c
											.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
									// Only files saved under a path containing the package name
									// are reported, e.g. .../<package>/123.mp4; other apps'
									// downloads end here silently.
									if (localUri != null && localUri.toLowerCase().contains(context.getPackageName()))
									{
										MediaScanHelper.scanFile(context, localUri);
										Intent finishedIntent = new Intent(successAction);
										finishedIntent.putExtra("filePath", localUri);
										context.sendBroadcast(finishedIntent);
									}

								} else if (status == DownloadManager.STATUS_FAILED)
								{
									String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
									String localUri = c
											.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
									// A failed download is reported only when it also has a
									// non-empty source URL, because the listener needs that URL to
									// queue the download again.
									if (localUri != null && url != null && !url.equals("") && localUri.toLowerCase()
											.contains(context.getPackageName()))
									{
										Intent failedIntent = new Intent(failureAction);
										failedIntent.putExtra("fileUrl", url);
										context.sendBroadcast(failedIntent);
									}

								}

							}

						}
						c.close();
					}
				}catch (Exception e){
					ErrorLogger.logException(e);
				}
				finally {
					// If an exception skipped the close above, the cursor is still open here and
					// gets closed.
					if (c != null && !c.isClosed())
						c.close();
				}
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
}
