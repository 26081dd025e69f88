/*
 * Makes reduced JPEG copies of a list of image files in KurioSNAP/test on external storage, then
 * posts the paths of the copies written to the handler as message 3. The constructor creates the
 * folder. For each file, run reads only the size, builds a thumbnail name, decodes at full or
 * quarter scale and writes the result at JPEG quality 90. setinterrupt stops the loop before the
 * next file, and the message is still sent with the copies made so far.
 */
package com.fenbetia.kuriosnap.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenbetia.kuriosnap.photo.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LessenImageThread extends Thread{
	Context mContext=null;
	Handler message_handler;
	ArrayList<String> mList=null;
	String dir_path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP/test";
	/**
	 * Volatile so that a value set from another thread is seen by the loop.
	 */
	volatile Boolean isinterrupt=false;
	public LessenImageThread(Context context, Handler message_handler,ArrayList<String> mlist)
	{
		this.mContext=context;
		this.message_handler=message_handler;
		mList=mlist;
		Log.i("LessenImageThread", "已经保存=mList.size="+mList.size());
		File dir_file=new File(dir_path);
		if(!dir_file.exists())
		{
			  dir_file.mkdirs();
		}
	}
	
	@Override
	public void run()
	{
		Log.i("LessenImageThread", "已经保存=mList.size=1="+mList.size());
		ArrayList<String> mlist=new ArrayList<String>();
		for(int i=0;i<mList.size();i++)
		{
			Log.i("LessenImageThread", "已经保存=mList.size=2="+mList.size());
		  if(isinterrupt)
		  {
			  break;
		  }
		  String fileName=mList.get(i);
		  BitmapFactory.Options options = new BitmapFactory.Options();
  		options.inJustDecodeBounds = true;
  		// Bounds-only decoding returns no bitmap but fills outWidth and outHeight.
  		BitmapFactory.decodeFile(fileName, options);
  		int WIDTH=options.outWidth;
  		int HEIGHT=options.outHeight;
  		String display_name=fileName.substring(fileName.lastIndexOf("/")+1);
  		String thumbName="";
  		// Names are cut at 121 characters. A name without a dot is kept whole.
  		if(display_name.lastIndexOf(".")>121)
  		{
  			thumbName=display_name.substring(0, 121).replace(".", "-").replace(" ", "-");
  		}else if(display_name.lastIndexOf(".")<0){
  			thumbName=display_name.replace(" ", "-");
  		}else{
  			// Example: "my photo.v2.png" has its last dot at index 11, so the stem "my photo.v2"
  			// becomes "my-photo-v2" and then "my-photo-v2.jpg".
  			thumbName=display_name.substring(0, display_name.lastIndexOf(".")).replace(".", "-").replace(" ", "-");
  		}
  		thumbName=thumbName+".jpg";
  		InputStream stream=IoUtil.getInputStream(fileName);
  		// The same options object is reused, so this flag must be reset or the second decode would
  		// also return no pixels.
  		options.inJustDecodeBounds = false;
  		// 1600x1200 is exactly 1,920,000 pixels and is kept at full size; 4000x3000 is above the
  		// limit and decodes at 1000x750 with sample size 4.
  		if(WIDTH*HEIGHT<=1920000)//1600
  		{
  			options.inSampleSize = 1;
  		}else{
  			options.inSampleSize = 4;
  		}
  		Bitmap mBitmap= BitmapFactory.decodeStream(stream,null,options);
  		try
  		{
  			// The stream is closed whether or not decoding worked.
  			if(stream!=null)stream.close();
  		} catch (IOException e)
  		{
  			e.printStackTrace();
  		}
  		// A file that does not decode is left out.
  		if(mBitmap==null)continue;
  		File thumbFile=new File(dir_path, thumbName);
	    	// Any earlier thumbnail with the same name is removed before the new one is written.
	    	if(thumbFile.exists())
	    	{
	    		thumbFile.delete();
	    	}
	    	// The try-with-resources block closes the stream on every path; a failed write skips
	    	// the file through continue.
	    	try (FileOutputStream fOutputStream = new FileOutputStream(thumbFile))
	    	{
	    		mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
	    		fOutputStream.flush();
	    		Log.i("LessenImageThread", thumbFile.getAbsolutePath()+"已经保存="+i);
	    		
	    	} catch (FileNotFoundException e)
	    	{
	    		e.printStackTrace();
	    		continue;
	    	}catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		continue;
	    	}
	    	// Only a written file's path is added.
	    	mlist.add(thumbFile.getAbsolutePath());
		}
		// The message is sent even when the list is empty or the loop was interrupted.
		Message msg=new Message();
        msg.what=3;
        msg.obj=mlist;
        message_handler.sendMessage(msg);
	}
	
	/**
	 * Copies byte for byte in 1 KB chunks and prints the running total; a missing source does
	 * nothing, and errors are printed and swallowed. run does not call it.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
		int bytesum = 0;
		int byteread = 0;
		File oldfile = new File(oldPath);
		if (oldfile.exists()) { //文件存在时
		try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath)) {
		byte[] buffer = new byte[1024];
		while ( (byteread = inStream.read(buffer)) != -1) {
		bytesum += byteread; //字节数 文件大小
		System.out.println(bytesum);
		fs.write(buffer, 0, byteread);
		}
		}
		}
		}
		catch (Exception e) {
		System.out.println("复制单个文件操作出错");
		e.printStackTrace();
		}
		}
	
	/**
	 * Takes effect at the next check, so a file already in progress is finished.
	 */
	public void setinterrupt(Boolean val)
	{
		isinterrupt=val;
	}
}
