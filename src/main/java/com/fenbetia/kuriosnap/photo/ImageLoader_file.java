package com.fenbetia.kuriosnap.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads grid thumbnails off the UI thread: a video frame for mp4/mov, a scaled-down decode for
 * anything else. Thumbnails are kept in a memory cache by path. The view's tag holds the path it
 * waits for, so a recycled cell never gets an older request's bitmap.
 */
public class ImageLoader_file
{
	public enum Type
	{
		FIFO, LIFO
	}

	// Largest thumbnail side in pixels.
	private static final int MAX_SIZE = 256;

	private static ImageLoader_file mInstance;

	private final LruCache<String, Bitmap> mCache;
	/**
	 * Pending loads, guarded by synchronizing on the list itself. The pool only runs shells that
	 * pick a task from here.
	 */
	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private final ExecutorService mPool;
	private final Type mType;
	/**
	 * Results are posted to the main thread, because the ImageView may only be changed there.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader_file(int threadCount, Type type)
	{
		// A null type falls back to LIFO, so the most recently requested thumbnail is decoded
		// first.
		mType = (type == null) ? Type.LIFO : type;
		// An eighth of the heap, counted in bytes.
		int cacheSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				// Counted in bytes to match cacheSize; another unit would make the cache evict at
				// the wrong point.
				return value.getByteCount();
			}
		};
		// Daemon workers, so an idle loader never keeps the process alive.
		mPool = Executors.newFixedThreadPool(Math.max(1, threadCount), new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "ImageLoader_file");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * The first call creates the loader; later calls return it and ignore their arguments.
	 */
	public static synchronized ImageLoader_file getInstance(int threadCount, Type type)
	{
		if (mInstance == null)
			mInstance = new ImageLoader_file(threadCount, type);
		return mInstance;
	}

	/**
	 * Must be called on the UI thread. A cache hit is set at once; otherwise the view keeps what it
	 * shows (the adapter's placeholder) until the thumbnail is ready, and keeps it if decoding fails.
	 */
	public void loadImage(final String path, final ImageView imageView, Context context)
	{
		if (path == null || imageView == null)
			return;
		// The tag is set before the cache check, so a pending task for the view's earlier path
		// sees the change and drops out.
		imageView.setTag(path);
		Bitmap cached = mCache.get(path);
		if (cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}
		// Measured here on the UI thread; the task only uses the resulting number.
		final int size = targetSize(imageView);
		addTask(new Runnable()
		{
			@Override
			public void run()
			{
				// The cell was recycled for another path; that request has its own task.
				if (!path.equals(imageView.getTag()))
					return;
				// Checked again because another task for the same path may have filled the cache
				// while this one waited.
				Bitmap bm = mCache.get(path);
				if (bm == null)
				{
					// A missing file is a failed load; some decoders would still hand back a
					// blank bitmap for it.
					if (!new File(path).isFile())
						return;
					try
					{
						bm = isVideo(path) ? videoFrame(path, size) : decodeScaled(path, size);
					} catch (Exception | OutOfMemoryError e)
					{
						bm = null;
					}
					if (bm == null)
						return;
					// Cached before the tag check on the UI thread, so a result no longer wanted
					// still serves the next request for this path.
					mCache.put(path, bm);
				}
				final Bitmap result = bm;
				mUiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again because the view may have been rebound between decoding
						// and this post running.
						if (path.equals(imageView.getTag()))
							imageView.setImageBitmap(result);
					}
				});
			}
		});
	}

	/**
	 * Every queued task gets one pool slot; the slot then takes the newest (LIFO) or the oldest
	 * (FIFO) pending task, so the order is decided by the list, not by the pool's own queue.
	 */
	private void addTask(Runnable task)
	{
		synchronized (mTasks)
		{
			mTasks.add(task);
		}
		mPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Runnable next;
				synchronized (mTasks)
				{
					// add appends at the end, so pollLast gives the newest task and pollFirst the
					// oldest.
					next = (mType == Type.LIFO) ? mTasks.pollLast() : mTasks.pollFirst();
				}
				// Shells and tasks are added one for one; the null check only guards an empty
				// list.
				if (next != null)
					next.run();
			}
		});
	}

	/**
	 * The view's set size (the adapters set the layout params before loading), capped at MAX_SIZE.
	 */
	private static int targetSize(ImageView view)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Layout params come first because an unmeasured view has size 0. MATCH_PARENT and
		// WRAP_CONTENT are negative, so they fall back to the measured size.
		int w = (lp != null && lp.width > 0) ? lp.width : view.getWidth();
		int h = (lp != null && lp.height > 0) ? lp.height : view.getHeight();
		int size = Math.max(w, h);
		// For example, a 200 px cell gives 200, while a 400 px cell or an unknown size gives 256.
		return (size <= 0 || size > MAX_SIZE) ? MAX_SIZE : size;
	}

	private static boolean isVideo(String path)
	{
		// Only these four exact spellings count as video; "a.Mp4" is decoded as a picture.
		return path.endsWith(".mp4") || path.endsWith(".MP4") || path.endsWith(".mov")
				|| path.endsWith(".MOV");
	}

	/**
	 * Reads only the bounds first, then decodes with a power-of-two inSampleSize: the smaller side
	 * stays at least size, and the larger side is halved further while it is over four times size.
	 */
	private static Bitmap decodeScaled(String path, int size)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth;
		int h = options.outHeight;
		// A file BitmapFactory cannot read reports no positive bounds, so it gives null without a
		// full decode.
		if (w <= 0 || h <= 0)
			return null;
		int sample = 1;
		// For example, at size 256 a 4000x3000 photo gets sample 8 and decodes to 500x375. An
		// 8000x300 panorama gets sample 8 from the second test alone and decodes to 1000x37.
		while (Math.min(w, h) / (sample * 2) >= size || Math.max(w, h) / sample > size * 4)
			sample *= 2;
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A frame from MediaMetadataRetriever, else ThumbnailUtils' one, shrunk so its larger side is
	 * at most size.
	 */
	@SuppressWarnings("deprecation")
	private static Bitmap videoFrame(String path, int size)
	{
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (Exception e)
		{
			frame = null;
		} finally
		{
			// release has its own try, so a failure there does not lose a frame already read.
			try
			{
				retriever.release();
			} catch (Exception e)
			{
			}
		}
		if (frame == null)
			frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		if (frame == null)
			return null;
		int w = frame.getWidth();
		int h = frame.getHeight();
		int max = Math.max(w, h);
		if (max <= size)
			return frame;
		// For example, 1920x1080 at size 256 becomes 256x144. Math.max(1, ...) keeps a very thin
		// frame from getting a zero side.
		Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, w * size / max),
				Math.max(1, h * size / max), true);
		// createScaledBitmap may return the same object, and recycling it then would free the
		// result.
		if (small != frame)
			frame.recycle();
		return small;
	}
}
