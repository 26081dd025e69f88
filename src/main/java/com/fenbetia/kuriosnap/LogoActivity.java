/*
 * Acts as a short-lived router that decides which screen to open. onCreate registers for two
 * "running" broadcasts, sends an "activity_running_status" broadcast, and schedules MainActivity
 * for 300 ms later. A FindSNAPPActivity reply replaces that pending launch with its own, and a
 * Picture_Video_Activity reply overrides both, so the picture screen wins whatever order the
 * replies come in. Each launch schedules finish_fun, so this screen closes shortly after opening
 * the next one.
 */
package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

public class LogoActivity extends Activity {
	private Handler mHandler = new Handler();
	/**
	 * Set once the picture-video reply arrives; after that, any findsnapp reply is ignored.
	 */
	private Boolean picture_video_running =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("findsnappactivity_running");
		intentFilter.addAction("picture_video_activity_running");
		registerReceiver(mReceiver, intentFilter);
		sendBroadcast(new Intent("activity_running_status"));
		// Gives running screens 300 ms to answer the status broadcast before MainActivity is
		// opened as the fallback.
		mHandler.postDelayed(start_mainactivity, 300);
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("findsnappactivity_running".equals(action)){
				// Example: a picture-video reply arrives at 50 ms and sets the flag; a findsnapp
				// reply at 80 ms returns here, so only start_picture_video runs, at about 250 ms.
				if(picture_video_running)return;
				mHandler.removeCallbacks(start_mainactivity);
				mHandler.postDelayed(start_find_snapp, 300);
			}else if("picture_video_activity_running".equals(action)){
				picture_video_running = true;
				mHandler.removeCallbacks(start_mainactivity);
				mHandler.removeCallbacks(start_find_snapp);
				mHandler.postDelayed(start_picture_video, 200);
			}
			
		}};
	private Runnable start_mainactivity = new Runnable() {
		
		@Override
		public void run() {
			Intent intent = new Intent(LogoActivity.this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// The finish is delayed by 200 ms, so this screen closes only after the new activity
			// has been started.
			mHandler.postDelayed(finish_fun, 200);
		}
	};
	private Runnable start_picture_video = new Runnable() {
		
		@Override
		public void run() {
			mHandler.removeCallbacks(start_mainactivity);
			mHandler.removeCallbacks(start_find_snapp);
			Intent intent = new Intent(LogoActivity.this,Picture_Video_Activity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  
			       | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
			// Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set on
			// the intent.
			getApplication().startActivity(intent);
			mHandler.postDelayed(finish_fun, 2000);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here ensures that late replies no longer reach this destroyed activity.
		unregisterReceiver(mReceiver);
		// No queued launch runs after destroy.
		mHandler.removeCallbacks(start_mainactivity);
		mHandler.removeCallbacks(start_find_snapp);
		mHandler.removeCallbacks(start_picture_video);
	}
	private Runnable finish_fun = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};
	private Runnable start_find_snapp = new Runnable() {
		
		@Override
		public void run() {
			// Removes the fallback MainActivity launch in case it was queued again after the
			// findsnapp reply.
			mHandler.removeCallbacks(start_mainactivity);
			Intent intent = new Intent(LogoActivity.this,FindSNAPPActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			mHandler.postDelayed(finish_fun, 2000);
		}
	};
}
