// Stand-in for the Weibo SDK's error; the stand-in never fails, so none is thrown.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
