package com.tencent.exmobwin.http;

import java.io.IOException;

/**
 * 响应没有内容
 */
public class HttpNoContentException extends IOException {
}
