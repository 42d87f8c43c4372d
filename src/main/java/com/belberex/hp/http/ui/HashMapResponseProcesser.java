/*
 * Turns a response body into a Map through JsonUtils.parserJsonToMap; subclasses still supply
 * updateView, which receives that map.
 */
package com.belberex.hp.http.ui;

import com.belberex.hp.util.json.JsonUtils;

import java.util.Map;

/**
 * 返回Map对象
 * 
 * 
 * @ClassName: HashMapResponseProcesser
 * @Description: 返回Map对象
 */
public abstract class HashMapResponseProcesser extends ResponseProcesser<Map<String ,Object>> {

	@Override
	public Map<String , Object> getReturn(String response) {
		return JsonUtils.parserJsonToMap(response);
	}
}
