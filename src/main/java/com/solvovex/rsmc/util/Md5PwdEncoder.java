/*
 * Hashes a password, optionally salted, to 32 lower-case hex characters. It checks a stored hash
 * by hashing the raw password again and comparing the two strings.
 */
package com.solvovex.rsmc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 加密: lower-case hex of MD5(password), salted as MD5(password + "{" + salt + "}").
 */
public class Md5PwdEncoder implements PwdEncoder {

	public String encodePassword(String rawPass) {
		return encodePassword(rawPass, null);
	}

	public String encodePassword(String rawPass, String salt) {
		String text = rawPass;
		// A null or empty salt leaves the text as is, so it hashes the same as no salt. For
		// example, "abc" with salt "s" hashes "abc{s}".
		if (salt != null && salt.length() > 0) {
			text = text + "{" + salt + "}";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Each of the 16 digest bytes becomes two hex digits, and the mask keeps negative
				// bytes from printing as ffffffxx.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this path is not expected in
			// practice.
			throw new IllegalStateException(e);
		}
	}

	public boolean isPasswordValid(String encPass, String rawPass) {
		return isPasswordValid(encPass, rawPass, null);
	}

	public boolean isPasswordValid(String encPass, String rawPass, String salt) {
		// The comparison is case-sensitive, so a stored hash in upper case never matches, and a
		// null encPass gives false.
		return encodePassword(rawPass, salt).equals(encPass);
	}
}
