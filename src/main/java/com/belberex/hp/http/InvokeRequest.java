/*
 * Holds everything needed to send one HTTP call: string and file parameters, timeouts, buffer
 * size, target URL, request kind, and progress fields used while streaming a download. Both
 * constructors run init, which takes the current user from Configuration, starts an empty
 * parameter map and sets encoding to utf-8. By then the field initializers have already set the
 * service URL from ApiConfig and created an empty file map. Callers add parameters and then pass
 * the object to HttpHelper.invoke, as HttpAsyncTask does.
 */
package com.belberex.hp.http;

import android.os.Handler;

import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 向服务器发起HTTP请求需要参数类
 * 
 * 
 */
public class InvokeRequest implements Serializable {

	/**
	 * Fixed serialization id, so the serialized form's version does not depend on a computed value
	 * that shifts when members change.
	 */
	private static final long	serialVersionUID			= 2001L;

	/**
	 * Captured from Configuration at construction, so a later user change is only seen if setUser
	 * is called.
	 */
	private O2obUser				user						= null;										// 用户信息
	/**
	 * init replaces this with a new HashMap, and addParameter writes into it directly, so it must
	 * not be set to null before adding.
	 */
	private Map<String, String>	parameters					= null;										// 请求参数
	private String					encoding;																// 参数编码
	/**
	 * Read timeout in milliseconds: 30 * 1000 = 30000, thirty seconds.
	 */
	private int					timeout						= 30 * 1000;									// 设置等待数据超时时间为30秒钟
	/**
	 * Connection timeout, also 30000 milliseconds by default.
	 */
	private int					ctimeout					= 30 * 1000;									// 网络连接超时时间
	private int					bufferSize					= 8 * 1024;									// 读取数据缓冲区大小
	private String					message						= "数据加载中,请稍候...";						// 提醒页面信息
	private Map<String, File>		fileParameter				= new HashMap<String, File>();				// 上传文件参数
	/**
	 * Read from the ApiConfig singleton as each instance is built; there is no setter, so the URL
	 * is fixed for this request.
	 */
	private String					serviceUrl					= ApiConfig.getInstance().getBaseUrl();		// 服务地址
	private boolean					stream						= false;										// 流
	private String					streamPath					= null;
	private boolean					isMultiFile					= false;										// 是否多文件上传
	private Handler				handle						= null;										// 处理类
	private int					currentPosition				= 0;											// 当前位置
	private int					streamSize;															// 流长度
	private boolean				isKill						= false;										// 关闭下载
	private boolean				isFinish					= false;										// 下载完成
	private boolean				isAuthParam					= true;										// 是否带认证参数
	private String					serviceType;																// 服务类型

	/**
	 * These values are compared with requestType; a new request starts as TYPE_DEFAULT, which is
	 * 0.
	 */
	public static int			TYPE_DEFAULT				= 0;											// 普通
	public static int			TYPE_DOWNLOAD_IMAGE			= 1;											// 普通下载
	public static int			TYPE_UPLOAD_IMAGE			= 2;											// 普通上传
	public static int			TYPE_DOWNLOAD_DSF_IMAGE		= 3;											// 断点下载

	private int					requestType					= TYPE_DEFAULT;								// 请求类型

	private String					requestMethod;															// 请求方法

	private String					imageCachePath;															// 图片缓存目录

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public String getImageCachePath() {
		return imageCachePath;
	}

	public void setImageCachePath(String imageCachePath) {
		this.imageCachePath = imageCachePath;
	}

	public boolean isHasAuthParam() {
		return isAuthParam;
	}

	public void setHasAuthParam(boolean isAuthParam) {
		this.isAuthParam = isAuthParam;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public boolean isKill() {
		return isKill;
	}

	public void setKill(boolean isKill) {
		this.isKill = isKill;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public int getStreamSize() {
		return streamSize;
	}

	public void setStreamSize(int streamSize) {
		this.streamSize = streamSize;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public Handler getHandle() {
		return handle;
	}

	public void setHandle(Handler handle) {
		this.handle = handle;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getCtimeout() {
		return ctimeout;
	}

	public void setCtimeout(int ctimeout) {
		this.ctimeout = ctimeout;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public InvokeRequest() {
		init();
	}

	/**
	 * init runs first and the method is stored afterwards; the no-argument constructor leaves
	 * requestMethod null.
	 */
	public InvokeRequest(String requestMethod) {
		init();
		this.requestMethod = requestMethod;
	}

	/**
	 * Runs after the field initializers, so serviceUrl and fileParameter are already set when it
	 * fills user, parameters and encoding.
	 */
	private void init() {
		user = Configuration.getO2OBUser();
		parameters = new HashMap<String, String>();
		encoding = "utf-8";
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public O2obUser getUser() {
		return user;
	}

	public void setUser(O2obUser user) {
		this.user = user;
	}

	/**
	 * 清除请求参数
	 */
	public void clearParameters() {
		// Both maps are emptied in place rather than replaced, so a map obtained earlier through a
		// getter also becomes empty.
		if (parameters != null) {
			parameters.clear();
		}
		if (fileParameter != null) {
			fileParameter.clear();
		}
	}

	/**
	 * A repeated name overwrites the earlier value, since the map keeps one value per key.
	 */
	public void addParameter(String pname, String pvalue) {
		parameters.put(pname, pvalue);
	}

	/**
	 * 添加参数
	 * 
	 * @param paramNames
	 *            参数名
	 * @param paramValues
	 *            参数值
	 */
	public void addParameter(String[] paramNames, String[] paramValues) {
		// Pairs names and values by index. paramValues must be at least as long as paramNames, or
		// an ArrayIndexOutOfBoundsException is thrown; any extra values are ignored.
		for (int i = 0; i < paramNames.length; i++) {
			addParameter(paramNames[i], paramValues[i]);
		}
	}

	/**
	 * 添加参数
	 * 
	 * @param pname
	 *            参数名
	 * @param pfile
	 *            上传文件
	 */
	public void addParameter(String pname, File pfile) {
		// Stores the file without checking that it exists, unlike addFileParameter.
		fileParameter.put(pname, pfile);
	}

	/**
	 * 添加参数
	 * 
	 * @param pname
	 *            参数名
	 * @param filepath
	 *            上传文件路径
	 */
	public void addFileParameter(String pname, String filepath) {
		// An empty path or a file that does not exist is skipped silently, so hasFileFields can
		// stay false after this call.
		if (!StringUtils.isEmpty(filepath)) {
			File file = new File(filepath);
			if (file.exists()) {
				fileParameter.put(pname, file);
			}
		}
	}

	/**
	 * 是否有参数
	 */
	public boolean hasParameters() {
		// Counts only string parameters; uploaded files are checked by hasFileFields.
		return parameters != null && parameters.size() > 0;
	}

	public String getStreamPath() {
		return streamPath;
	}

	public void setStreamPath(String streamPath) {
		this.streamPath = streamPath;
	}

	public boolean isStream() {
		return stream;
	}

	public void setStream(boolean stream) {
		this.stream = stream;
	}

	public Map<String, File> getFileParameter() {
		return fileParameter;
	}

	public boolean hasFileFields() {
		return fileParameter != null && fileParameter.size() > 0;
	}

	public boolean isMultiFile() {
		return isMultiFile;
	}

	public void setMultiFile(boolean isMultiFile) {
		this.isMultiFile = isMultiFile;
	}

}
