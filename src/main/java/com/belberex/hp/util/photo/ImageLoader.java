package com.belberex.hp.util.photo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belberex.hp.util.view.BitmapHelper;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载器
 * Decodes local image files on a small thread pool, keeps the bitmaps in a memory cache, and sets
 * each on its ImageView on the UI thread, unless the view has been given another path meanwhile
 * (a recycled grid cell).
 */
public class ImageLoader {

	/**
	 * Order in which queued decodes run. LIFO serves the cells scrolled to last first.
	 */
	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	private final LruCache<String, Bitmap> mLruCache;
	private final ExecutorService mThreadPool;
	private final LinkedList<Runnable> mTaskQueue = new LinkedList<Runnable>();
	private final Type mType;
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		mType = type;
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		// An eighth of the heap, in kilobytes, e.g. 32 MB with a 256 MB heap.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
	}

	/**
	 * The first call fixes the thread count and the order; later calls return the same loader.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * Shows the image file at path in imageView. With fitView the file is decoded at about the
	 * view's size (the screen's when the view is not laid out yet); otherwise at full size.
	 */
	public void loadImage(final String path, final ImageView imageView, final boolean fitView) {
		imageView.setTag(path);
		Bitmap cached = mLruCache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		final int[] size = fitView ? getTargetSize(imageView) : new int[] { 0, 0 };
		addTask(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = BitmapHelper.file2Bitmap(path, size[0], size[1]);
				if (bitmap == null) {
					return;
				}
				mLruCache.put(path, bitmap);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private synchronized void addTask(Runnable task) {
		mTaskQueue.add(task);
		// Each worker run takes whichever queued task the order says, not necessarily this one.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable next = takeTask();
				if (next != null) {
					next.run();
				}
			}
		});
	}

	private synchronized Runnable takeTask() {
		return mType == Type.LIFO ? mTaskQueue.pollLast() : mTaskQueue.pollFirst();
	}

	private static int[] getTargetSize(ImageView imageView) {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		if (width <= 0 && lp != null) {
			width = lp.width;
		}
		if (height <= 0 && lp != null) {
			height = lp.height;
		}
		DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
		if (width <= 0) {
			width = dm.widthPixels;
		}
		if (height <= 0) {
			height = dm.heightPixels;
		}
		return new int[] { width, height };
	}
}
