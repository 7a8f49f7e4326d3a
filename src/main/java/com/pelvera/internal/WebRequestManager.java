/*
 * Runs HTTP requests on a shared fixed-size thread pool and reports each outcome on the service
 * thread through WebCallback. get and post only build a WebRequest; nothing goes over the network
 * until send submits it. A worker opens the connection, wrapping HTTPS socket creation, then
 * applies timeouts, body, method, locale and caller headers, and reads status, headers and body. A
 * 2xx status goes to onSuccess; any other status becomes a WebException, which reaches onException
 * by the same path as I/O failures. The connection is disconnected on every outcome.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvera.internal.utilities.DebugLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@TargetApi(Build.VERSION_CODES.KITKAT)
class WebRequestManager {

    /**
     * Holder idiom: the pool is built on the first getInstance call, using the thread counts
     * ConfigManager holds at that moment.
     */
    private static class InstanceHolder {
        public static WebRequestManager INSTANCE = new WebRequestManager();
    }

    /**
     * Exactly one method is called per send, always posted via XoneService.runOnServiceThread
     * rather than run on the pool thread.
     */
    public interface WebCallback {
        void onException(Exception exc);

        void onSuccess(String response, Map<String, List<String>> headers);
    }

    /**
     * Carries a non-2xx status, the connection's response message and the body read by
     * readResponse, so callers can inspect what the server sent with the error.
     */
    public static class WebException extends Exception {
        private String body;
        private int statusCode;

        private WebException(int statusCode, String message, String body) {
            super(message);
            this.statusCode = statusCode;
            this.body = body;
        }

        public String getBody() {
            return this.body;
        }

        public int getStatusCode() {
            return this.statusCode;
        }
    }

    /**
     * Built only through get or post; null method, url or callback throws NullPointerException
     * when the request is built, not when it is sent. headers and body may be null.
     */
    public class WebRequest {
        private final String body;
        private final WebCallback callback;
        /**
         * Defaults come from config when the request is built; a null value leaves the
         * connection's own default in place. The worker reads these fields when it runs, so the
         * with...Timeout setters belong before send.
         */
        private Integer connectTimeout = ConfigManager.getInstance().defaultConnectTimeout;
        private final Map<String, String> headers;
        private final String method;
        private Integer readTimeout = ConfigManager.getInstance().defaultReadTimeout;
        private final String url;

        private WebRequest(String method, String url, Map<String, String> headers, String body, WebCallback webCallback) {
            if (method == null || url == null || webCallback == null) {
                throw new NullPointerException("Method, url, or callback cannot be null");
            }
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.callback = webCallback;
        }

        public Future<?> send() {
            // The Runnable catches every Exception and routes it to the callback, so the returned
            // Future mainly serves for cancelling or waiting.
            return mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        DebugLog.i(TAG, "Sending request: " + url);
                        connection = openConnection(url);
                        if (connectTimeout != null) {
                            connection.setConnectTimeout(connectTimeout);
                        }
                        if (readTimeout != null) {
                            connection.setReadTimeout(readTimeout);
                        }
                        byte[] bodyBytes = null;
                        // Fixed-length streaming needs the exact UTF-8 byte count, not the
                        // character count: a body of "é" has 1 character but 2 bytes. These
                        // settings must come before the connection opens.
                        if (body != null) {
                            connection.setDoOutput(true);
                            bodyBytes = body.getBytes(StandardCharsets.UTF_8);
                            connection.setFixedLengthStreamingMode(bodyBytes.length);
                            connection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                        }
                        connection.setRequestMethod(method);
                        // Every link is null-checked because the service or its resources may not
                        // exist. Locale.toString gives forms such as "en_US".
                        if (XoneService.getInstance() != null && XoneService.getInstance().getResources() != null && XoneService.getInstance().getResources().getConfiguration() != null && XoneService.getInstance().getResources().getConfiguration().locale != null) {
                            connection.setRequestProperty("Accept-Language", XoneService.getInstance().getResources().getConfiguration().locale.toString());
                        }
                        // Caller headers go after Accept-Language, so a caller-supplied
                        // Accept-Language replaces the locale value.
                        if (headers != null) {
                            for (String name : headers.keySet()) {
                                connection.setRequestProperty(name, headers.get(name));
                            }
                        }
                        // Written only after all request properties are set, because
                        // getOutputStream opens the connection, and properties cannot be changed
                        // after that.
                        if (bodyBytes != null) {
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                            bufferedOutputStream.write(bodyBytes);
                            bufferedOutputStream.flush();
                        }
                        // Status and headers are taken before the body, and the body is read for
                        // every status, so both the success and the error path carry it.
                        final int responseCode = connection.getResponseCode();
                        final Map<String, List<String>> headerFields = connection.getHeaderFields();
                        final String response = readResponse(connection);
                        // For example, 201 goes to onSuccess, while 304 or 404 become a
                        // WebException.
                        if (responseCode >= 200 && responseCode < 300) {
                            XoneService.runOnServiceThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(response, headerFields);
                                }
                            });
                        } else {
                            // Thrown inside the try so non-2xx responses reach onException through
                            // the same catch as network failures.
                            throw new WebException(responseCode, connection.getResponseMessage(), response);
                        }
                    } catch (final Exception e) {
                        DebugLog.e(TAG, "Request failed:" + url);
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onException(e);
                            }
                        });
                    } finally {
                        // Runs on success, on HTTP error and on exceptions, releasing the
                        // connection whatever the outcome.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            });
        }

        public WebRequest withConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public WebRequest withReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
    }

    private static final String TAG = "WebRequestManager";
    private ExecutorService mExecutor;

    private WebRequestManager() {
        // Core and maximum sizes are equal and the queue is unbounded, so extra requests wait
        // instead of being rejected. With 4 threads, a fifth concurrent request queues. Core
        // timeout lets idle threads exit after the keep-alive, so an idle pool shrinks to zero.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(ConfigManager.getInstance().maximumWebRequestThreads, ConfigManager.getInstance().maximumWebRequestThreads, ConfigManager.getInstance().webRequestThreadKeepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue());
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        this.mExecutor = threadPoolExecutor;
    }

    public static WebRequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        // Plain HTTP connections are returned unchanged; for HTTPS every createSocket overload
        // delegates to the original factory and then narrows the enabled protocols.
        if (httpURLConnection instanceof HttpsURLConnection) {
            final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;
            final SSLSocketFactory defaultFactory = httpsURLConnection.getSSLSocketFactory();
            // Wraps the default factory so every socket it creates has TLSv1 through TLSv1.2 enabled
            httpsURLConnection.setSSLSocketFactory(new SSLSocketFactory() {
                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    Socket newSocket = defaultFactory.createSocket(host, port);
                    ((SSLSocket) newSocket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                    return newSocket;
                }

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                    Socket newSocket = defaultFactory.createSocket(socket, host, port, autoClose);
                    ((SSLSocket) newSocket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                    return newSocket;
                }

                @Override
                public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort) throws IOException {
                    Socket newSocket = defaultFactory.createSocket(inetAddress, port, localAddress, localPort);
                    ((SSLSocket) newSocket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                    return newSocket;
                }

                @Override
                public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
                    Socket newSocket = defaultFactory.createSocket(host, port, localAddress, localPort);
                    ((SSLSocket) newSocket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                    return newSocket;
                }

                // Cipher-suite queries pass through unchanged; only the protocol list differs from
                // the default factory.
                @Override
                public String[] getDefaultCipherSuites() {
                    return defaultFactory.getDefaultCipherSuites();
                }

                @Override
                public String[] getSupportedCipherSuites() {
                    return defaultFactory.getSupportedCipherSuites();
                }

                @Override
                public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
                    Socket newSocket = defaultFactory.createSocket(inetAddress, port);
                    ((SSLSocket) newSocket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                    return newSocket;
                }
            });
        }
        return httpURLConnection;
    }

    /**
     * The error stream is non-null only for error responses, so it is tried first and the input
     * stream is the fallback. Lines are decoded with the platform default charset and rejoined
     * with "\n", so "a\r\nb" becomes "a\nb\n": every line, the last included, ends in a newline.
     */
    private String readResponse(HttpURLConnection httpURLConnection) throws IOException {
        InputStream responseStream = httpURLConnection.getErrorStream();
        if (responseStream == null) {
            responseStream = httpURLConnection.getInputStream();
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line != null) {
                sb.append(line);
                sb.append("\n");
            } else {
                return sb.toString();
            }
        }
    }

    /**
     * Builds a GET with no extra headers and no body; the caller must call send.
     */
    public WebRequest get(String url, WebCallback webCallback) {
        return new WebRequest("GET", url, null, null, webCallback);
    }

    /**
     * A null body sends a POST with no output stream and no Content-Length.
     */
    public WebRequest post(String url, Map<String, String> headers, String body, WebCallback webCallback) {
        return new WebRequest("POST", url, headers, body, webCallback);
    }
}
