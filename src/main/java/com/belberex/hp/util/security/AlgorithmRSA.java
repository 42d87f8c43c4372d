/*
 * Encrypts bytes with an RSA public key supplied in X.509 encoded form, using PKCS#1 v1.5 padding.
 * Any failure while parsing the key or encrypting is printed, and null is returned.
 */
package com.belberex.hp.util.security;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA
 * */
public class AlgorithmRSA {
	/**公钥*/	public static final String PUBLIC_KEY = "RSAPublicKey";
	/**算法*/	public static final String KEY_ALGORITHM = "RSA/ECB/PKCS1Padding";
	
	/**
	 * 公钥加密
	 * */
	public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey) {
		try {
			X509EncodedKeySpec x509EncodeSpec = new X509EncodedKeySpec(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// 秘钥生成
			PublicKey pubKey = keyFactory.generatePublic(x509EncodeSpec);
			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);// 用公钥加密
			// With this padding, the input must be at least 11 bytes shorter than the key modulus;
			// otherwise doFinal throws and null is returned.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
