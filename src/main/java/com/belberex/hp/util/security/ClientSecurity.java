/*
 * Encrypts strings with the embedded RSA public key and returns Base64 text, which
 * encryptAndEncode also URL-encodes for use in a query string. Both public methods go through
 * encryptByPublicKey, which hands the cipher work to AlgorithmRSA.
 */
package com.belberex.hp.util.security;

import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

/**
 * 园区终端的加密
 * */
public class ClientSecurity {

	/**
	 * AUTH_PUBLIC_KEY
	 * 
	 * 使用公钥:
	 * ###
	 * 对于非对称密码，有两个密钥，分别为公开密钥（public key）和私有密钥（private key）。
	 * 两个密钥中的 一个用来加密时，另一个用来解密。一般情况下也称“公钥加密”。
	 * 密钥必须成对使用，用其中一个密钥加密的密文只能用另一个密钥才能解密。
	 * 密钥可以公开，称为公开密钥，而另一个必须保密，称为私有密钥。公开密钥通常用于加密，私用密钥用于解密。
	 * ###
	 * 1. 网络上的任何人均可使用公开密钥进行加密；
	 * 2. 但是只能由私用密钥的持有者（一般为服务器）才可解开密码。
	 * 修改公钥时，需要重新进行转码.
	 * */
	private static final String AUTH_PUBLIC_KEY = 
				  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNGL6Hwy7WyMMSM4vhHJfg"
				+ "LISOiqWbG0Z4ERB4\nQ+++cymT+q1r5KE4xEp4vPaKYA+iTxy1wvjd3gd/LSP2"
				+ "Dr6+mdL2yT3UDZwymylbD1j/PdG9dvQT\ngUKsD/YFzHt0vHZtwsE2t7tIAcDQ"
				+ "ki1HJxRhzNQ7ewoOCBHeLCtWPXIbHQIDAQAB\n";
	/**
	 * 解析AUTH_PUBLIC_KEY
	 * */
	private static final byte[] AUTH_PUBLIC_KEY_BYTES = Base64.decodeBase64(AUTH_PUBLIC_KEY);
	
	/**
	 * RSA加密
	 * in  : 原数据
	 * out : 加密后的字符串
	 * */
	public static String encrypt(String in) {
		return encryptByPublicKey(in);
	}
	
	/**
	 * RSA加密,UrlEncoder编码
	 * in  : 原数据
	 * out : 加密,编码后的字符串
	 * */
	public static String encryptAndEncode(String in) {
		// Base64 can contain '+', '/' and '=', which this call escapes; this URLEncoder.encode
		// overload uses the platform default charset.
		return URLEncoder.encode(encryptByPublicKey(in));
	}
	
	/**
	 * 根据公钥加密
	 * 
	 * 采用PKCS1算法,使用base64转码
	 * */
	private static String encryptByPublicKey(String data) {
		// The plaintext is turned into bytes with the platform default charset, so the receiver
		// must decode with the same charset.
		byte[] encryptedBytes = AlgorithmRSA.encryptByPublicKey(data.getBytes(), AUTH_PUBLIC_KEY_BYTES);
		return Base64.encodeBase64String(encryptedBytes);
	}
	
}
