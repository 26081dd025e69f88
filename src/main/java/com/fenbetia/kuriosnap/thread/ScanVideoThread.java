/*
 * After a one-second wait, queries MediaStore for external videos and walks the rows from last to
 * first. It keeps existing files ending in .mp4, .MP4, .mov or .MOV, grouped by parent folder into
 * FileInfo entries. The list is sent to the handler as message 2, with partial results after an
 * interrupt. A null or empty cursor sends nothing, and the cursor is closed at the end in both
 * cases.
 */
package com.fenbetia.kuriosnap.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanVideoThread extends Thread
{
	String  TAG="ScanVideoThread";
	Context mContext;
	Handler mHandler;
	volatile Boolean isinterrupt=false;
	public ScanVideoThread(Context context,Handler handler)
	{
		mContext=context;
		mHandler=handler;
	}
	
	@Override
	public void run()
	{
		try
		{
			Thread.sleep(1000);
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		// Only the DATA column is read from these.
		String[] PATH_PROJECTION = new String[] 
				{
				  MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, 
			      MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA
		        };
        Cursor cur = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PATH_PROJECTION, null, null, null);
        
       if((cur!=null) && cur.getCount()>0)
       {
       	cur.moveToLast();
      	List<FileInfo> mlistList=new ArrayList<FileInfo>();
    	do
  	  {
    	   // The column index is looked up again for each row.
    	   String video_path=cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
    	   if(video_path != null && (video_path.endsWith(".MP4")||video_path.endsWith(".mp4")||video_path.endsWith(".MOV")||video_path.endsWith(".mov")))
    	   {
	    	   File file = new File(video_path);
	    	   if (file != null && file.exists()) {
	       			File parentFile = file.getParentFile();
	       			if (parentFile != null)
	       			{
	       				String absolutePath = parentFile.getAbsolutePath();
	       				int size = mlistList.size();
	       				int i = 0;
	       				for (i = 0; i < size; i++)
	       				{
	       					if (mlistList.get(i).floder_path.equals(absolutePath))
	       					{
	       						break;
	       					}
	       				}
	       				// i equals size only when the search found no match; the new entry is then
	       				// appended at index i. Example: with two folders and no match, it goes to
	       				// index 2.
	       				if (i>=size)
	       				{
	       					mlistList.add(new FileInfo());
	       				}
	       				mlistList.get(i).file_path.add(video_path);
	       				mlistList.get(i).floder_path=absolutePath;
	       			}
	       		}
    	    }
    	   
    	   // Checked after each row, so the current row is finished first.
    	   if(isinterrupt)
    	   {
    		   break;
    	   }
       }while (cur.moveToPrevious());
    	   
    	   Message msg=new Message();
  	       msg.what=2;
  	       msg.obj=mlistList;
  	       mHandler.sendMessage(msg);
    	   
    	   try
  			{
    		   Thread.sleep(200);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
      }
       
       Log.d(TAG, "video_thread");
       if(cur!=null)
       {
           cur.close();
       } 
	}
	
	public void setinterrupt(Boolean val)
	{
		isinterrupt=val;
	}

}
