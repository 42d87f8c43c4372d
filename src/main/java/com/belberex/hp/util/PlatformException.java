package com.belberex.hp.util;

/**
 * 平台运行时异常
 * Unchecked, so helpers such as HttpHelper.post can rethrow I/O failures without a throws clause.
 * The code tells the kind of failure (HttpHelper uses 2 for a failed post); 0 when none is given.
 */
public class PlatformException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final long code;

	public PlatformException(String message, Throwable cause) {
		this(message, cause, 0L);
	}

	public PlatformException(String message, Throwable cause, long code) {
		super(message, cause);
		this.code = code;
	}
}
