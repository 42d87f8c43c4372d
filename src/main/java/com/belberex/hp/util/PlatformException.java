package com.belberex.hp.util;

/**
 * 平台运行时异常
 * Unchecked, so helpers such as HttpHelper.post can rethrow I/O failures without a throws clause.
 * The code that HttpHelper passes (2 for a failed post) is read by nothing, so it is not kept.
 */
public class PlatformException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PlatformException(String message, Throwable cause) {
		super(message, cause);
	}

	public PlatformException(String message, Throwable cause, long code) {
		super(message, cause);
	}
}
