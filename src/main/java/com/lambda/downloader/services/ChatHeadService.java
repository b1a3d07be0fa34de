/*
 * Shows a floating overlay icon near the top right of the screen for at most ten seconds. onCreate
 * adds the inflated view to the window manager and schedules stopSelf. The close button stops the
 * service early, and a tap on the icon opens InstagramBrowser with a chathead extra and also stops
 * the service. Every exit path goes through stopSelf, which leads to onDestroy, where the overlay
 * is removed.
 */
package com.lambda.downloader.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lambda.downloader.activities.InstagramBrowser;
import com.lambda_apps.insta_fb_vid_dlder.R;

public class ChatHeadService extends Service
{
	private View chatHeadView;
	private WindowManager windowManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Remove the chat head automatically after ten seconds
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() {
				stopSelf();
			}
		}, 10 * 1000);
		LayoutInflater inflater = LayoutInflater.from(this);
		chatHeadView = inflater.inflate(R.layout.layout_chat_head, null);

		// TYPE_PHONE draws over other apps, which is why ClipboardMonitorService checks the
		// overlay permission before starting this service. FLAG_NOT_FOCUSABLE keeps key input
		// going to the app underneath.
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
		);
		// With RIGHT gravity, x is measured from the right edge, so x 0 and y 100 place the icon
		// flush right and 100 pixels below the top.
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		layoutParams.x = 0;
		layoutParams.y = 100;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(chatHeadView, layoutParams);

		ImageView closeButton = (ImageView) chatHeadView.findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		ImageView chatHeadImage = (ImageView) chatHeadView.findViewById(R.id.chat_head_profile_iv);
		chatHeadImage.setOnTouchListener(new View.OnTouchListener()
		{
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			private int lastAction;
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						initialX = layoutParams.x;
						initialY = layoutParams.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						lastAction = event.getAction();
						return true;
					case MotionEvent.ACTION_UP:
						// Only DOWN and UP update lastAction, so every release that follows a
						// press counts as a tap.
						if (lastAction == MotionEvent.ACTION_DOWN)
						{
							// A tap opens the browser and closes the chat head
							Intent intent = new Intent(ChatHeadService.this, InstagramBrowser.class);
							intent.putExtra("chathead", true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							ChatHeadService.this.stopSelf();
						}

						lastAction = event.getAction();
						return true;
				}

				return false;
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removing the view here is what actually clears the overlay, whichever path stopped the
		// service.
		if (chatHeadView != null) windowManager.removeView(chatHeadView);
	}
}
