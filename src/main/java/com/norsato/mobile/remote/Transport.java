/*
 * Sends signed POST requests through a pooled Apache HttpClient to three endpoints: the service
 * URI via post, the long-poll URI via longPoll, and the download URI via download. Each call has
 * an Executer write the request body into memory, adds identity and signature headers, and
 * executes the request. On a 200 it hands the body, gunzipped when marked, back to the same
 * Executer. A 301 with a new absolute Location replaces the stored URI and repeats the call. The
 * constructors build the shared pool, retry and redirect handlers and a daemon sweeper thread,
 * which runs until onDestroy shuts the pool down.
 */
package com.norsato.mobile.remote;

import android.content.Context;
import android.os.Build;

import com.norsato.tern.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * 交换。<br/>
 * 模拟了body体的post调用。
 */
public class Transport {
    /**
     * Connect timeout for every client built from m_HttpParams, and the fallback when
     * getHttpClient(int, int) gets a nonpositive connect value.
     */
    private static final int CONNECTION_TIMEOUT = 10000;// ms，建立连接的超时时间
    /**
     * Read timeout for the shared params, and the fallback for a nonpositive scTimeout in
     * getHttpClient(int, int).
     */
    private static final int SOCKET_TIMEOUT = 60000;// ms，数据等待的超时时间
    /**
     * Public so callers can pass it as scTimeout to longPoll: 300000 ms is five minutes of waiting
     * for data.
     */
    public static final int LONG_SOCKET_TIMEOUT = 300000;// ms，数据等待的超时时间
    /**
     * Sent as the Z-BIZ header on all three request kinds.
     */
    private static final String BIZ_MARK = "sns";
    /**
     * Header name for m_Channel, sent by post and download but not by the long-poll request.
     */
    private static final String POPULARIZE_CHANNEL = "pp-chn";// 推广渠道名称
    private static final String APK_NAME = "apk-n";// apk名称
    /**
     * Both hold URL-encoded values set by setApkName and setChannel, and stay null until those are
     * called.
     */
    String m_ApkName;// apk名称
    String m_Channel;// 推广渠道
    String m_DeviceId;// 设备
    /**
     * Built once by the constructor as model/appVersion(android;release;screen), e.g.
     * M1/2.1(android;13;1080x1920).
     */
    String m_Agent;// 用户代理
    String m_Version;// 版本
    String m_Lang;// 语言
    /**
     * Shared defaults for every client; getHttpClient(int, int) copies them rather than changing
     * them, so one long poll's timeouts never reach other calls.
     */
    HttpParams m_HttpParams;
    /**
     * One pool shared by every client from getHttpClient; onDestroy sets it to null, which also
     * ends the sweeper loop.
     */
    ThreadSafeClientConnManager m_ConnManager;
    HttpRequestRetryHandler m_RetryHandler;
    DefaultRedirectHandler m_RedirectHandler;
    /**
     * Replaced in place when post follows a 301, so later posts go straight to the new address;
     * m_LongPollUri and m_DownResUri are updated the same way by their own methods.
     */
    URI m_ServiceUri;
    /**
     * m_Account is held URL-encoded and sent in Z-KEY; m_Passcode is held as given and only enters
     * the signature source, never a header.
     */
    String m_Account, m_Passcode;
    Context m_Context;
    String m_AccountId;
    URI m_LongPollUri;
    URI m_DownResUri;
    boolean m_ApnReadable = true;
    /**
     * Set by onDestroy; the sweeper thread tests it before each 10 s sleep.
     */
    boolean m_Shutdowned = false;

    /**
     * An invalid urlStr is logged, not thrown. This constructor sets no long-poll or download URI;
     * only the other constructor does.
     */
    public Transport(Context ctx, String urlStr, String account, String passcode, String deviceId, String screen, String appVersion) {

        m_Context = ctx;
        m_RetryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // executionCount counts attempts already made, so after the first failure (count
                // 1) a retry may follow, and after the second (count 2) it stops: at most two
                // attempts in all.
                if (executionCount >= 2) {// 如果超过最大重试次数,那么就不要继续了
                    return false;
                }
                // Only connect timeouts and empty responses are retried; any other IOException, a
                // read timeout included, goes straight to the caller.
                if (exception instanceof ConnectTimeoutException// 如果服务器连接失效,重试
                        || exception instanceof NoHttpResponseException) {
                    return true;
                }
                return false;
            }
        };
        // Returning false for 301 keeps the client from following it itself, so the request
        // methods see the 301 and switch their stored URI; every other status is left to the
        // default handler.
        m_RedirectHandler = new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response,
                                               HttpContext context) {
                if (response != null) {
                    int respCode = response.getStatusLine().getStatusCode();
                    if (HttpURLConnection.HTTP_MOVED_PERM == respCode
                            || HttpURLConnection.HTTP_OK == respCode) {
                        return false;
                    }
                }
                return super.isRedirectRequested(response, context);
            }
        };
        try {
            m_ServiceUri = new URI(urlStr);
        } catch (URISyntaxException e) {
            Misc._Logger.error("无效URI " + urlStr, e);
        }
        // Encoded once here, so Z-KEY carries the encoded form and the signature is computed over
        // that same form.
        m_Account = Misc.encodeUrl(account);
        m_Passcode = passcode;
        m_DeviceId = deviceId;
        m_Version = appVersion;
        m_Agent = new StringBuilder().append(Build.MODEL).append("/")
                .append(appVersion).append("(android;")
                .append(Build.VERSION.RELEASE).append(";").append(screen)
                .append(")").toString();
        m_Lang = "zh-CN";
        m_HttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(m_HttpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(m_HttpParams, SOCKET_TIMEOUT);
        // Turns off Expect: 100-continue, so the body goes out with the headers without waiting
        // for an interim reply.
        HttpProtocolParams.setUseExpectContinue(m_HttpParams, false);// 增加此项，可加速请求
        // 设置最大连接数
        ConnManagerParams.setMaxTotalConnections(m_HttpParams, 200);
        // 设置到每个host的最大连接数
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        // The route is keyed on port 80 whatever the scheme of urlStr, so the 50-connection limit
        // applies to plain http to that host; other routes keep the default of 20, all within the
        // total of 200.
        HttpHost localhost = new HttpHost(m_ServiceUri.getHost(), 80);
        connPerRoute.setMaxForRoute(new HttpRoute(localhost), 50);// 设置到某个服务的路由最大连接数
        ConnManagerParams.setMaxConnectionsPerRoute(m_HttpParams, connPerRoute);
        // Maps each scheme to its socket factory and default port so the manager can open both
        // http and https connections.
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory .getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory .getSocketFactory(), 443));
        m_ConnManager = new ThreadSafeClientConnManager(m_HttpParams, sr);
        // 关闭僵尸链接,
        Thread closeThread = new Thread("CloseConnectionThread") {
            public void run() {
                while (!m_Shutdowned) {
                    try {
                        sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    // Read into a local once, so the null check and both close calls use the same
                    // reference even if onDestroy clears the field meanwhile.
                    ThreadSafeClientConnManager cm = m_ConnManager;
                    if (cm == null) {
                        break;
                    }
                    cm.closeExpiredConnections();
                    cm.closeIdleConnections(60, TimeUnit.SECONDS);
                }
            }
        };
        closeThread.setDaemon(true);// 设置为守护线程,程序将在所有非守护线程执行完后退出
        closeThread.start();
    }

    // 附带长连接地址与资源下载地址
    public Transport(Context ctx, String urlStr, String longPollStr, String downResUrlStr, String account, String passcode, String deviceId, String screen, String appVersion) {

        // Same setup as the other constructor, plus the long-poll and download URIs that longPoll
        // and download require.
        m_Context = ctx;
        m_RetryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                if (executionCount >= 2) {// 如果超过最大重试次数,那么就不要继续了
                    return false;
                }
                if (exception instanceof ConnectTimeoutException// 如果服务器连接失效,重试
                        || exception instanceof NoHttpResponseException) {
                    return true;
                }
                return false;
            }
        };
        m_RedirectHandler = new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response,
                                               HttpContext context) {
                if (response != null) {
                    int respCode = response.getStatusLine().getStatusCode();
                    if (HttpURLConnection.HTTP_MOVED_PERM == respCode
                            || HttpURLConnection.HTTP_OK == respCode) {
                        return false;
                    }
                }
                return super.isRedirectRequested(response, context);
            }
        };
        // The three URIs are parsed in order inside one try, so when one fails, it and those after
        // it stay null and only the log records it.
        try {
            m_ServiceUri = new URI(urlStr);
            m_LongPollUri = new URI(longPollStr);
            m_DownResUri = new URI(downResUrlStr);

        } catch (URISyntaxException e) {
            e.printStackTrace();
            Misc._Logger.error("无效URI " + urlStr + "," + longPollStr, e);
        }
        m_Account = Misc.encodeUrl(account);
        m_Passcode = passcode;
        m_DeviceId = deviceId;
        m_Version = appVersion;
        m_Agent = new StringBuilder().append(Build.MODEL).append("/")
                .append(appVersion).append("(android;")
                .append(Build.VERSION.RELEASE).append(";").append(screen)
                .append(")").toString();
        m_Lang = "zh-CN";
        m_HttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(m_HttpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(m_HttpParams, SOCKET_TIMEOUT);
        HttpProtocolParams.setUseExpectContinue(m_HttpParams, false);// 增加此项，可加速请求
        // 设置最大连接数
        ConnManagerParams.setMaxTotalConnections(m_HttpParams, 200);
        // 设置到每个host的最大连接数
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        HttpHost localhost = new HttpHost(m_ServiceUri.getHost(), 80);
        connPerRoute.setMaxForRoute(new HttpRoute(localhost), 50);// 设置到某个服务的路由最大连接数
        ConnManagerParams.setMaxConnectionsPerRoute(m_HttpParams, connPerRoute);
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory .getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory .getSocketFactory(), 443));
        m_ConnManager = new ThreadSafeClientConnManager(m_HttpParams, sr);
        // 关闭僵尸链接,
        Thread closeThread = new Thread("CloseConnectionThread" + this.hashCode()) {
            public void run() {
                while (!m_Shutdowned) {
                    try {
                        sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    ThreadSafeClientConnManager cm = m_ConnManager;
                    if (cm == null) {
                        break;
                    }
                    cm.closeExpiredConnections();
                    cm.closeIdleConnections(60, TimeUnit.SECONDS);
                }
            }
        };
        closeThread.setDaemon(true);// 设置为守护线程,程序将在所有非守护线程执行完后退出
        closeThread.start();
    }

    /**
     * Appends the status line, then each header on its own line, and returns the same builder for
     * chaining; the body is never read, so the entity is left as it was.
     */
    StringBuilder dump(HttpResponse response, StringBuilder sb) {
        StatusLine sl = response.getStatusLine();
        sb.append(sl);
        Header[] hds = response.getAllHeaders();
        if (hds != null) {
            for (Header h : hds) {
                sb.append("\n").append(h.toString());
            }
            return sb;
        }
        return sb;
    }

    /**
     * Stores the URL-encoded form, which the next request's Z-KEY and signature both use.
     */
    public void setAccount(String account) {
        m_Account = Misc.encodeUrl(account);
    }

    public void setAccountId(String accountId) {
        m_AccountId = Misc.encodeUrl(accountId);
    }

    /**
     * Kept unencoded because it is only hashed into Z-SIGN and never sent.
     */
    public void setPasscode(String passcode) {
        m_Passcode = passcode;
    }

    /**
     * Stored URL-encoded and sent as the pp-chn header by post and download.
     */
    public void setChannel(String Channel) {
        m_Channel = Misc.encodeUrl(Channel);
    }

    public void setApkName(String ApkName) {
        m_ApkName = Misc.encodeUrl(ApkName);
    }

    /**
     * Sends one request to m_ServiceUri. The Executer writes the whole body into memory first. On
     * a 301 to a new absolute URI the method calls itself, so submitRequest runs again and must be
     * able to write the same body twice. A 200 body is checked for at least one byte, gunzipped
     * when marked, and passed to fetchResponse before the connection is released.
     */
    public void post(Executer executer) throws IOException {
        URI uri = m_ServiceUri;
        HttpClient client = getHttpClient();
        HttpPost req = new HttpPost(uri);
        req.addHeader("Content-Type", "x-omni/hex");
        req.addHeader("User-Agent", m_Agent);
        req.addHeader("Accept-Language", m_Lang);
        req.addHeader("Z-ID", m_DeviceId);
        req.addHeader("Z-BIZ", BIZ_MARK);
        req.addHeader(POPULARIZE_CHANNEL, m_Channel);
        req.addHeader(APK_NAME, m_ApkName);
        // Z-KEY is the current time in lowercase hex, a dash and the encoded account: time 255 and
        // account acct give ff-acct, so the key and its signature change from call to call.
        String authc = new StringBuilder(Long.toHexString(System.currentTimeMillis())).append("-").append(m_Account).toString();
        req.addHeader("Z-KEY", authc);
        req.addHeader("Accept-Encoding", "gzip, deflate");
        // The signed text is passcode, Z-KEY, then the URI path without its query: passcode p, key
        // ff-acct and path /svc give pff-acct/svc. A null passcode enters as the text null.
        String src = new StringBuilder(String.valueOf(m_Passcode)).append(authc).append(uri.getPath()).toString();
        String sign = Misc.md5Hash(src);
        req.addHeader("Z-SIGN", sign);
        // The body is gathered whole before execute, so the entity has a fixed length and can be
        // sent again when the retry handler allows a second attempt.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        executer.submitRequest(bos);
        req.setEntity(new ByteArrayEntity(bos.toByteArray()));
        HttpResponse resp = client.execute(req);
        StatusLine respSL = resp.getStatusLine();
        int code = respSL.getStatusCode();
        HttpEntity respEntity = resp.getEntity();
        // Any non-200 body is drained first, which hands the connection back to the pool before an
        // exception is thrown or the 301 request is made.
        if (HttpURLConnection.HTTP_OK != code) {
            if (respEntity != null) {
                respEntity.consumeContent();
            }
            // Only an absolute Location that differs from the current URI is followed; a missing,
            // relative or identical one ends in ServerException, so a 301 to itself cannot loop.
            if (HttpURLConnection.HTTP_MOVED_PERM == code) {
                URI tmpUri = getRedirectUrl(resp);
                if (tmpUri != null
                        && !tmpUri.toString().equals(uri.toString())) {
                    m_ServiceUri = tmpUri;
                    Misc._Logger.trace(new StringBuilder("切换serviceuri:").append(uri).append("->").append(tmpUri).toString());
                    post(executer);
                    return;
                } else {
                    throw new ServerException("重定向301失败："
                            + String.valueOf(resp.getFirstHeader("location")));
                }
            }
            // Remaining codes: below 200 and from 500 up, e.g. 503, give ServerException; 403
            // gives FileNotFoundException with key and signature in the message; anything else,
            // e.g. 404, a plain IOException.
            if (code < 200 || code >= 500) {
                throw new ServerException(new StringBuilder("服务不可用：")
                        .append(code).append(" ").append(respSL.toString())
                        .toString());
            } else if (HttpURLConnection.HTTP_FORBIDDEN == code) {
                throw new FileNotFoundException(new StringBuilder("认证失败：")
                        .append(authc).append("=>").append(sign).append(" ")
                        .append(respSL.toString()).toString());
            } else {
                throw new IOException(new StringBuilder("服务异常：").append(code)
                        .append(" ").append(respSL.toString()).toString());
            }
        }
        InputStream is = null;
        try {
            is = respEntity.getContent();
            is = new BufferedInputStream(is);
            // BufferedInputStream always supports mark, so one byte is read to detect an empty 200
            // body and then pushed back by reset; an empty body becomes NoHttpResponseException.
            if (is.markSupported()) {
                is.mark(1);
                int btn = is.read();
                if (btn < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                is.reset();
            }
            // The first Content-Encoding header containing gzip, in any letter case, wraps the
            // stream once; any other value leaves the bytes as received.
            Header[] hofEncode = resp.getHeaders("Content-Encoding");
            if (hofEncode != null && hofEncode.length > 0) {
                for (Header ht : hofEncode) {
                    String value = ht.getValue();
                    if (!Misc.isEmpty(value) && value.toLowerCase().indexOf("gzip") > -1) {
                        is = new GZIPInputStream(is);
                        break;
                    }
                }
            }
            // Wrapped in one more buffer before the Executer reads it; executeLong passes its
            // stream on without this layer.
            executer.fetchResponse(new BufferedInputStream(is));
        } finally {
            // Closing the outermost stream closes every layer beneath it; consumeContent then
            // finishes the entity so its connection returns to the pool.
            is.close();
            respEntity.consumeContent();
        }
    }

    private URI getRedirectUrl(HttpResponse resp) {
        Header locationHf = resp.getFirstHeader("Location");
        if (locationHf == null) {
            return null;
        }
        String locValue = locationHf.getValue();
        if (Misc.isEmpty(locValue)) {
            return null;
        }
        if (locValue.indexOf("http://") == 0
                || locValue.indexOf("https://") == 0) {
            try {
                return new URI(locValue);
            } catch (URISyntaxException e) {
                Misc._Logger.warn(e.toString(), e);
            }
        }
        return null;
    }

    /**
     * A new client is built for every call over the shared pool and params; reuse between calls
     * comes from the pooled connections, not from the client object.
     */
    private HttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient(m_ConnManager, m_HttpParams);
        client.setHttpRequestRetryHandler(m_RetryHandler);
        client.setRedirectHandler(m_RedirectHandler);
        return client;
    }

    /**
     * A positive value overrides the default and a nonpositive one falls back to it: (0, 300000)
     * copies the params and sets connect 10000 and read 300000, while (0, 0) uses m_HttpParams
     * itself without copying.
     */
    private HttpClient getHttpClient(int connTimeout, int scTimeout) {
        HttpParams httpParams = m_HttpParams;
        if (connTimeout > 0 || scTimeout > 0) {
            httpParams = m_HttpParams.copy();
            HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout <= 0 ? CONNECTION_TIMEOUT : connTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, scTimeout <= 0 ? SOCKET_TIMEOUT : scTimeout);
        }
        DefaultHttpClient client = new DefaultHttpClient(m_ConnManager, httpParams);
        client.setHttpRequestRetryHandler(m_RetryHandler);
        client.setRedirectHandler(m_RedirectHandler);
        return client;
    }

    /**
     * Shutting the pool down, clearing it and setting m_Shutdowned all make the sweeper leave its
     * loop after its current sleep. No request method may be called afterwards, since the pool and
     * service URI are gone.
     */
    public void onDestroy() {
        m_ConnManager.shutdown();
        m_ConnManager = null;
        m_Shutdowned = true;
        m_RetryHandler = null;
        m_ServiceUri = null;
    }

    /**
     * Supplies the request body and consumes the reply: each request method calls submitRequest
     * once per call, including every 301 follow, and fetchResponse only on a 200 with a non-empty
     * body.
     */
    public interface Executer {
        void submitRequest(OutputStream os) throws IOException;

        void fetchResponse(InputStream is) throws IOException;
    }

    /**
     * 长连接，延迟消息推送
     *
     * @param connTimeout 连接超时（ms），小于等于0时使用默认值
     * @param scTimeout 数据等待超时（ms），小于等于0时使用默认值
     */
    public void longPoll(Executer executer, int connTimeout, int scTimeout) throws IOException {
        // Delegates directly; the request goes to m_LongPollUri with timeouts the caller chooses.
        executeLong(executer, connTimeout, scTimeout);
    }

    /**
     * Same flow as post, except that timeouts come from getHttpClient(int, int), and the channel,
     * apk-name and Accept-Encoding headers are left out. A 301 updates m_LongPollUri, is logged at
     * info level, and the call repeats with the same timeouts.
     */
    private void executeLong(Executer executer, int connTimeout, int scTimeout) throws IOException {
        URI uri = m_LongPollUri;
        HttpClient client = getHttpClient(connTimeout, scTimeout);
        HttpPost req = new HttpPost(uri);
        req.addHeader("Content-Type", "x-omni/hex");
        req.addHeader("User-Agent", m_Agent);
        req.addHeader("Accept-Language", m_Lang);
        req.addHeader("Z-ID", m_DeviceId);
        req.addHeader("Z-BIZ", BIZ_MARK);
        String authc = new StringBuilder(Long.toHexString(System.currentTimeMillis())).append("-").append(m_Account).toString();
        req.addHeader("Z-KEY", authc);
        String src = new StringBuilder(String.valueOf(m_Passcode)).append(authc).append(uri.getPath()).toString();
        String sign = Misc.md5Hash(src);
        req.addHeader("Z-SIGN", sign);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        executer.submitRequest(bos);
        req.setEntity(new ByteArrayEntity(bos.toByteArray()));
        HttpResponse resp = client.execute(req);
        StatusLine respSL = resp.getStatusLine();
        int code = respSL.getStatusCode();
        HttpEntity respEntity = resp.getEntity();
        if (HttpURLConnection.HTTP_OK != code) {
            if (respEntity != null) {
                respEntity.consumeContent();
            }
            if (HttpURLConnection.HTTP_MOVED_PERM == code) {
                URI tmpUri = getRedirectUrl(resp);
                if (tmpUri != null
                        && !tmpUri.toString().equals(uri.toString())) {
                    m_LongPollUri = tmpUri;
                    String logstr = new StringBuilder("切换longPollUri:").append(uri).append("->").append(tmpUri).toString();
                    Misc._Logger.info(logstr);
                    executeLong(executer, connTimeout, scTimeout);
                    return;
                } else {
                    throw new ServerException(new StringBuilder("重定向301失败：")
                            .append(uri)
                            .append("->")
                            .append(resp.getFirstHeader("location")).toString());
                }
            }
            // Splits what post treats as one case: below 200 and from 500 up both throw
            // ServerException, but with separate messages.
            if (code < HttpURLConnection.HTTP_OK) {
                throw new ServerException(new StringBuilder("服务不可用：")
                        .append(code).append(" ").append(respSL.toString())
                        .toString());
            } else if (code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new ServerException(new StringBuilder("服务器错误：")
                        .append(code).append(" ").append(respSL.toString())
                        .toString());
            } else if (HttpURLConnection.HTTP_FORBIDDEN == code) {
                throw new FileNotFoundException(new StringBuilder("认证失败：")
                        .append(authc).append("=>").append(sign).append(" ")
                        .append(respSL.toString()).toString());
            } else {
                throw new IOException(new StringBuilder("服务异常：").append(code)
                        .append(" ").append(respSL.toString()).toString());
            }
        }
        InputStream is = null;
        try {
            is = respEntity.getContent();
            is = new BufferedInputStream(is);
            if (is.markSupported()) {
                is.mark(1);
                int btn = is.read();
                if (btn < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                is.reset();
            }
            Header[] hofEncode = resp.getHeaders("Content-Encoding");
            if (hofEncode != null && hofEncode.length > 0) {
                for (Header ht : hofEncode) {
                    String value = ht.getValue();
                    if (!Misc.isEmpty(value) && value.toLowerCase().indexOf("gzip") > -1) {
                        is = new GZIPInputStream(is);
                        break;
                    }
                }
            }
            // Passed on without the extra buffer post adds; a gzip-marked reply is still decoded
            // even though this request sends no Accept-Encoding.
            executer.fetchResponse(is);
        } finally {
            is.close();
            respEntity.consumeContent();
        }
    }

    /**
     * Same headers and flow as post, aimed at m_DownResUri with the default timeouts; a 301
     * updates m_DownResUri and repeats the call, running submitRequest again.
     */
    public void download(Executer executer) throws IOException {
        URI uri = m_DownResUri;
        HttpClient client = getHttpClient();
        HttpPost req = new HttpPost(uri);
        req.addHeader("Content-Type", "x-omni/hex");
        req.addHeader("User-Agent", m_Agent);
        req.addHeader("Accept-Language", m_Lang);
        req.addHeader("Z-ID", m_DeviceId);
        req.addHeader("Z-BIZ", BIZ_MARK);
        req.addHeader(POPULARIZE_CHANNEL, m_Channel);
        req.addHeader(APK_NAME, m_ApkName);
        String authc = new StringBuilder(Long.toHexString(System.currentTimeMillis())).append("-").append(m_Account).toString();
        req.addHeader("Z-KEY", authc);
        req.addHeader("Accept-Encoding", "gzip, deflate");
        String src = new StringBuilder(String.valueOf(m_Passcode)).append(authc).append(uri.getPath()).toString();
        String sign = Misc.md5Hash(src);
        req.addHeader("Z-SIGN", sign);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        executer.submitRequest(bos);
        req.setEntity(new ByteArrayEntity(bos.toByteArray()));
        HttpResponse resp = client.execute(req);
        StatusLine respSL = resp.getStatusLine();
        int code = respSL.getStatusCode();
        HttpEntity respEntity = resp.getEntity();
        if (HttpURLConnection.HTTP_OK != code) {
            if (respEntity != null) {
                respEntity.consumeContent();
            }
            if (HttpURLConnection.HTTP_MOVED_PERM == code) {
                URI tmpUri = getRedirectUrl(resp);
                if (tmpUri != null
                        && !tmpUri.toString().equals(uri.toString())) {
                    m_DownResUri = tmpUri;
                    Misc._Logger.trace(new StringBuilder("切换downResUri:").append(uri).append("->").append(tmpUri).toString());
                    download(executer);
                    return;
                } else {
                    throw new ServerException("重定向301失败："
                            + String.valueOf(resp.getFirstHeader("location")));
                }
            }
            // Mapped like post: 1xx and 5xx give ServerException, 403 gives FileNotFoundException,
            // and other codes a plain IOException.
            if (code < 200 || code >= 500) {
                throw new ServerException(new StringBuilder("服务不可用：")
                        .append(code).append(" ").append(respSL.toString())
                        .toString());
            } else if (HttpURLConnection.HTTP_FORBIDDEN == code) {
                throw new FileNotFoundException(new StringBuilder("认证失败：")
                        .append(authc).append("=>").append(sign).append(" ")
                        .append(respSL.toString()).toString());
            } else {
                throw new IOException(new StringBuilder("服务异常：").append(code)
                        .append(" ").append(respSL.toString()).toString());
            }
        }
        InputStream is = null;
        try {
            is = respEntity.getContent();
            is = new BufferedInputStream(is);
            if (is.markSupported()) {
                is.mark(1);
                int btn = is.read();
                if (btn < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                is.reset();
            }
            Header[] hofEncode = resp.getHeaders("Content-Encoding");
            if (hofEncode != null && hofEncode.length > 0) {
                for (Header ht : hofEncode) {
                    String value = ht.getValue();
                    if (!Misc.isEmpty(value) && value.toLowerCase().indexOf("gzip") > -1) {
                        is = new GZIPInputStream(is);
                        break;
                    }
                }
            }
            // As in post, the possibly gunzipped stream gets one more buffer before fetchResponse,
            // and the finally block releases the connection whether or not the Executer throws.
            executer.fetchResponse(new BufferedInputStream(is));
        } finally {
            is.close();
            respEntity.consumeContent();
        }
    }
    
}
