/*
 * Receives a network request's raw response text on completion, on success or on error.
 */
package com.welleto.market.util;

public interface AsyncTaskCallBack {  
    public void onPostExecute(String rsp);
    public void onPostSuccess(String rsp);
    public void onPostError(String rsp);	
    public void onPostSuccess(int callBackID,String rsp);
}
