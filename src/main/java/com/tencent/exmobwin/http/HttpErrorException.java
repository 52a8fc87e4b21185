package com.tencent.exmobwin.http;

import java.io.IOException;

/**
 * 请求出错，结束请求
 */
public class HttpErrorException extends IOException {
}
