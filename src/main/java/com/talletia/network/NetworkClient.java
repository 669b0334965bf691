/*
 * Callback that receives each finished request's code, result status and parsed payload.
 */
package com.talletia.network;

public interface NetworkClient
{
	static final int NETWORK_REQUEST_SUCCESS = 0;
	static final int NETWORK_REQUEST_FAILED = NETWORK_REQUEST_SUCCESS + 1;
	public void postResult(final int requestCode,int result,Object obj);
}
