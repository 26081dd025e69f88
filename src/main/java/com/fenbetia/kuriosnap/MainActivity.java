/*
 * Runs the splash screen. A 2-second fade-in of the center image starts 1 second after launch,
 * while a permission check runs in the background and repeats every 5 seconds. Two flags gate the
 * next step: en_permission becomes true when all permissions are granted, and animation_start
 * becomes false when the fade ends. Whichever of these finishes last either shows the next button
 * or schedules a jump to FindSNAPPActivity. The next button is shown when the first_load
 * preference is still unset or true, and FirstActivity writes false to it.
 */
package com.fenbetia.kuriosnap;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
	private Context context;
	private Handler mHandler = new Handler();
	private SharedPreferences sp;
	private RelativeLayout mRl;
	private ImageView next;
	private Boolean en_permission = false;
	/**
	 * Counts the checks that found a permission missing; it controls whether to request
	 * permissions, keep waiting, or give up.
	 */
	private int apply_time = 0;
	 /**
	  * Trace: check 1 runs 100 ms after onCreate, sets apply_time to 1, requests permissions and
	  * polls again in 5 s. Checks 2 and 3 only poll again. Check 4 reaches 4, which is above 3, so
	  * it shows a dialog and stops polling.
	  */
	 private Runnable open_permission = new Runnable() {

			@Override
			public void run() {
				// Below Android M, permissions are granted at install time, so the code goes
				// straight to setting en_permission.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	                // Only these four permissions gate progress, even though the request below
	                // asks for more.
	                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED
	                        || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED
	                        || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                        != PackageManager.PERMISSION_GRANTED
	                        || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
	                        != PackageManager.PERMISSION_GRANTED) {
	                    apply_time++;
	                    if (apply_time > 3) {
	                        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.scan_no_result_layout, null);
	                        ((TextView) view.findViewById(R.id.text_view)).setText(getResources().getString(R.string.open_permissions_title));
	                        view.findViewById(R.id.to_settings).setOnClickListener(new View.OnClickListener() {

	                            @Override
	                            public void onClick(View v) {
	                                dlg.dismiss();
	                                // The dialog cannot be dismissed by a touch outside it, and
	                                // its button closes the whole activity, so the app stops here
	                                // if permissions are refused.
	                                finish();
	                            }
	                        });
	                        dlg = new Dialog(MainActivity.this, R.style.dialog);
	                        dlg.setContentView(view);
	                        dlg.setCanceledOnTouchOutside(false);
	                        dlg.show();
	                        return;
	                    } else if (apply_time <= 1) {
	                        // Request code 14; no result callback is handled here, so a grant is
	                        // noticed by the next 5-second poll.
	                        ActivityCompat.requestPermissions(
	                                MainActivity.this,
	                                new String[]{
	                                        Manifest.permission.ACCESS_FINE_LOCATION,
	                                        Manifest.permission.ACCESS_COARSE_LOCATION,
	                                        Manifest.permission.ACCESS_NETWORK_STATE,
	                                        Manifest.permission.ACCESS_WIFI_STATE,
	                                        Manifest.permission.ACCESS_CHECKIN_PROPERTIES,
	                                        Manifest.permission.INTERNET,
	                                        Manifest.permission.CHANGE_NETWORK_STATE,
	                                        Manifest.permission.CHANGE_WIFI_STATE,
	                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
	                                        Manifest.permission.READ_EXTERNAL_STORAGE,
	                                        Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
	                                        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE},
	                                14
	                        );
	                    }
	                    mHandler.postDelayed(open_permission, 5000);
	                    return;
	                }
	            }
				// Marks permissions as ready; if the fade is still running, onAnimationEnd
				// performs the next step instead.
				en_permission = true;
				if(animation_start)return;
				if (sp.getBoolean("first_load", true)) {
					next.setVisibility(View.VISIBLE);
				} else {
					mHandler.postDelayed(skip, 1200);
				}
			}
		};
	/**
	 * Stays true until the fade-in ends, which tells the permission check that the animation will
	 * perform the next step.
	 */
	private Boolean animation_start = true;
	private Dialog dlg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity_layout);
		context = this;
		init_view();
		mHandler.postDelayed(open_permission, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(skip);
		mHandler.removeCallbacks(open_permission);
		System.gc();
	}

	private void init_view() {
		sp = getSharedPreferences("kuriosnap_first_load",
				Context.MODE_PRIVATE);
		mRl = findViewById(R.id.center_image);
		next = findViewById(R.id.next);
		initAnimation();
	}

	private void initAnimation() {
		// Fades from fully transparent to opaque over 2000 ms after a 1000 ms offset, so it ends
		// about 3 s after the start.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(2000);
		animationSet.setStartOffset(1000);
		mRl.startAnimation(animationSet);
		animationSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation_start = false;
				// If permissions are still pending, nothing happens here; the permission check
				// performs the step once it succeeds.
				if(en_permission){
				if (sp.getBoolean("first_load", true)) {
					next.setVisibility(View.VISIBLE);
				} else {
					mHandler.postDelayed(skip, 1200);
				}
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// Opens the terms screen, where first_load gets written.
			startActivity(new Intent(MainActivity.this, FirstActivity.class));
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		default:
			break;
		}
	}
	private Runnable skip = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent(MainActivity.this,FindSNAPPActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is set here, unlike the FirstActivity launch in onClick.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	};
	private Runnable finish_fun = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};
}
