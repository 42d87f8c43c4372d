/*
 * Passes the response body through unchanged, so updateView receives the raw text.
 */
package com.belberex.hp.http.ui;

/**
 * 返回字符串string型
 * 
 * 
 * @ClassName: StringResponseProcesser
 * @Description: 返回字符串string型
 */
public abstract class StringResponseProcesser extends ResponseProcesser<String> {

	@Override
	public String getReturn(String response) {
		return response;
	}


}
