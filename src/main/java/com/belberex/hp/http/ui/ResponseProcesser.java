package com.belberex.hp.http.ui;

/**
 * 返回结构的包裹抽象类接口
 * 
 * 
 * @ClassName: ResponseProcesser
 * @Description: 返回结构的包裹抽象类接口
 * @param <T>
 */
public abstract class ResponseProcesser<T> {
	
	/**
	 * HttpAsyncTask calls this only for a successful response whose body is non-empty and not
	 * "null".
	 */
	public abstract T getReturn(String response);
	
	/**
	 * 更新视图-成功
	 * @param result
	 */
	public abstract void updateView(T result);

	/**
	 * 请求成功但返回无数据
	 * 
	 * @return boolean true=自行处理无数据展示 false=默认处理
	 */
	public boolean disposeSuccessButNoData(){
		// Returning false keeps the default handling.
		return false;
	}
	
	/**
	 * 请求失败的处理
	 * 
	 * @return boolean true=自行处理失败 false=默认处理
	 */
	public boolean disposeFail(){
		return false;
	}
}
