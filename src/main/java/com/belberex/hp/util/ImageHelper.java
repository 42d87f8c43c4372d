/*
 * Shrinks image files on disk and does small path and bitmap helpers. compress decodes the source
 * at a reduced sample size and writes it as JPEG to a new uniquely named file in the cache folder
 * from getCachePath. compressAndReplace then copies that result over the original and removes the
 * cache copy. Paths flow through getSuffix, which gives both the new file's extension and the
 * isImageFile check against the fixed suffix set.
 */
package com.belberex.hp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.belberex.hp.core.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ImageHelper {

	/**
	 * Default sample size used by the one-argument compress and compressAndReplace.
	 */
	private static final int BE = 2;// 图片的缩小比例，2表示缩小为原来的1/2
	private static final int QU = 80;// 图片的压缩质量

	/**
	 * Lower-case extensions that isImageFile accepts; it is filled once in the static block below.
	 */
	private static final Set<String> SUFFIXS = new HashSet<String>();

	static {
		SUFFIXS.add("jpg");
		SUFFIXS.add("jpeg");
		SUFFIXS.add("png");
		SUFFIXS.add("bmp");
		SUFFIXS.add("gif");
	}

	/**
	 * 压缩图片并保存到新的文件中
	 * 
	 * @param src
	 *            图片的原始路径
	 * @param be
	 *            图片的缩小比例，2表示缩小为原来的1/2
	 * @param qu
	 *            图片的压缩质量
	 * @return 压缩后图片的路径
	 */
	public static final String compress(String src, int be, int qu) {
		src = src.trim();
		File f = new File(src);
		// A missing file or a directory fails at once with a RuntimeException.
		if ((!f.exists()) || (f.isDirectory())) {
			throw new RuntimeException("\u4e0d\u80fd\u5bf9\u4e0d\u5b58\u5728\u7684\u6587\u4ef6\u6216\u76ee\u5f55\u8fdb\u884c\u538b\u7f29!");
		}

		// The suffix is taken before decoding so the output file keeps the source's extension.
		String suffix = getSuffix(src);

		// 将图片装载到内存中----start
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the first decode reads only the size into options and
		// allocates no pixels; the flag is then cleared so the second decode builds the bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);

		options.inJustDecodeBounds = false;

		// inSampleSize 2 keeps every second pixel in each direction, so a 4000x3000 source decodes
		// to 2000x1500.
		options.inSampleSize = be;
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		// 将图片装载到内存中----end

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Log.i("[ImageHelper]", src + "->width:" + w + ",height:" + h);

		// 将压缩后的图片保存到磁盘中----start
		String dest = getCachePath() + "o2o_" + UUID.randomUUID() + "." + suffix;
		// The name joins the cache folder, a random UUID and the old suffix, so repeated calls
		// never overwrite each other's output.
		File file = new File(dest);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Flush and close run only when compress reports success.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, qu, out)) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			String message = "\u538b\u7f29\u56fe\u7247[" + src + "]\u65f6\u53d1\u751f\u5f02\u5e38\uff1a" + e.getMessage();
			throw new RuntimeException(message, e);
		}
		src = dest;
		return src;
		// 将压缩后的图片保存到磁盘中----end
	}

	/**
	 * Uses the BE and QU defaults.
	 */
	public static String compressAndReplace(String src) {
		src = compressAndReplace(src, BE, QU);
		return src;
	}

	/**
	 * 压缩图片并覆盖原始图片文件
	 * 
	 * @param src
	 *            图片的原始路径
	 * @param be
	 *            图片的缩小比例，2表示缩小为原来的1/2
	 * @param qu
	 *            图片的压缩质量
	 * @return 压缩后图片的路径，复制失败时返回缓存中压缩后图片的路径
	 */
	public static String compressAndReplace(String src, int be, int qu) {
		// 压缩图片，返回的是被压缩后的图片路径
		String compressedPath = compress(src, be, qu);
		File f = new File(compressedPath);
		// 原始文件
		File originalFile = new File(src);

		FileInputStream in = null;
		FileOutputStream out = null;

		// When the compressed file is missing, nothing is copied and the original path is returned
		// unchanged.
		if (f.exists() && f.isFile()) {

			try {
				// The original is deleted and recreated empty before the copy, so the bytes are
				// written into a fresh file.
				originalFile.delete();
				originalFile.createNewFile();

				in = new FileInputStream(f);
				out = new FileOutputStream(originalFile);

				byte[] buffer = new byte[BUFFER_SIZE];

				// Copies in BUFFER_SIZE chunks until read returns -1 at end of stream.
				while (true) {
					int length = in.read(buffer);
					if (length > -1) {
						out.write(buffer, 0, length);
						out.flush();
					} else {
						break;
					}
				}
			} catch (Exception e) {
				// The original is already deleted or cut short, so the compressed copy in the cache
				// is returned and kept.
				return compressedPath;
			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
			// The cache copy is removed only after a full copy; the catch above returns before
			// this line and keeps it.
			f.delete();
		}
		// On success the original's absolute path now holds the compressed bytes.
		return originalFile.getAbsolutePath();
	}

	public final static String compress(String src) {
		src = compress(src, BE, QU);
		return src;
	}

	public static String getSuffix(String src) {
		int index = src.lastIndexOf(".");
		// Needs a dot that is not the last character: "a.jpg" gives "jpg", while "a." and "abc"
		// give "".
		if (index > -1 && index < (src.length() - 1)) {
			src = src.substring(index + 1);
		} else {
			src = "";
		}
		return src;
	}

	/**
	 * Creates the CACHE folder under the configured sdcard cache path if it is absent.
	 */
	public static String getCachePath() {

		String path = Configuration.getSdcardCachePath() + "/CACHE";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}

		// The trailing slash lets callers append a file name directly.
		path += "/";

		return path;

	}

	public static boolean isImageFile(String src) {
		boolean flag = false;
		String suffix = getSuffix(src);
		// getSuffix returns "" rather than null, so this branch always runs; lower-casing lets
		// "PNG" match.
		if (suffix != null) {
			suffix = suffix.toLowerCase();
			flag = SUFFIXS.contains(suffix);
		}
		return flag;
	}

	/**
	 * PNG is lossless, so the quality of 100 does not matter; Base64.DEFAULT inserts line breaks
	 * into the encoded text.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bitmapBytes = baos.toByteArray();
		String result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
		return result;
	}

	private static int BUFFER_SIZE = 8096;

}
