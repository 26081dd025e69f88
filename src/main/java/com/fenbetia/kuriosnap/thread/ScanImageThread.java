/*
 * After a one-second wait, queries MediaStore for external images and walks the rows from last to
 * first. It skips GIF and WebP paths and files that no longer exist. It groups the remaining paths
 * by parent folder into FileInfo entries and sends the list to the handler as message 1. An
 * interrupt ends the walk and the partial list is still sent; an empty cursor sends nothing.
 */
package com.fenbetia.kuriosnap.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanImageThread extends Thread
{
	String  TAG="ScanImageThread";
	Context mContext;
	Handler mHandler;
	volatile Boolean isinterrupt=false;
	public ScanImageThread(Context context,Handler handler)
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
 	   // Of these columns, only DATA is read.
 	   String[] PATH_PROJECTION = new String[] 
				{
				  MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE, 
			      MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE
		        };
        Cursor cur = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PATH_PROJECTION, null, null, null);
        // No cursor is handled as an empty one. The unused calls only verify that the columns
        // exist.
        if(cur==null)return;
        int pathColumnIdx = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
        cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE);
        List<FileInfo> mlist=new ArrayList<FileInfo>();
       if((cur!=null) && cur.getCount()>0)
        {
	            // Scan all the files on the external storage of the phone
	            cur.moveToLast();
	            do {
	                // Get the info on the current file from the cursor
	                String name = cur.getString(pathColumnIdx);
	                
	                // The extension test matches only the all-lowercase and all-uppercase forms,
	                // so ".Gif" passes.
	                if (name != null &&  (!name.endsWith(".gif") && !name.endsWith(".GIF") && !name.endsWith(".webp") && !name.endsWith(".WEBP"))) {
	                    File file = new File(name);
	                    if (file != null && file.exists()) {
	                    	File parentFile = file.getParentFile();
	        				if (parentFile != null)
	        				{
	        					String absolutePath = parentFile.getAbsolutePath();
	        					int size = mlist.size();
	        			       //判断是否存在
	        					boolean isFind=false;
	        					int i=0;
	        					// When no folder matches, i ends equal to size, which is the index
	        					// of the entry appended just below. Example: with folders [A, B],
	        					// folder C gives i = 2, and the new entry is at index 2.
	        					for(i=0;i<size;i++)
	        					{
	        						// floder_path is never null here, because every new entry gets
	        						// its path right after it is added.
	        						if(mlist.get(i).floder_path.equals(absolutePath))
	        						{
	        							isFind=true;
	        							break;
	        						}
	        					}
	        					if(!isFind)
	        					{
	        						mlist.add(new FileInfo());
	        					}
	        					mlist.get(i).file_path.add(name);
	        					mlist.get(i).floder_path=absolutePath;
	        				}
	        			}
	                }
	                // Checked after each row, so the current row is always finished.
	                if(isinterrupt)
	                {
	                	break;
	                }
	            } while (cur.moveToPrevious());
				// Close the cursor
				if(cur!=null)
	            {
	                cur.close();
	            }
			
			Message msg=new Message();
	        msg.what=1;
	        msg.obj=mlist;
	        mHandler.sendMessage(msg);
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// Returning here keeps the cursor from being closed a second time below.
				return;
	        }
	     // Reached only when the cursor has no rows.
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
