/*
 * Holds one HTTP request, GET or POST with an optional raw body and headers, and reports the
 * outcome to an HttpErrorListener. The listener receives the task itself. send builds a new Apache
 * HttpClient for each attempt and executes the request. A 200 or 206 response goes to onResponse;
 * any other status goes to onFailure. The public cancelled flag is checked before sending, after
 * the client is built and after the response arrives, so it can stop the task between those steps.
 * sendAsync hands the task and netType to a new HttpThread and starts it.
 */
package com.tencent.exmobwin.http;

import android.os.Handler;

import com.tencent.exmobwin.core.TLog;
import com.tencent.exmobwin.download.DownloadInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * http请求
 */
public class HttpTask {
    private final static String TAG = "HttpTask";
    /**
     * http的监听
     */
    public HttpErrorListener listener = null;
    /**
     * 连接超时时间
     */
    public final static int CONNECT_TIMEOUT = 100 * 1000;
    /**
     * SOCKET超时时间
     */
    public final static int SOCKET_TIMEOUT = 100 * 1000;
    /**
     * 缓存大小
     */
    public final static int BUFFER_SIZE = 4 * 1024;
    /**
     * 请求失败后重试的次数
     */
    public int retryCount = 0;

    /**
     * 最大重试次数
     */
    public static final int MAX_RETRY = 2;

    /**
     * 为真时，中断请求
     */
    public boolean cancelled = false;
    /**
     * 请求url
     */
    public String url = "";
    /**
     * 为真时，POST请求
     */
    private boolean post = true;

    /**
     * Raw POST payload. It is sent only when non-null and non-empty, and is ignored for GET.
     */
    private byte[] body = null;
    /**
     * body模式
     */
    public int mode = 0;
    /**
     * handler
     */
    public Handler handler = null;

    /**
     * post请求
     */
    HttpPost postRequest = null;

    /**
     * get请求
     */
    HttpGet getRequest = null;

    /**
     * 下载信息
     */
    public DownloadInfo downloadInfo = null;
    /**
     * A raw map, so send casts keys and values to String; every attempt's request gets all
     * entries.
     */
    private Map headers = new HashMap();
    /**
     * url转换后的请求url
     */
    private URI uri = null;

    /**
     * If the url cannot be parsed, uri stays null and send later reports code 20 to the listener
     * instead of throwing.
     */
    public HttpTask(final String url, final boolean post, final int bodyType,
            final byte[] body, final HttpErrorListener listener, final Handler handler) {
        this.url = url;
        this.post = post;
        this.mode = bodyType;
        this.body = body;
        this.listener = listener;
        this.handler = handler;
        try {
            uri = new URI(this.url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public HttpTask(final String url, final boolean post, final int bodyType,
            final byte[] body, DownloadInfo downloadInfo,
            final HttpErrorListener listener, final Handler handler) {
        this.url = url;
        this.post = post;
        this.downloadInfo = downloadInfo;
        this.mode = bodyType;
        this.body = body;
        this.listener = listener;
        this.handler = handler;
        try {
            uri = new URI(this.url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty names are dropped. Adding a name again replaces its earlier value, since
     * headers is a map.
     */
    public void addHeader(String name, String value) {
        if (name != null && name.length() > 0) {
            headers.put(name, value);
        }
    }

    /**
     * Any scheme starting with http passes, so https is accepted too. A null uri or one with no
     * scheme fails.
     */
    private boolean isHttpScheme(URI uri) {
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            return true;
        }
        return false;
    }

    /**
     * 发送http请求
     */
    public void send(final int netType) {
        // A task cancelled before sending returns without telling the listener.
        if (cancelled) {
            return;
        }

        /** 检验uri的合法性 */
        if (!isHttpScheme(uri)) {
            if (listener != null) {
                listener.onFailure(20, this);
            }
            return;
        }

        HttpClient client = null;
        HttpResponse response = null;
        // retryCount is a field and is not reset here, so with MAX_RETRY at 2 a task makes at most
        // two attempts across all its send calls. A later send after two failed attempts does
        // nothing.
        while (retryCount < MAX_RETRY) {
            try {
                // onResponse runs before the finally block shuts this client down, so the listener
                // must consume the response within the callback.
                client = createClient(netType);
                /** 不中断请求，继续请求 */
                if (!cancelled) {
                    if (post) {
                        postRequest = new HttpPost();
                        postRequest.setURI(uri);
                        if (body != null && body.length > 0) {
                            postRequest.setEntity(new ByteArrayEntity(body));
                        }
                    } else {
                        getRequest = new HttpGet();
                        getRequest.setURI(uri);
                    }

                    if (headers.size() > 0) {
                        for (Object key : headers.keySet()) {
                            if (post) {
                                postRequest.addHeader((String) key,
                                        (String) headers.get(key));
                            } else {
                                getRequest.addHeader((String) key,
                                        (String) headers.get(key));
                            }
                        }
                    }
                    HttpContext httpContext = new BasicHttpContext();
                    long start = System.currentTimeMillis();
                    if (post) {
                        TLog.d(TAG, "httpSend " + Thread.currentThread().getName()
                                + "URL:" + postRequest.getURI());
                        response = client.execute(postRequest, httpContext);
                    } else {
                        TLog.d(TAG, "httpSend " + Thread.currentThread().getName()
                                + "URL:" + getRequest.getURI());
                        response = client.execute(getRequest, httpContext);
                    }
                    long end = System.currentTimeMillis();
                    TLog.a(TAG, "ConnAndReqTime: " + (end - start));
                    /** 执行请求后，判断是否要中断请求 */
                    if (!cancelled) {
                        int status = response.getStatusLine().getStatusCode();
                        /** 请求错误时，终止请求 */
                        if (status != HttpStatus.SC_OK
                                && status != HttpStatus.SC_PARTIAL_CONTENT) {
                            if (post) {
                                postRequest.abort();
                            } else {
                                getRequest.abort();
                            }
                            if (listener != null) {
                                listener.onFailure(status, HttpTask.this);
                            }
                            return;
                            /** 请求正常时，收数据 */
                        } else {
                            if (!cancelled) {
                                if (listener != null) {
                                    listener.onResponse(response, HttpTask.this);
                                }
                                return;
                            } else {
                                return;// 中断请求
                            }
                        }
                    } else {
                        return;// 中断请求
                    }
                } else {
                    return;// 中断请求
                }
            } catch (HttpNoContentException e) {
                e.printStackTrace();
                /** 重试次数到达最大值后，通知请求错误 */
                if (listener != null && retryCount >= MAX_RETRY - 1) {
                    listener.onFailure(30, this);
                }
            } catch (HttpErrorException e) {
                if (listener != null) {
                    listener.onFailure(40, this);
                    return;// 结束请求
                }
            } catch (Throwable e) {
                e.printStackTrace();
                /** 重试次数到达最大值后，通知请求错误 */
                if (listener != null && retryCount >= MAX_RETRY - 1) {
                    listener.onFailure(10, this);
                }
            } finally {
                /**
                 * 释放请求资源
                 */
                if (client != null) {
                    // Shutting down the connection manager closes the connection used by this
                    // attempt; the next attempt gets a new client.
                    client.getConnectionManager().shutdown();
                    client = null;
                }
                if (response != null) {
                    response = null;
                }
            }

            /** 请求错误，重试次数加1 */
            retryCount++;
        }

    }

    /**
     * 创建http client
     */
    private HttpClient createClient(final int netType) {
        // Both timeouts are 100 000 ms and the socket buffer is 4096 bytes; redirects are
        // followed.
        HttpClient client = null;
        // Every netType takes this default branch, so the argument does not change the client.
        switch (netType) {
            default:
                /** 客户端参数 */
                HttpParams clientParams = new BasicHttpParams();

                /** 定制 TCP 通信参数 */
                HttpConnectionParams.setConnectionTimeout(clientParams, CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(clientParams, SOCKET_TIMEOUT);
                HttpConnectionParams.setSocketBufferSize(clientParams, BUFFER_SIZE);

                /** 设置允许重定向 */
                HttpClientParams.setRedirecting(clientParams, true);

                client = new DefaultHttpClient(clientParams);

                /** 设置代理 */
                String apn = ApnInfo.apnName;
                // ApnInfo.apnName is static state read each time a client is built. For the three
                // listed APN names, requests go through a fixed HTTP proxy on port 80; other APNs
                // connect directly.
                if ("cmwap".equals(apn) || "3gwap".equals(apn) || "uniwap".equals(apn)) {
                    /** 获取默认代理主机 */
                    HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");

                    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                }
        }
        return client;
    }

    /**
     * 启动新的线程发送请求
     */
    public static void sendAsync(HttpTask task, int netType) {
        // A null task is ignored. Each call otherwise creates and starts its own HttpThread, so
        // concurrent calls do not share a thread.
        if (task == null) {
            return;
        }
        new HttpThread(task, netType).start();
    }
}
