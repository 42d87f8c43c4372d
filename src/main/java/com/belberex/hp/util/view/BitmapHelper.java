package com.belberex.hp.util.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 位图工具类
 * Decoding helpers subsample large images to about the size asked for, so a photo from the
 * camera does not have to fit in memory at full resolution.
 */
public class BitmapHelper {

	private static final String TAG = "BitmapHelper";

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn onto a new bitmap of
	 * its intrinsic size (1x1 when it has none).
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Decodes the file at no less than width x height where the image allows it. Null when the
	 * file is missing or is not an image.
	 */
	public static Bitmap file2Bitmap(String path, int width, int height) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = calculateInSampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Writes the bitmap as PNG when the path ends in ".png", otherwise as JPEG. Missing folders are
	 * created. False when nothing could be written.
	 */
	public static boolean bitmap2File(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			boolean written = bitmap.compress(format, 100, fos);
			fos.flush();
			return written;
		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads a file: or content: image through the app context's resolver, subsampled like
	 * file2Bitmap. Null when it cannot be read.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, int width, int height) {
		ContentResolver resolver = Configuration.getContext().getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			opts.inSampleSize = calculateInSampleSize(opts, width, height);
			opts.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The file system path behind a file: Uri, or behind a content: Uri of the media store. Null
	 * when the Uri names no local file.
	 */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} catch (Exception e) {
				Logger.logThrowable(TAG, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size, e.g. a
	 * 2560x1920 photo asked for at 640x480 is decoded with 4.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while (opts.outWidth / (inSampleSize * 2) >= reqWidth
				&& opts.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
