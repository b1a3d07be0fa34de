/*
 * Shows the outcome of downloads as snackbars on one activity's screen. It receives the success
 * and failure broadcasts that DownloadCompleteReceiver sends. On success it offers to open the
 * file through FileUtils. On failure it offers a retry that re-enqueues the URL with
 * DownloadManager into a folder named after the package on external storage, and falls back to
 * DownloadTask if that throws. The activity passed to the constructor hosts every snackbar and
 * supplies its strings and application.
 */
package com.lambda.downloader.receivers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.reporting.errors.ErrorLogger;
import com.lambda.LambdaApp;
import com.lambda.downloader.dialogs.DownloadTask;
import com.lambda_apps.insta_fb_vid_dlder.R;

import java.io.File;

import util.FileUtils;
import util.MediaUtils;

public class DownloadResultReceiver extends BroadcastReceiver
{
	final String successAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
	final String failureAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED";
	Activity activity;

	public DownloadResultReceiver(Activity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if (action.equals(successAction))
			{
				String filePath = intent.getExtras().getString("filePath");
				// An empty path shows nothing. If the filePath extra is missing, equals throws,
				// and the catch below logs the exception.
				if (!filePath.equals(""))
				{
					showDownloadFinishedSnackbar(activity, filePath);
				}
			} else if (action.equals(failureAction))
			{
				String fileUrl = intent.getExtras().getString("fileUrl");
				// The URL must be present and non-empty, otherwise no snackbar is shown.
				if (fileUrl != null && !fileUrl.equals(""))
				{
					showDownloadFailedSnackbar(activity, fileUrl);
				}
			}
		} catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	private void showDownloadFinishedSnackbar(final Activity activity, final String filePath)
	{

		// The message is the file name after the last separator followed by the finished text,
		// e.g. /storage/pkg/123.mp4 shows 123.mp4 and then the string resource.
		Snackbar snackbar = Snackbar
				.make(activity.findViewById(android.R.id.content),
						filePath.substring(filePath.lastIndexOf(File.separator) + 1) + activity
								.getString(R.string.finished_downloading), Snackbar.LENGTH_LONG)
				.setAction(R.string.open_option, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FileUtils.openFile(filePath, activity);
					}
				});

		View snackBarView = snackbar.getView();
		// The snackbar's own text view, found by the support library's id, is forced to white
		// text.
		TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();

	}
	private void showDownloadFailedSnackbar(final Activity activity, final String url)
	{
		((LambdaApp)activity.getApplication()).trackScreen("called failed");
		Snackbar snackbar = Snackbar
				.make(activity.findViewById(android.R.id.content), R.string.download_failed_snack,
						Snackbar.LENGTH_LONG)
				.setAction(R.string.retry, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String fileName;
						// The retry file is named by the current time in milliseconds, e.g.
						// "<millis>.jpg". Any URL whose path has no .mp4 is treated as a JPEG.
						if (MediaUtils.getExtension(url).equals(".mp4"))
						{
							fileName = System.currentTimeMillis() + ".mp4";
						} else
						{
							fileName = System.currentTimeMillis() + ".jpg";
						}

						try
						{
							DownloadManager manager = (DownloadManager) activity.getApplicationContext()
									.getSystemService(Context.DOWNLOAD_SERVICE);
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
							// This repeats the extension test used for the file name, so the MIME
							// type and the file suffix always agree.
							if (MediaUtils.getExtension(url).equals(".mp4"))
							{
								request.setMimeType("video/mp4");
							} else
							{
								request.setMimeType("image/jpg");
							}

							// The destination is the external storage root, then a folder named
							// after the package, then the millisecond name. That path contains the
							// package name, so DownloadCompleteReceiver also reports the retried
							// download's result.
							request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + activity
									.getPackageName() + "/" + fileName));
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							manager.enqueue(request);
							// DOWNLOAD_STARTED is broadcast only after a successful enqueue; the
							// DownloadTask fallback does not send it.
							activity.sendBroadcast(new Intent("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED"));
						} catch (Exception e)
						{
							// Fall back to downloading without the system DownloadManager
							new DownloadTask(activity.getApplicationContext(), url, fileName).execute();
						}
					}
				});
		View snackBarView = snackbar.getView();
		TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}
}
