package com.belberex.hp.util.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.belberex.hp.util.Logger;
import com.belberex.hp.util.http.DownloadAudioFilesCallBack;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.dialog.HttpDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件处理: multipart upload of one file, and the drawing steps used on snapshots.
 */
public class FileHandler {

	private static final String TAG = "FileHandler";

	/**
	 * Name of the multipart part that carries the file. The servlet learns the stored name from
	 * the url's query (audioFileName, imageFileName), not from this part.
	 */
	public static final String FILE_PART_NAME = "file";

	/**
	 * What the callbacks get when the upload cannot be sent or read, in the same form as
	 * HttpConnect's failures, so callers parsing statusCode take their failure branch.
	 */
	private static final String UPLOAD_FAILED = "{\"statusCode\":\"-1\"}";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Uploads the file in the background and hands the reply body to callBack.getReturn(String) on
	 * the UI thread. With isShowDialog a non-cancelable dialog shows message until the reply.
	 */
	public static void executeUploadRequest(final Activity activity, final String url, final File file,
			final boolean isShowDialog, final String message, final GeneralCallback callBack) {
		new UploadTask(activity, url, file, isShowDialog, message) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				callBack.getReturn(result);
			}
		}.execute();
	}

	/**
	 * Same upload, reporting to callBack.onPreExecute() before it starts and onPostExecute(String)
	 * with the reply body after it ends.
	 */
	public static void executeUploadRequest(final Activity activity, final String url, final File file,
			final boolean isShowDialog, final String message, final DownloadAudioFilesCallBack callBack) {
		new UploadTask(activity, url, file, isShowDialog, message) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				callBack.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				callBack.onPostExecute(result);
			}
		}.execute();
	}

	private static class UploadTask extends AsyncTask<Void, Void, String> {
		private final Activity activity;
		private final String url;
		private final File file;
		private final boolean isShowDialog;
		private final String message;
		private HttpDialog mHttpDialog;

		UploadTask(Activity activity, String url, File file, boolean isShowDialog, String message) {
			this.activity = activity;
			this.url = url;
			this.file = file;
			this.isShowDialog = isShowDialog;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			if (isShowDialog && activity != null) {
				mHttpDialog = new HttpDialog(activity).setMessage(message);
				mHttpDialog.setCancelable(false);
				mHttpDialog.showDialog();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return upload(url, file);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mHttpDialog != null) {
				mHttpDialog.dismiss();
				mHttpDialog = null;
			}
		}
	}

	/**
	 * Blocking multipart/form-data POST of one file part. Returns the reply body, or UPLOAD_FAILED.
	 */
	private static String upload(String url, File file) {
		String boundary = "-------------------------" + System.nanoTime();
		String lineEnd = "\r\n";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setChunkedStreamingMode(1024 * 8);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + lineEnd);
			dos.write(("Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\""
					+ file.getName() + "\"" + lineEnd).getBytes("UTF-8"));
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
			FileInputStream fis = new FileInputStream(file);
			try {
				byte[] buf = new byte[1024 * 8];
				int length;
				while ((length = fis.read(buf)) > -1) {
					dos.write(buf, 0, length);
				}
			} finally {
				fis.close();
			}
			dos.writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);
			dos.flush();
			dos.close();

			int code = conn.getResponseCode();
			InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null) {
				return UPLOAD_FAILED;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.length() > 0 ? sb.toString() : UPLOAD_FAILED;
		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
			return UPLOAD_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decodes a drawable resource, e.g. the watermark, keeping its alpha.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A copy of photo with watermark drawn in its bottom-right corner, 10 px in from both edges.
	 * Without a watermark the photo comes back unchanged.
	 */
	public static Bitmap addDoodle(Bitmap photo, Bitmap watermark) {
		if (watermark == null) {
			return photo;
		}
		Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(watermark, result.getWidth() - watermark.getWidth() - 10,
				result.getHeight() - watermark.getHeight() - 10, null);
		return result;
	}

	/**
	 * A copy of bitmap with text written in white, its baseline starting at (x, y).
	 */
	public static Bitmap drawText(Bitmap bitmap, String text, int x, int y) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30);
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		canvas.drawText(text, x, y, paint);
		return result;
	}

	public static boolean isExistFile(String path) {
		return path != null && new File(path).exists();
	}
}
