/*
 * Reverses the AES/CBC client-side encryption using key and IV bytes read from configuration, and
 * computes SHA-256 hex digests. Password decryption goes through the same path as the other
 * values.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;

import com.lc.ibps.base.core.util.AppUtil;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.AES;

/**
 * 加解密工具。
 * <p>
 * 客户端加密（user.client-encrypt.*）：AES/CBC/PKCS5Padding，密钥 primary-key，向量 iv-key（UTF-8 字节），密文 Base64。
 * 未开启（user.client-encrypt.encrypt=false）时解密方法原样返回。
 */
public final class EncryptUtil {

	private EncryptUtil() {
	}

	/** 解密客户端加密的 client_id / client_secret 等 */
	public static String decrypt(String cipher) {
		// Null or empty input is returned before any configuration is read, even when encryption
		// is on.
		if (cipher == null || cipher.isEmpty() || !isClientEncrypt()) {
			return cipher;
		}
		// Key and IV are read on every call and must both be set when encryption is on; calling
		// getBytes on a missing one throws NullPointerException.
		String key = AppUtil.getProperty("user.client-encrypt.primary-key");
		String iv = AppUtil.getProperty("user.client-encrypt.iv-key");
		AES aes = new AES(Mode.CBC, Padding.PKCS5Padding, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
		// decryptStr takes the Base64 ciphertext and decodes the plaintext bytes as UTF-8.
		return aes.decryptStr(cipher, StandardCharsets.UTF_8);
	}

	/** 解密前端加密后提交的密码（与 decrypt 相同的客户端加密） */
	public static String decryptPassword(String cipher) {
		return decrypt(cipher);
	}

	/** SHA-256 摘要，小写十六进制；null 返回 null */
	public static String encryptSha256(String plain) {
		return plain == null ? null : DigestUtil.sha256Hex(plain);
	}

	private static boolean isClientEncrypt() {
		// An absent property or context yields false, so decryption stays off by default.
		return Boolean.TRUE.equals(AppUtil.getProperty("user.client-encrypt.encrypt", Boolean.class, false));
	}
}
