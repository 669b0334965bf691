/*
 * Runs a subclass's sendRequest and parseResult on a background thread, then reports back on the
 * UI thread through the client's postResult. The client is held by a weak reference, so a client
 * that has been garbage-collected gets no callback.
 */
package com.talletia.network;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class NetworkRequest extends AsyncTask<String, String, Object> {

    protected String mToken;
    protected String mTokenSecret;
    /**
     * Passed to the client as the status code; stays FAILED unless a subclass changes it.
     */
    protected int mResult = NetworkClient.NETWORK_REQUEST_FAILED;

    private WeakReference<NetworkClient> mClient;
    private int mRequestCode;

    public NetworkRequest(NetworkClient client,int requestCode) {
        mClient = new WeakReference<NetworkClient>(client);
        mRequestCode = requestCode;
    }
    
    public void setToken(String token,String tokenSecret)
    {
    	mToken = token;
    	mTokenSecret = tokenSecret;
    }

    @Override
    protected final Object doInBackground(String... params) {
    	String sResult = sendRequest();
        if (sResult != null && sResult.length() > 0) {
            return parseResult(sResult);
        }
        // A null or empty response skips parsing and returns a fixed error message instead.
        return "请求失败";
    }
    
    protected abstract String sendRequest();
    
    protected abstract Object parseResult(String result);

    @Override
    protected final void onPostExecute(Object result) {
        NetworkClient client = mClient.get();
       if(client != null){
    	   client.postResult(mRequestCode,mResult, result);
        }
    }
}
