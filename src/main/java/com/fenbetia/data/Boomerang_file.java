/*
 * Builds a list of RGB_565 bitmaps and a playback speed from one file, all inside the constructor.
 * A 42-byte header gives a 2-byte little-endian speed and five start/end offset pairs, and each
 * pair's span is read from the stream and decoded by byteToBitmap. The getters only return what
 * the constructor collected, so a read error leaves a partial list and speed 0.
 */
package com.fenbetia.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class Boomerang_file {
	private int play_speed = 0;
	private ArrayList<Bitmap> bitmap_list = new ArrayList<Bitmap>();

	public Boomerang_file(String file_path) {
		// open file
		try (FileInputStream fInputStream = new FileInputStream(file_path)) {
			// read 2byte(play speed) + 40byte(5bitmap information)
			byte[] head_byte = new byte[42];
			fInputStream.read(head_byte);

			// get play_speed information
			byte[] getspeed_byte = new byte[2];
			System.arraycopy(head_byte, 0, getspeed_byte, 0, 2);
			play_speed = (int) byte2int(getspeed_byte);

			byte[] bitmap_content = new byte[4];
			for (int push_bitmap = 0; push_bitmap < 5; push_bitmap++) {
				// Pair k starts at 2 + 8k, so k = 4 reads bytes 34 to 41, which ends the 42-byte
				// header.
				System.arraycopy(head_byte, 2 + push_bitmap * 4 * 2,
						bitmap_content, 0, bitmap_content.length);
				// read bitmap start position
				int bitmap_start_postion = (int) byte2int(bitmap_content);

				System.arraycopy(head_byte, 2 + push_bitmap * 2 * 4 + 4,
						bitmap_content, 0, bitmap_content.length);
				// read bitmap end position
				int bitmap_finish_position = (int) byte2int(bitmap_content);
				// Only the difference is used: start 42 and end 1042 give 1000 bytes, read from
				// wherever the stream stands, so images must follow the header back to back in
				// pair order.
				int bitmap_length = bitmap_finish_position - bitmap_start_postion;
				// read bitmap
				if (bitmap_length > 0) {
					// A span longer than the bytes left stops all later images, and those already
					// decoded stay in the list.
					if (bitmap_length > fInputStream.getChannel().size() - fInputStream.getChannel().position()) {
						break;
					}
					byte[] read_bitmap_content = new byte[bitmap_length];
					fInputStream.read(read_bitmap_content);

					// BitmapFactory.decodeStream returns null for bytes it cannot decode, and that
					// null is added like any other entry.
					bitmap_list.add(byteToBitmap(read_bitmap_content));
				}
			}

		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public ArrayList<Bitmap> getBitmap() {
		return bitmap_list;
	}

	public int getSpeed() {
		return play_speed;
	}

	private long byte2int(byte[] b) {
		long s = 0;
		// little-endian, lowest byte first
		for (int i = 0; i < b.length; i++) {
			// Little-endian: {0xE8, 0x03} gives 232 + 3 * 256 = 1000.
			s += (b[i] & 0xff) << i * 8;
		}
		return s;
	}

	public static Bitmap byteToBitmap(byte[] data) {
		Bitmap mbitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		ByteArrayInputStream isBm = new ByteArrayInputStream(data);
		SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(
				BitmapFactory.decodeStream(isBm, null, options));
		mbitmap = softReference.get();

		try {
			isBm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return mbitmap;
	}
}
