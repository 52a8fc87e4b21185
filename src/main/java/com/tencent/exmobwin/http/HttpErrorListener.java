/*
 * Reports each HttpTask's outcome: the Apache HttpResponse on success, or an error code.
 */
package com.tencent.exmobwin.http;

import org.apache.http.HttpResponse;

/**
 * http请求的结果监听
 */
public interface HttpErrorListener {

	void onResponse(HttpResponse response, HttpTask task);

	void onFailure(int errorCode, HttpTask task);
}
