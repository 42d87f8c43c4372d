/*
 * Computes an MD5 digest of a byte array or a string and returns it as 32 lowercase hex
 * characters. The string overload converts to bytes and calls the byte overload, which hashes and
 * passes the 16-byte result to convertToHexString.
 */
package com.belberex.hp.util.security;

import java.security.MessageDigest;

/**
 * MD5
 * ###
 * 消息摘要算法（又叫哈希算法）是指任意长度的消息经计算后得到固定长度的二进制串（又称数字摘要），
 * 即哈希值，它可以在很大程度上保证消息的完整性（相同的消息计算得到的哈希值总是相同，
 * 不同的消息得到的哈希值总是不同），MD5摘要算法被广泛应用于互联网上，用于检验下载数据的正确性（如大多数网站都提供了所提供文件软件的MD5验证码）。
 * ###
 * */
public class AlgorithmMD5 {
	
	/**
	 * HEX数组(小写)
	 * */
	private static String[] HEX = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	/**
	 * 将输入的二进制流进行转码
	 * 
	 * 获取更多的消息摘要算法实现,请引入:
	 * "org.apache.commons.codec.digest.DigestUtils";
	 * */
	public static String encode(byte[] byteArray) {
		// Stays null if digesting throws, so callers receive null instead of an exception.
		String value = null;
		try {
			// 算法选择
			MessageDigest md = MessageDigest.getInstance("MD5");
			// 提供此摘要的更多字节
			md.update(byteArray);
			// 执行摘要并返回汇总的哈希值
			byte[] bin = md.digest();
			// 获取二进制流转换字符串
			value = convertToHexString(bin);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * 计算输入字符串的MD5摘要
	 * */
	public static String encode(String input) {
		// getBytes uses the platform default charset, so non-ASCII text may hash differently on
		// devices with different defaults.
		return encode(input.getBytes());
	}

	/**
	 * 将输入的二进制流转换成16进制的字符串
	 * */
	private static String convertToHexString(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking turns a negative byte such as -1 into 255, giving high 15 and low 15, which
			// prints as "ff".
			int value = data[i] & 0xFF;
			int high = value >>> 4;
			int low = value & 0xF;
			// 输出高四位
			buf.append(HEX[high]);
			// 输出低四位
			buf.append(HEX[low]);
		}
		return buf.toString();
	}
	
}
