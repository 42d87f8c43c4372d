/*
 * Carries the outcome of one HTTP call: status, which starts at 200, body text, an optional cached
 * body, a stream path, content length and a timeout flag. success() decides by looking the status
 * up in HttpHelper.STATUS_SUCCESS. getResponseContent falls back to the cached body when the live
 * body is empty. saveMultiFile splits a text stream into several .xml files and keeps their paths.
 */
package com.belberex.hp.http;

import com.belberex.hp.util.PlatformException;
import com.belberex.hp.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 请求服务器的返回值
 * 
 * 
 */
public class InvokeResponse {
	private int		status			= 200;
	private String	responseContent;
	private String	streamPath;
	private boolean	existsCache;									// 是否存在缓存
	private boolean	refreshCache;									// 是否重新刷新缓存
	private boolean	cacheUsed;										// 缓存是否生效
	private String	cacheContent;									// 缓存内容
	private List<String> files = null;								// 保存的多文件路径
	/**
	 * -1 means no length has been set.
	 */
	private long	contentLength	= -1;	// 流总长度
	private boolean					timeOut					= false;		// 是否请求超时

	public List<String> getFiles() {
		return files;
	}

	public String getCacheContent() {
		return cacheContent;
	}

	public void setCacheContent(String cacheContent) {
		this.cacheContent = cacheContent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * When StringUtils.isEmpty reports the live body empty, the cached body is returned instead,
	 * and that may itself be null.
	 */
	public String getResponseContent() {
		return StringUtils.isEmpty(responseContent) ? cacheContent : responseContent;
	}

	public void setResponseContent(String responseContent) {
		this.responseContent = responseContent;
	}

	public boolean isExistsCache() {
		return existsCache;
	}

	public void setExistsCache(boolean existsCache) {
		this.existsCache = existsCache;
	}

	public boolean isRefreshCache() {
		return refreshCache;
	}

	public void setRefreshCache(boolean refreshCache) {
		this.refreshCache = refreshCache;
	}

	public boolean isCacheUsed() {
		return cacheUsed;
	}

	public void setCacheUsed(boolean cacheUsed) {
		this.cacheUsed = cacheUsed;
	}

	public String getStreamPath() {
		return streamPath;
	}

	public void setStreamPath(String streamPath) {
		this.streamPath = streamPath;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public long getContentLength() {
		return contentLength;
	}

	public boolean isTimeOut() {
		return timeOut;
	}

	public void setTimeOut(boolean timeOut) {
		this.timeOut = timeOut;
	}

	public boolean success() {
		return HttpHelper.STATUS_SUCCESS.contains(status);
	}

	/**
	 * Writes each non-empty line to the current file, and a line equal to ######## closes that
	 * file and opens a new, randomly named one. For the lines a, ########, b it makes two files
	 * holding a and b, while a trailing separator leaves an empty last file. A null stream returns
	 * an empty list without touching the files field.
	 */
	public List<String> saveMultiFile(InputStream inputStream, String savePath) {
		List<String> files = new ArrayList<String>();
		if (inputStream == null) {
			return files;
		}
		BufferedReader in = null;
		try {
			File fpath = new File(savePath);
			if (!fpath.exists()) {
				fpath.mkdirs();
			}
			// 读取文件流
			InputStreamReader isreader = new InputStreamReader(inputStream);
			in = new BufferedReader(isreader);
			// 以 ######## 行分隔各文件
			String filename = fpath.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".xml";// 创建文件
			File fdest = new File(filename);
			// The first file is created before any line is read, so even an empty stream yields
			// one empty file.
			fdest.createNewFile();
			files.add(filename);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fdest)));
			String temp = null;
			while ((temp = in.readLine()) != null) {
				if ("########".equals(temp)) {
					pw.flush();
					pw.close();
					filename = fpath.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".xml";// 创建文件
					fdest = new File(filename);
					fdest.createNewFile();
					files.add(filename);
					pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fdest)));
				} else {
					if (StringUtils.isNotEmpty(temp)) {
						pw.println(temp);
					}
				}
			}
			try {
				pw.flush();
				pw.close();
			} catch (Exception e) {

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as PlatformException; files already written stay on disk.
			throw new PlatformException("保存文件流程出错！", e);
		} finally {
			try {
				// in is null if the failure happened before the reader was built; the resulting
				// exception is swallowed here.
				in.close();
			} catch (Exception e) {

			}
			// Set in finally, so getFiles also lists the paths written before an exception.
			this.files = files;
		}
		return files;
	}

}
