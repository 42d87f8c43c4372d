/*
 * Parses a response body as a JSON array into a list of maps, which is passed to updateView.
 */
package com.belberex.hp.http.ui;

import com.belberex.hp.util.json.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * 返回JsonArray对象
 * 
 * 
 * @ClassName: JSONArrayResponseProcesser
 * @Description: 返回JsonArray对象
 */
public abstract class JsonArrayResponseProcesser extends ResponseProcesser<List<Map<String, Object>>> {

	@Override
	public List<Map<String, Object>> getReturn(String response) {
		List<Map<String, Object>> list = null;
		try {
			list = JsonUtils.parserJsonArrToMapList(response);
		} catch (Exception e) {
			// A parse failure is printed and null is returned, so updateView then receives null.
			e.printStackTrace();
		}
		return list;
	}

}
