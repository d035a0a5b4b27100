/*
 * Makes one HTTP exchange for a single URL through HttpURLConnection. get() reads the whole
 * response as a UTF-8 string, and post() gzip-compresses a body and returns both the status and
 * the body. Both paths call openConnection, which installs a TLS socket factory once per process
 * before the first https connection, then configureConnection for timeouts and setDeviceHeaders
 * for device headers. Responses are gunzipped when a response header mentions gzip. The SSL flag,
 * screen size and tablet flag are static, so they are shared by every instance and filled on first
 * use.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class HttpMessage {

    /**
     * Holds the result of send(): the HTTP status and the response lines joined into one string.
     */
    static class Response {
        int responseCode;
        String body;

        @Override
        public String toString() {
            return "httpResponseCode: " + responseCode + "  response: " + body;
        }
    }

    private URL url;
    private boolean secure;

    /**
     * new URL throws MalformedURLException for a bad string, so a bad URL fails here before any
     * network work.
     */
    public HttpMessage(String url) throws MalformedURLException {
        this.url = new URL(url);
        if (url.toLowerCase().startsWith("https://")) {
            this.secure = true;
        }
    }

    /**
     * The URL must be http or https because the connection is cast to HttpURLConnection. On
     * IOException the connection is disconnected and the exception rethrown, and the input stream
     * is closed in every case.
     */
    public String get() throws IOException {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URLConnection urlConnection = openConnection();
            connection = ((HttpURLConnection) urlConnection);
            configureConnection(connection, true, false);
            connection.setRequestMethod("GET");
            setDeviceHeaders(connection);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            is = connection.getInputStream();
            // Response headers can be read here because getInputStream has already sent the
            // request and received the reply.
            if (isGzipEncoded(urlConnection)) {
                is = new GZIPInputStream(is);
            }
            return readStream(is);
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ChocolateLogger.e("HttpMessage", "getString()", e);
                }
            }
        }
    }

    /**
     * TLS setup has to happen before url.openConnection so that the new https connection picks up
     * the default socket factory.
     */
    private URLConnection openConnection() throws IOException {
        if (secure) {
            initializeSSL();
        }
        return url.openConnection();
    }

    //call only before connection is open
    private static void installTlsContext() throws Exception {
        // Default trust managers and hostname verifier keep certificate validation in place.
        SSLContext sc = SSLContext.getInstance("TLS");
        // Passing null key and trust managers selects the platform defaults.
        sc.init(null, null, new java.security.SecureRandom());
        // This replaces the default factory for every HttpsURLConnection created afterwards in the
        // process, not only for this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public Response post(String body) throws IOException {
        // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
        return send(body.getBytes(), "POST");
    }

    /**
     * Caching is off, and the connect and read timeouts are 10,000 ms each, so a stalled server
     * fails after about 10 seconds per phase.
     */
    private void configureConnection(URLConnection connection, boolean doInput, boolean doOutput) {
        connection.setUseCaches(false);
        if (doInput) connection.setDoInput(true);
        if (doOutput) connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
    }

    /**
     * DELETE sends no body and does not enable output; every other method gzips dataToWrite into
     * the request.
     */
    private Response send(byte[] dataToWrite, String requestMethod) throws IOException {
        URLConnection connection = openConnection();
        configureConnection(connection, true, !requestMethod.equals("DELETE"));

        ((HttpURLConnection) connection).setRequestMethod(requestMethod);
        setDeviceHeaders(connection);
        // The headers declare the body as gzip, which matches the GZIPOutputStream written below.
        connection.setRequestProperty("Content-Type", "application/gzip");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        ((HttpURLConnection) connection).setRequestMethod(requestMethod);

        GZIPOutputStream dataOutputStream = null;
        BufferedReader in = null;
        try {
            if (!requestMethod.equals("DELETE")) {
                dataOutputStream = new GZIPOutputStream(connection.getOutputStream());
                dataOutputStream.write(dataToWrite);
                dataOutputStream.flush();
                // Closing the gzip stream writes its trailer before the response is read; the
                // later close in finally then does nothing more.
                dataOutputStream.close();
            }
            if (isGzipEncoded(connection)) {
                in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "UTF-8"), 8192);
            } else {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 8192);
            }

            StringBuilder sb = new StringBuilder();
            String str;
            // readLine drops line breaks, so a body of "a\nb" becomes "ab".
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
            in.close();
            Response response = new Response();
            response.body = sb.toString();
            // The status is read after the body. HttpURLConnection.getInputStream throws for
            // statuses of 400 and above, so those codes surface as an IOException instead of
            // reaching this line.
            response.responseCode = ((HttpURLConnection) connection).getResponseCode();
            return response;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private String readStream(InputStream is) throws IOException {
        // The bytes are decoded once at the end, so a character split between two reads stays whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);
        byte[] buffer = new byte[8192];
        while (true) {
            int read = is.read(buffer);
            // A read of -1 marks the end of the stream; any other count is copied into the byte
            // buffer.
            if (read == -1)
                break;
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Any header value containing "gzip" counts, not only Content-Encoding. Every header is logged
     * until the first match, and scanning stops there.
     */
    private boolean isGzipEncoded(URLConnection connection) {
        boolean hasGzip = false;
        Map<String, List<String>> map = connection.getHeaderFields();
        if (map != null) {
            for (String key : map.keySet()) {
                for (String value : map.get(key)) {
                    ChocolateLogger.d("HttpMessage", "header: " + key + " / " + value);
                    if (value.contains("gzip")) {
                        ChocolateLogger.d("HttpMessage", "Response contains gzip: " + value);
                        hasGzip = true;
                        break;
                    }
                }
                if (hasGzip) {
                    break;
                }
            }
        }
        return hasGzip;
    }

    /**
     * Marked volatile so that a true value set by one thread is seen by the others.
     */
    private static volatile boolean sslInitialized;

    /**
     * If installation throws, the flag stays false, so the next https request tries again.
     */
    public static void initializeSSL() {
        if (sslInitialized) {
            return;
        }
        try {
            installTlsContext();
            sslInitialized = true;
        } catch (Exception e) {
            Log.e("HttpMessage", "initializeSSL", e);
        }
    }

    static void setDeviceHeaders(URLConnection connection) {
        // The screen size is measured once and cached. If anything throws, it falls back to 1536
        // by 2048.
        if (screenSize == null) {
            try {
                WindowManager windowManager = (WindowManager) Chocolate.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                screenSize = new Point();
                windowManager.getDefaultDisplay().getRealSize(screenSize);
            } catch (Throwable e) {
                ChocolateLogger.e("HttpMessage", "error get screen size. use default 1536/2048. error: " + e);
                screenSize = new Point();
                screenSize.x = 1536;
                screenSize.y = 2048;
            }
        }
        if (isTablet == null) {
            // The tablet check also runs only once per process, and its result drives both
            // vdo-is-phone and vdo-is-tablet below.
            isTablet = LVDOAdUtil.isDeviceRealTablet(Chocolate.getApplicationContext());
        }

        //TODO: how to determine isSmartTv, browser and formFactor?
        connection.setRequestProperty("Vdo-Is-Smarttv", "");
        connection.setRequestProperty("Vdo-Form-Factor", "");

        connection.setRequestProperty("vdo-deviceinfo-provider", "sdk");
        // The two headers are always opposites: a tablet sends phone=false and tablet=true.
        connection.setRequestProperty("vdo-is-phone", isTablet ? "false" : "true");
        connection.setRequestProperty("vdo-is-tablet", isTablet ? "true" : "false");
        connection.setRequestProperty("vdo-is-browser", "");
        connection.setRequestProperty("vdo-device-os", "android");
        // SDK_INT is sent as its decimal string, for example "30".
        connection.setRequestProperty("vdo-device-os-version", "" + Build.VERSION.SDK_INT);
        connection.setRequestProperty("vdo-brand-name", Build.MANUFACTURER);
        connection.setRequestProperty("vdo-model-name", Build.MODEL);
        // getRealSize gives the full display size in pixels, including areas used by system bars.
        connection.setRequestProperty("vdo-resolution-width", "" + screenSize.x);
        connection.setRequestProperty("vdo-resolution-height", "" + screenSize.y);
        connection.setRequestProperty("vdo-ajax-support-javascript", "true");
    }

    /**
     * Lazily filled static caches that setDeviceHeaders reads; null means not computed yet.
     */
    private static Boolean isTablet;
    private static Point screenSize;
}
