/*
 * Turns a command code and content into the bytes DeviceCommander.send expects. It reuses
 * ConnecMethod's JSON packaging, so both paths produce the same format.
 */
package com.belberex.hp.device.protocol;

import com.belberex.hp.signalling.service.ConnecMethod;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * 设备命令编码：与 ConnecMethod.packageCommand 相同的 JSON {"COMMAND_TYPE","CUID","CONTENT"}，UTF-8 字节。
 */
public class CommandEncoder {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static byte[] encode(byte commandType, String content) {
		// UTF-8 here matches the decoding in DeviceCommander.send.
		return ConnecMethod.packageCommand(commandType, content).getBytes(UTF_8);
	}

	public static byte[] encodeJson(byte commandType, JSONObject content) {
		return ConnecMethod.packageCommand(commandType, content).getBytes(UTF_8);
	}
}
