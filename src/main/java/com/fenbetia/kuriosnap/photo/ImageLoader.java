package com.fenbetia.kuriosnap.photo;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loader used for folder covers. It only hands the work on to the single ImageLoader_file, so both
 * share one memory cache and one set of worker threads.
 */
public class ImageLoader
{
	/**
	 * Mirrors ImageLoader_file.Type; getInstance maps each value to its counterpart.
	 */
	public enum Type_1
	{
		FIFO, LIFO
	}

	/**
	 * Set once by the synchronized getInstance; later calls ignore their arguments.
	 */
	private static ImageLoader mInstance;
	private final ImageLoader_file mLoader;

	private ImageLoader(ImageLoader_file loader)
	{
		mLoader = loader;
	}

	/**
	 * The first call creates the loader. If ImageLoader_file already exists, its thread count and
	 * order stay as they were first set.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type_1 type)
	{
		if (mInstance == null)
		{
			ImageLoader_file.Type t = (type == Type_1.FIFO) ? ImageLoader_file.Type.FIFO
					: ImageLoader_file.Type.LIFO;
			mInstance = new ImageLoader(ImageLoader_file.getInstance(threadCount, t));
		}
		return mInstance;
	}

	public void loadImage(String path, ImageView imageView, Context context)
	{
		mLoader.loadImage(path, imageView, context);
	}
}
