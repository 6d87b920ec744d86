/*
 * Declares password encoding and validation, each with an optional salt, for implementations to
 * supply.
 */
package com.solvovex.rsmc.util;

/**
 * 加解密接口
 */
public interface PwdEncoder {
	
	public String encodePassword(String rawPass);
	
	public String encodePassword(String rawPass, String salt);

	public boolean isPasswordValid(String encPass, String rawPass);
	
	public boolean isPasswordValid(String encPass, String rawPass, String salt);	
}
