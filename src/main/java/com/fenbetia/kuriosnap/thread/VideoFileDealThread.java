/*
 * Compresses each listed video into KurioSNAP/Video on external storage under a "Video_pc_" name,
 * using the small-video-record library. Files already carrying a prefix are passed through, and
 * existing outputs are reused. Each source is copied into KurioSNAP/test and compressed from
 * there, and a test/temp cache folder serves as a lock between runs. Progress goes to the handler
 * as message 11 (a duration string, "sucess" or "error"), and the final list is sent as message 5
 * unless interrupted.
 */
package com.fenbetia.kuriosnap.thread;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.fenbetia.kuriosnap.R;
import com.mabeijianxi.smallvideorecord2.JianXiCamera;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;
import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class VideoFileDealThread extends Thread {
	

	    Handler message_handler;
	    ArrayList<String> mList=null;
	String dir_path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP/test";
	String video_path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP/Video";
	volatile Boolean isinterrupt=false;
	Activity mContext=null;
	/**
	 * Creates the staging folder and the output folder if they are missing.
	 */
	public VideoFileDealThread(Activity context, Handler message_handler,ArrayList<String> mlist)
	{
		this.mContext=context;
		this.message_handler=message_handler;
		mList=mlist;
		File dir_file=new File(dir_path);
		if(!dir_file.exists())
		{
			  dir_file.mkdirs();
		}
		File video_dir_file=new File(video_path);
		if(!video_dir_file.exists())
		{
			  video_dir_file.mkdirs();
		}
	}
	
	@Override
	public void run()
	{
        // No loop is run on this worker thread's looper, so the toast below is shown from the UI
        // thread.
        Looper.prepare();
		ArrayList<String> return_mlist=new ArrayList<String>();
		Boolean iserror=false;
		//压缩开始过之后，后续文件等待更久
		int sleep_factor=0;
		// A file that fails is tried once more, then skipped.
		int retried=-1;
		for(int i=0;i<mList.size();i++)
		{
			if(!isinterrupt)
			{
				String filePath=mList.get(i);
				//获取文件名字，同时也起到了过滤的作用
				try
				{
					String filename=filePath.substring(filePath.lastIndexOf("/") + 1);
					// Names with these prefixes count as already processed and are passed through
					// unchanged.
					if(filename.startsWith("Video_pc_")||filename.startsWith("Video_snap_"))
					{
						return_mlist.add(filePath);
						continue;
					}else{
						filename="Video_pc_"+filename;
					}
					// Example: "/sd/clip.one.mp4" becomes "Video_pc_clip.one.mp4", with type "mp4"
					// and stem "Video_pc_clip-one", so the output is Video/Video_pc_clip-one.mp4.
					// A name without a dot makes substring throw, which leads to one retry and
					// then a skip.
					String file_type= filename.substring(filename.lastIndexOf(".")+1);
					int filelength=filename.lastIndexOf(".");
					if(filelength>121)
					{
						filelength=121;
					}else{
						filelength=filename.lastIndexOf(".");
					}
					String video_name= filename.substring(0, filelength).replace(".", "-").replace(" ", "-");
					String mFileName=video_path+"/"+video_name+"."+file_type;
					File temp_video_path=new File(mFileName);
					// A finished output already in place is reused without compressing again.
					if(temp_video_path.exists())
					{
						return_mlist.add(mFileName);
						continue;
					}
					temp_video_path=new File(mFileName+".temp");
					// A ".temp" output is renamed into place and accepted as finished.
					if(temp_video_path.exists())
					{
						temp_video_path.renameTo(new File(mFileName));
						 return_mlist.add(mFileName);
						 continue;
					}
					 MediaMetadataRetriever m_retriever = new MediaMetadataRetriever(); 
					 m_retriever.setDataSource(filePath);
					 String height=m_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					 String width=m_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					 m_retriever.release();
					 // Missing metadata makes parseInt throw, which retries the file once.
					 int video_size=Integer.parseInt(height)*Integer.parseInt(width);
					// 1920x1080 is 2,073,600 pixels and passes; 2560x1440 is 3,686,400 and is
					// skipped with a toast, and it is not added to the result.
					if(video_size>2103700)
				   {
					   mContext.runOnUiThread(new Runnable() {
						   public void run() {
							   Toast.makeText(mContext, filePath.substring(filePath.lastIndexOf("/") + 1)+" "+mContext.getResources().getString(R.string.file_too_large_title), Toast.LENGTH_LONG).show();
						   }
					   });
						continue;
					}
					
					// Taking the scale as the divisor of each side, 1920x1080 with 2 and 1280x720
					// with 1.3333334 both come out as 960x540; videos of 518,400 pixels or fewer
					// keep their size.
					float video_width=1f;
					if(video_size>=2073600)
					{
						video_width=2f;
					}else if(video_size>518400){
						video_width=1.3333334f;
					}
					
					
					MediaPlayer mLocalMediaPlayer = new MediaPlayer();
					try
				     {
						mLocalMediaPlayer.setDataSource(filePath);
						// The player is prepared only to read the duration; errors here are
						// printed, and the file is still compressed.
						mLocalMediaPlayer.prepare();
						Thread.sleep(sleep_factor*3000+50);
						// Example: a 12,500 ms clip gives "Video_pc_clip-one.mp4/12".
						String duration_message=video_name+"."+file_type+"/"+mLocalMediaPlayer.getDuration()/1000;
						Message msg=new Message();
				        msg.what=11;
				        msg.obj=duration_message;
				        message_handler.sendMessage(msg);
				     } catch (IOException e) {
				    	e.printStackTrace();
				 	 }catch (Exception e) {
						e.printStackTrace();
				 	}
					try
				     {
					   mLocalMediaPlayer.release();
					   // sleep_factor is 0 until the first compression starts, so waits are 50 ms
					   // at first and 3050 ms and 1050 ms afterwards.
					   Thread.sleep(sleep_factor*1000+50);
					   
					    String temp_video_path1=dir_path+"/temp";
					    File temp_file_path=new File(temp_video_path1);
					    // Polls once a second while a cache folder from another compression still
					    // exists. An interrupt leaves through the break below, which ends the
					    // whole loop and suppresses the final message.
					    while(temp_file_path.exists() && (! isinterrupt))
					    {
					     Thread.sleep(1000);
					    }
					    if(isinterrupt)break;
					    JianXiCamera.setVideoCachePath(temp_video_path1);
					    String copy_file_path=dir_path+"/"+video_name+"."+file_type;
						copyFile(filePath,copy_file_path);
						sleep_factor=1;
						LocalMediaConfig.Buidler buidler = new LocalMediaConfig.Buidler();
						final LocalMediaConfig config = buidler
								  .setVideoPath(copy_file_path)
								  .captureThumbnailsTime(1)
								  .doH264Compress(new AutoVBRMode())
								  .setFramerate(29) //压缩视频 帧率
								  .setScale(video_width) //压缩视频  分辨率缩小的倍数
								  .build();
						 LocalMediaCompress  mLocalMediaCompress = new LocalMediaCompress(config);
						  OnlyCompressOverBean local_file = mLocalMediaCompress.startCompress();
						  // The staging copy is deleted whether or not compression succeeded.
						  new File(copy_file_path).delete();
						  // A file counts as done only if compression succeeded and its result was
						  // copied to the output name.
						  if(local_file.isSucceed() && copyFile(local_file.getVideoPath(),mFileName))
							{
								 return_mlist.add(mFileName);
								 if(!isinterrupt)
								 {
									Message msg=new Message();
							        msg.what=11;
							        msg.obj="sucess";
							        message_handler.sendMessage(msg);
								 }
						  }else{
							  if(!isinterrupt)
								 {
							  Message msg=new Message();
						        msg.what=11;
						        msg.obj="error";
						        message_handler.sendMessage(msg);
								 }
						  }
						 mLocalMediaCompress.release();
					     // Clearing the cache folder lets the wait loop for the next file go on.
					     deleteFile(new File(temp_video_path1));
					     
					  
				  }catch (Exception e) {
					  e.printStackTrace();
					  // On failure, i is decremented so the same file is retried once.
					  if(retried!=i){ retried=i; i=i-1; }
					  deleteFile(new File(dir_path+"/temp"));
				}
					
				}catch (Exception e) {
						e.printStackTrace();
						// Example: file 3 fails, so retried becomes 3 and i becomes 2; the loop
						// runs file 3 again, and on a second failure retried equals i, so
						// processing moves on to file 4.
						if(retried!=i){ retried=i; i=i-1; }
						deleteFile(new File(dir_path+"/temp"));
				}
					
			}else{
				break;
			}
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// After an interrupt no final list is sent.
		if(!isinterrupt)
		{
			Message msg=new Message();
	        msg.what=5;
	        msg.obj=return_mlist;
	        message_handler.sendMessage(msg);
		}
		
	}
	
	/**
	 * A directory's contents are deleted first so that the directory itself can then be deleted.
	 */
	private void deleteFile(File file){
        if(file.exists()){ 
            if(file.isFile()){ 
                file.delete(); 
            }else if(file.isDirectory()){
                File files[] = file.listFiles(); 
                for(int i=0;i<files.length;i++){ 
                    this.deleteFile(files[i]); 
                } 
            } 
            file.delete(); 
        }
        System.gc();
    } 
	/**
	 * available() is an estimate and returns an int.
	 */
	public static int getFileSize(File f) throws Exception
	{  
        // Stays -1 when the file does not exist.
        int size = -1;  
        if (f.exists())  
        {  
            try (FileInputStream fis = new FileInputStream(f)) {
                size = fis.available();
            }
        }  
        return size;  
    }   
	
	/**
	 * Copies in 1 KB chunks; false when the source is missing or the copy fails.
	 */
	public Boolean copyFile(String oldPath, String newPath) {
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
		// Only byteread bytes are written, because the last chunk can be shorter than the buffer.
		fs.write(buffer, 0, byteread);
		}
		}
		return true;
		}
		}
		catch (Exception e) {
		System.out.println("复制单个文件操作出错");
		e.printStackTrace();
		// a partial copy is not kept, so it is never taken for finished output
		new File(newPath).delete();
		}
		return false;
		}
	
	public void setinterrupt(Boolean val)
	{
		isinterrupt=val;
		if(isinterrupt)
		{
			// Thread.interrupted() is static and clears the interrupt status of the thread calling
			// setinterrupt, not of this worker; the worker sees the change through the volatile
			// flag.
			Thread.interrupted();
		}
	}
}
