/*
 * A full-screen viewer that plays either a boomerang animation or a slideshow, chosen from the
 * "path" extra. Paths containing ".extension" are decoded at once by Boomerang_file and stepped by
 * boomerang_runable on mHandler. Any other path starts a SlideShow_file thread whose messages
 * reach message_handler, which shows images and starts the music. onStop releases the player,
 * stops the thread and finishes after 200 ms, and a matching broadcast also finishes it.
 */
package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;

import com.fenbetia.data.Boomerang_file;
import com.fenbetia.data.SlideShow_file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BooSlideActivity extends Activity {
	private Boomerang_file mBoomerang_file;
	private SlideShow_file mSlideShow_file;
	
	private ImageView mBooslide_image;
	
	private ArrayList<Bitmap> bitmap;
	private int bitmap_number = 0;
	private MediaPlayer mediaPlayer;
	private File mp3_file = null;
	private Bitmap mBitmap=null;
	private Boolean music_loop=true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.booslide_layout);
		
		mBooslide_image=findViewById(R.id.booslide_image);
		
		String get_path = getIntent().getStringExtra("path");
		if (get_path != null) 
		{
			if(get_path.contains(".extension")){
				// The whole file is read and decoded on the UI thread before the first frame is
				// posted 500 ms later.
				mBoomerang_file = new Boomerang_file(get_path);
				bitmap = mBoomerang_file.getBitmap();
				// Used as the delay in milliseconds between boomerang frames.
				speed = mBoomerang_file.getSpeed();
	
				mHandler.postDelayed(boomerang_runable,500);

			}
			else
			{
				if(get_path.endsWith(".asfx"))
				{
					// A .asfx slideshow plays its music once instead of looping.
					music_loop=false;

				}
				
				mSlideShow_file = new SlideShow_file(getApplicationContext(), get_path,message_handler);
				mSlideShow_file.start();
			}
		}
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("receive receives the request");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Created with the activity, so messages sent from the worker thread are handled on the UI
	 * thread: what 1 carries a Bitmap, what 2 the music File.
	 */
	private Handler message_handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				set_imageview((Bitmap) msg.obj);
				break;
			case 2:
				mp3_file=(File) msg.obj;
				// Once a player exists, a later file only replaces mp3_file and does not start a
				// second player.
				if (mediaPlayer== null)
					play_music();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	private BroadcastReceiver mReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("receive receives the request".equals(action))
			{
				finish();
			}
		}
	};
	
	private void set_imageview(Bitmap image)
	{
		mBooslide_image.setImageBitmap(image);
	}
	
	private void play_music()
	{
		
		// Delayed by 500 ms; onStop clears mSlideShow_file, so a run after it starts no player.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mp3_file != null && mSlideShow_file != null)
				{
					try (FileInputStream fileRead = new FileInputStream(mp3_file)) {
						mediaPlayer = new MediaPlayer();
						// 将音频文件加载MediaPlayer
						mediaPlayer.setDataSource(fileRead.getFD());
						// 准备播放音频
						mediaPlayer.prepare();

						// 设置循环播放
						mediaPlayer.setLooping(music_loop);

						// 开始播放音频
						mediaPlayer.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, 500);
		
		
	}
	
	protected void onStop() {
		// stop music and slideshow, then finish
		super.onStop();
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (mSlideShow_file != null) {
			mSlideShow_file.setinterrupt(true);
			mSlideShow_file = null;
		}
		
		// Finishing waits 200 ms after the thread is told to stop; onDestroy removes this runnable
		// if it has not yet run.
		mHandler.postDelayed(finish_fun, 200);
	}

	protected void onDestroy() {
		super.onDestroy();
		
		//delete the tmp file
		deleteFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP/slideshow"));
		
		unregisterReceiver(mReceiver);
		
		// Removing the posted runnables keeps boomerang frames and a pending finish from running
		// after destroy.
		mHandler.removeCallbacks(runable);
		mHandler.removeCallbacks(boomerang_runable);
		mHandler.removeCallbacks(finish_fun);
	}
	
	/**
	 * Deletes depth-first, so each directory is emptied before its own delete.
	 */
	private void deleteFile(File file)
	{
		  if(file.exists()){ 
		    if(file.isFile()){ 
		      file.delete(); 
		    }else if(file.isDirectory()){  
		      File files[] = file.listFiles();
		      for(int i=0;i<files.length;i++){  
		    	  deleteFile(files[i]); 
		      }  
		    }  
		    file.delete();  
		  }
	}

	private int speed;
	private Boolean boomerang_mode=true;
		private Runnable boomerang_runable = new Runnable() {

			@Override
			public void run() {
				// 循环播放指定需要的资源文件
				if (bitmap != null && bitmap.size() > 0) {
					// Runs forward to the last frame and then back to the first, showing each end
					// frame twice: with three images the order is 0, 1, 2, 2, 1, 0, 0, 1, 2 and so
					// on.
					if(boomerang_mode && bitmap_number < bitmap.size()){
						mBooslide_image.setImageBitmap(bitmap.get(bitmap_number++));
						boomerang_mode=true;
						
						if(bitmap_number>=bitmap.size()){
							bitmap_number=bitmap.size()-1;
							boomerang_mode=false;
						}
					}
					else
					{
						mBooslide_image.setImageBitmap(bitmap.get(bitmap_number--));
						boomerang_mode=false;
						if(bitmap_number<0){
							bitmap_number=0;
							boomerang_mode=true;
						}
					}
					// Reposting happens only while the list holds images, so an empty or
					// unreadable file shows nothing and the loop never starts.
					mHandler.postDelayed(boomerang_runable, speed);	
				}
			}
		};
		
		private Handler mHandler = new Handler();
		
		private Runnable runable = new Runnable() {

			@Override
			public void run() {
				// 循环播放指定需要的资源文件
				if (bitmap != null && bitmap.size() > 0) {
					mBooslide_image.setImageBitmap(bitmap.get(bitmap_number++));
					if (bitmap_number >= bitmap.size())
						bitmap_number = 0;

					mHandler.postDelayed(runable, 1000);
				}
			}
		};

		private Runnable finish_fun = new Runnable() {

			@Override
			public void run() {
				finish();
			}
		};


}
