/*
 * Decodes the image at mPath on a background thread as a small bitmap and posts it to mView, which
 * must be an ImageView. The sample size is the larger of width/127 and height/127, so the longer
 * side comes out near 127 pixels.
 */
package com.fenbetia.kuriosnap.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

public class UpdataImageThread extends Thread
{
	String mPath=null;
	View mView=null;
	public UpdataImageThread(View view,String path)
	{
		mView=view;
		mPath=path;
	}
	
	@Override
	public void run()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPath,options);
		int WIDTH=options.outWidth;
		int HEIGHT=options.outHeight;
		options.inSampleSize = 1;
		// Example: 1024x768 gives 8 and 6; 8 is used and the image decodes to 128x96. Images no
		// larger than 127 on either side keep a sample size of 1.
		int sample_width=WIDTH/127;
		int sample_hight=HEIGHT/127;
		if(WIDTH>127 || HEIGHT>127)
		{
			if(sample_width>sample_hight)
			{
				options.inSampleSize = sample_width;
			}else{
				options.inSampleSize =sample_hight;
			}
		}
		options.inPreferredConfig = Bitmap.Config.ALPHA_8;
		options.inJustDecodeBounds = false;
		final Bitmap mbitmap=BitmapFactory.decodeFile(mPath,options);
		// The bitmap is set through post so that the view is touched on its UI thread; a failed
		// decode sets null and clears the image.
		mView.post(new Runnable() {
			@Override
			public void run() {
				((ImageView)mView).setImageBitmap(mbitmap);
			}
		});
	}

}
