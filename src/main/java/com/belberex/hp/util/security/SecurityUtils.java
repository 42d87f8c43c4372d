/*
 * Derives terminal credentials and request signatures. buildKeyAndSecret MD5-hashes a JSON of id,
 * timestamp and nonce to get the key. It then hashes a second JSON that embeds that same JSON text
 * with another nonce to get the secret. getSignature builds JSON from key, nonce and timestamp,
 * computes HmacSHA1 over it under the secret, and returns the MD5 hex of that HMAC.
 */
package com.belberex.hp.util.security;

import com.google.gson.JsonObject;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.json.JsonUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

	/**
	 * HmacSHA1
	 * 
	 * HMac 算法全称为密钥散列消息认证码（Hash Message Authentication Code），是一种使用散列函数和密码(Key)
	 * 进行消息认证的协议。使用单项散列（如MD5）不能校验是由谁生成的信息，因为黑客在篡改信息后可以重新计算并生成认证码。
	 * 使用HMac可以解决这个问题，相比MD5， HMac新增了一个密码(key)，只有在通讯双方保持统一的密码时，才能得到相同的认证码。
	 * */
	private static final String METHOD_HMAC_SHA1 = "HmacSHA1";

	/**
	 * 根据ID生成密钥key/secret
	 * 
	 * 使用提供的id获取相应的鉴权数据
	 * String id 	输入园区终端唯一标志的id
	 * String[]	返回鉴权(key/secret)
	 * */
	public static String[] buildKeyAndSecret(String id) {
		String[] authKeyAndSecret = new String[2];
			
			//key
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", id);
			map.put("timestamp", O2obUtil.getAuthTimeStamp());
			map.put("random_string", O2obUtil.getAuthNonce());
			String keyBase = JsonUtils.map2JsonString(map);
			authKeyAndSecret[0] = AlgorithmMD5.encode(keyBase);
			
			//secret
			map = new HashMap<String,Object>();
			// The secret's input embeds the raw JSON text behind the key, not its hash, plus a
			// second nonce.
			map.put("key", keyBase);
			map.put("random_string", O2obUtil.getAuthNonce());
			keyBase = JsonUtils.map2JsonString(map);
			authKeyAndSecret[1] = AlgorithmMD5.encode(keyBase);

		return authKeyAndSecret;
	}

	/**
	 * 获取鉴权签名
	 * 
	 * String 	authKey   鉴权key值
	 * String	authNonce 鉴权nonce值
	 * String 	timestamp 鉴权时间戳
	 * String	authSecret  鉴权值密钥
	 */
	public static String getSignature(String authKey, String authNonce, String timestamp, String authSercret) {
		JsonObject signatureObj = new JsonObject();
		try {
			signatureObj.addProperty("auth_timestamp", timestamp);
			signatureObj.addProperty("auth_key", authKey);
			signatureObj.addProperty("auth_nonce", authNonce);
		} catch ( Exception e) {
			e.printStackTrace();
		}
		
		// The signed text is this JSON serialization with properties in insertion order, so a
		// verifier has to rebuild the identical string.
		String key = signatureObj.toString();
			
		return getSignature(key.getBytes(), authSercret.getBytes());
	}
	
	/**
	 * 计算HmacSHA1签名,并对结果取MD5
	 * */
	private static String getSignature(byte[] data, byte[] key) {

		SecretKeySpec signingKey =  new SecretKeySpec(key, METHOD_HMAC_SHA1);

		// get an hmac_sha1 Mac instance and initialize with the signing key
		Mac mac = null;
		try {
			mac = Mac.getInstance(METHOD_HMAC_SHA1);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			mac.init(signingKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// compute the hmac on input data bytes
		byte[] rawHmac = mac.doFinal(data);
		return AlgorithmMD5.encode(rawHmac);
	}
	
	/**
	 * 将字节数组转换为大写16进制字符串
	 * */
	public static String toHex(byte[] b) {
		StringBuilder buffer = new StringBuilder(128);
		for (byte i : b) {
			buffer.append(toHex(i));
		}
	    return buffer.toString(); 
	}

	public static char[] toHex(byte in) {
		char[] out = new char[2];
		int h = in >> 4 & 0x0f;
		// 0x30 is '0', and 10 + 0x37 is 'A'; for example, byte 0xAF yields 'A' then 'F'. The mask
		// keeps a negative byte's shifted nibble within 0 to 15.
		out[0] = (char) (h > 9 ? h + 0x37 : h + 0x30);
		h = in & 0x0f;
		out[1] = (char) (h > 9 ? h + 0x37 : h + 0x30);
		return out;
	}
	
}
