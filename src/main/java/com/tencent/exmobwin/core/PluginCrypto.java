/*
 * Encrypts and decrypts plugin-server messages with AES in ECB mode with PKCS5 padding and a key
 * fixed in the class; both directions go through run, which builds a fresh Cipher on each call.
 */
package com.tencent.exmobwin.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与插件服务器通信的报文加解密（AES）
 */
public class PluginCrypto {

	private static final String TAG = "PluginCrypto";
	private static final byte[] KEY = "MobWIN#Plugin#16".getBytes();

	private static byte[] run(int mode, byte[] data) {
		// Null input gives null output; any cipher failure is logged and also gives null, so
		// callers cannot tell the two apart.
		if (data == null) return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			TLog.e(TAG, "crypt failed: " + e);
			return null;
		}
	}

	public static byte[] encrypt(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	// 无法解密时返回null
	public static byte[] decrypt(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}
}
