/*
 * A worker thread that replays a packed slideshow file in a loop until setinterrupt(true) is
 * called. Each pass reopens the file and reads a 4-byte count, a fixed table of 512 four-byte
 * lengths and a fixed table of 512 names of 4096 bytes, then the contents in order. The first pass
 * only writes the first non-image entry to a temporary file and sends it as message what 2. Later
 * passes decode each JPG or BMP entry and send it as what 1 about every 900 ms, both to the
 * Handler given to the constructor.
 */
package com.fenbetia.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class SlideShow_file extends Thread{
    Context mContext;
    Handler mHandler;
    String mPath;
    /**
     * Set from another thread through setinterrupt and checked between entries, so a stop takes
     * effect at the next check; the content loop also sets it when a length runs past the end of
     * the file.
     */
    volatile Boolean isinterrupt = false;
    File tempMp3 = null;
    String dir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP/slideshow";
    int MAX_FILE_COUNT=512;
    int MAX_PATH=256;
    
    public SlideShow_file( Context context, String path , Handler handler){
        mContext = context;
        mPath = path;
        mHandler = handler;
    }
    
    @Override
    public void run(){
    	Boolean is_first_file = true;
    	
    	while(isinterrupt==false)
    	{
    		try (FileInputStream fileRead = new FileInputStream(mPath)) {

    			int file_number = 0;
    			long file_size = 0;

    			fileRead.available();
    			byte[] file_size_byte = new byte[4];
    			fileRead.read(file_size_byte);
    			file_size = byte2int(file_size_byte);
    			// A count below zero or above 512 ends the thread, because the fixed tables hold
    			// at most 512 entries.
    			if (file_size < 0 || file_size > MAX_FILE_COUNT)
    			{
    				break;
    			}
    			file_number = (int) file_size;

    			// read file size data and file name data from file
    			String[] file_name=new String[file_number];
    			// Both tables are read at full size whatever the count, so contents begin at byte
    			// 4 + 2048 + 2097152 = 2099204.
    			byte[] file_length = new byte[MAX_FILE_COUNT*4];
    			fileRead.read(file_length);
    			byte[] file_name_data = new byte[MAX_FILE_COUNT*4096];
    			fileRead.read(file_name_data);
    			for (int i = 0; i < file_size; i++) 
    			{
    				// get every file name in byte array
    				byte[] temp_name_byte = new byte[4096];
    				System.arraycopy(file_name_data, 4096*i, temp_name_byte, 0,temp_name_byte.length);

    				file_name[i]=byteToString(temp_name_byte);


    				if (isinterrupt == true)
    					break;

    			}

    			for (int i = 0; i < file_size && isinterrupt == false; i++) 
    			{
    				// get every file length size in byte array
    				byte[] temp_byte = new byte[4];
    				System.arraycopy(file_length, i * 4, temp_byte, 0,
    						temp_byte.length);

    				// get every file content actual length
    				long temp_file_length = byte2int(temp_byte);
    				// A length past the remaining bytes stops this pass and, through isinterrupt,
    				// the whole loop.
    				if (temp_file_length < 0 || temp_file_length > fileRead.getChannel().size() - fileRead.getChannel().position())
    				{
    					isinterrupt = true;
    					break;
    				}

    				// get every file content in byte array
    				byte[] temp_file_content = new byte[(int) temp_file_length];
    				// Contents are read even for entries that are then skipped, which keeps the
    				// stream in step with the length table.
    				fileRead.read(temp_file_content);


    				// Matching is by substring and only these exact cases, so "a.jpg" is an image
    				// and any other name is handled as the music entry.
    				if (file_name[i].contains(".JPG") || file_name[i].contains(".BMP") || file_name[i].contains(".jpg") || file_name[i].contains(".bmp"))
    				{
    					if (is_first_file == false)
    					{
    					Bitmap temp_bitmap = byteToBitmap(temp_file_content);

    					// Each image is decoded first and then held 900 ms before sending, which
    					// sets the slide pace.
    					Thread.sleep(900);

    					Message message = new Message();
    					message.what = 1;
    					message.obj = temp_bitmap;
    					mHandler.sendMessage(message);
    					}
    				}else
    				{
    					if (is_first_file == true)
    					{
    						File saveDir=new File(dir);  
    						if(!saveDir.exists())  
    						{  
    							saveDir.mkdirs();  
    						}  
    						// The file lands in the slideshow directory that the activity deletes
    						// in onDestroy; deleteOnExit covers only a normal VM exit.
    						tempMp3 = File.createTempFile("skidshow", "mp3", saveDir);  
    						tempMp3.deleteOnExit();
    						try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
    							fos.write(temp_file_content);
    						}

    						// The index jump after this message lets the loop's i++ end the loop,
    						// so nothing after the first non-image entry is read on the first
    						// pass.
    						Message message = new Message();
    						message.what = 2;
    						message.obj = tempMp3;
    						mHandler.sendMessage(message);

    						// on the first pass only the music is extracted
    						i=file_number-1;
    					}
    				}
    			}

    			is_first_file = false;
    		} catch (FileNotFoundException e) {
    			// a missing or unreadable file ends the thread instead of being reopened at once
    			e.printStackTrace();
    			break;
    		} catch (IOException e) {
    			e.printStackTrace();
    			break;
    		} catch (InterruptedException e) {
    			// An interrupted sleep is only printed; the loop then reopens the file and starts
    			// a new pass.
    			e.printStackTrace();
    		}
    	}
    }
    
    public static Bitmap byteToBitmap(byte[] data){  
        Bitmap mbitmap=null;   
        BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inSampleSize = 1 ;   //其中options.inSampleSize为缩放的倍数。  
        options.inPreferredConfig = Bitmap.Config. RGB_565 ; //这个枚举变量有四个值：ALPHA_8，ARGB_4444，ARGB_8888，RGB_565，通常的Android图像都是采用8888的大小的。  
        ByteArrayInputStream isBm = new ByteArrayInputStream(data); //利用byte类型的data构建一个得到的Bitmap，并返回它。  
        SoftReference<Bitmap> softReference = new SoftReference<Bitmap> (BitmapFactory.decodeStream(isBm, null , options));
        mbitmap = softReference.get(); 
        
        try {
			isBm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return mbitmap;  
    }
    
    public void setinterrupt(Boolean inter){
    	isinterrupt=inter;
    }
    
    
    /**
     * Returns the whole file sized by available(), or null when it does not exist or reading
     * throws.
     */
    private byte[] read_file(String file_path) {
		File file = new File(file_path);
		if (!file.exists()) {
			return null;
		}

		try {
			FileInputStream fInputStream = new FileInputStream(file_path);
			byte[] file_byte = new byte[fInputStream.available()];
			fInputStream.read(file_byte);
			fInputStream.close();

			return file_byte;
		} catch (Exception error) {
			error.printStackTrace();
		}

		return null;
	}
    
    /**
     * Drops trailing zero bytes and decodes the rest with the platform charset, so "a.jpg"
     * followed by zeros gives a five-byte name.
     */
    private String byteToString(byte[] file_name)
	{
    	int i=file_name.length-1;
    	for (;i>=0;i--)
    	{
    		if (file_name[i]!=0)
    			break;
    	}
    	i++;
    	byte[] temp_byte=new byte[i];
    	System.arraycopy(file_name, 0, temp_byte, 0, temp_byte.length);
		return new String(temp_byte);
	}
    
    private long byte2int(byte[] file_length)
	{
		long s = 0;
		// little-endian, lowest byte first
		for (int i = 0; i < file_length.length; i++)
		{
			s += (file_length[i] & 0xff) << i * 8;
		}
		
		return s;
	}
}
