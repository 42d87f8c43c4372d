/*
 * Parses a response body into an org.json JSONObject with JsonUtils.parseJsonObject; subclasses
 * implement updateView to consume that object.
 */
package com.belberex.hp.http.ui;

import com.belberex.hp.util.json.JsonUtils;

import org.json.JSONObject;

/**
 * 返回JSONObject对象
 * 
 * 
 * @ClassName: JSONObjectResponseProcesser
 * @Description: 返回JSONObject对象
 */
public abstract class JSONObjectResponseProcesser extends ResponseProcesser<JSONObject> {

	@Override
	public JSONObject getReturn(String response) {
		return JsonUtils.parseJsonObject(response);
	}

}
