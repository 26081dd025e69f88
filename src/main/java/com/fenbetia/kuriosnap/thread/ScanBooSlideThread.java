/*
 * After a one-second wait, lists the files directly inside KurioSNAP on external storage that end
 * in one of three extensions. It orders them newest-modified first and sends them to the handler
 * as message 4. setinterrupt makes the scan skip the remaining entries, but the message is still
 * sent.
 */
package com.fenbetia.kuriosnap.thread;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanBooSlideThread extends Thread
{
	Context mContext;
	Handler mHandler;
	volatile Boolean isinterrupt=false;
	List<String> file_list=new ArrayList<String>();
	public ScanBooSlideThread(Context context,Handler handler)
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
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		String dir_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP/";
		File dir_file = new File(dir_path);
        if(dir_file.exists() && dir_file.isDirectory())
        {
        	// listFiles returns null on an I/O error, which is scanned as an empty folder.
        	File filelist[] = dir_file.listFiles();
        	// Walks the array from its last entry to its first; the order does not matter because
        	// the list is sorted afterwards.
        	for(int i=(filelist==null)?0:filelist.length;i>0;i--)
        	{
        		// Once interrupted, the loop keeps counting down but adds nothing.
        		if(!isinterrupt)
        		{
        			File file = filelist[i - 1];
        			if(file.isFile())
        			{
        				String file_path=file.getAbsolutePath();
        				if(file_path.endsWith(".extension") || file_path.endsWith(".ssfs") || file_path.endsWith(".asfx"))
        				{
        					file_list.add(file_path);
        				}
        			}
        			
        		}
        		
        	}
        }
        
        ArrayList<String> return_mlist=new ArrayList<String>();
		
		// Selection sort: each pass moves the newest remaining file to the result. The strict
		// comparison keeps the earlier-listed file on ties. Example: times 5, 9 and 7 come out as
		// 9, 7, 5.
		while(file_list.size()>0)
		{
			int getpos=0;
			File max=new File(file_list.get(0));
			for(int i=1;i<file_list.size();i++)
			{
				File min=new File(file_list.get(i));
				if(max.lastModified()<min.lastModified())
				{
					max=min;
					getpos=i;
				}
			}
			
			return_mlist.add(file_list.get(getpos));
			file_list.remove(getpos);
		}
		
		// Sent even when nothing was found.
		Message msg=new Message();
        msg.what=4;
        msg.obj=return_mlist;
        mHandler.sendMessage(msg);
		try
		{
			Thread.sleep(200);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	
	}
	public void setinterrupt(Boolean val)
	{
		isinterrupt=val;
	}
	
}
