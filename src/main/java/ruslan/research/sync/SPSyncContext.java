/*
 * Runs the client's HTTP exchanges with the sync server: access requests, queue and entity
 * fetches, entity posts, and attachment upload and download. Each public call asks the shared
 * SPUrlBuilder for a URL, then one of three transports (JSON post, streamed file post or plain
 * get) opens a connection carrying identity headers from SPHeadersAttacher. It reads the status
 * and passes it, with the body or error stream, to the caller's Handler before disconnecting. A
 * clock offset learned through updateSrvTS shifts every device timestamp put into queue and entity
 * URLs.
 */
package ruslan.research.sync;

import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.utils.DateTime;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

public class SPSyncContext implements SPAccessChangeListener {
    public static final String TAG=SPSyncContext.class.getSimpleName();

    private AtomicReference<SPHeadersAttacher> refHeadersAttacher=
            new AtomicReference<SPHeadersAttacher>();
    private AtomicReference<SPUrlBuilder> refUrlBuilder=
            new AtomicReference<SPUrlBuilder>();
    /**
     * Local clock minus server clock, in DateTime.timestamp units. It is zero until updateSrvTS is
     * first called, so device timestamps start out as plain local time.
     */
    private AtomicLong refDeltaTS=new AtomicLong();

    /**
     * Only the headers attacher and the URL builder are kept, and every request dereferences them
     * without a null check.
     */
    public SPSyncContext(SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo,
                         SPHeadersAttacher headersAttacher, SPUrlBuilder urlBuilder) {

        refHeadersAttacher.set(headersAttacher);
        refUrlBuilder.set(urlBuilder);

    }

    public void requestAccess(JsonObject data, Handler handler) throws Throwable {

        URL url = refUrlBuilder.get().buildAuthURL();
        // The auth URL carries no signature and no device timestamp, and the body is the JSON text
        // encoded as UTF-8.
        byte[] bytes = data.toString().getBytes("UTF-8");
        postData(url, bytes, handler);
    }

    public void requestQueue(String lastQTS, int limit, Handler handler) throws Throwable {

        URL url = refUrlBuilder.get().buildQueueURL(getDeviceTS(), limit, lastQTS);
        fetchData(url, handler);
    }

    public void postEntity(String id, JsonObject data, Handler handler) throws Throwable {

        URL url = refUrlBuilder.get().buildEntityURL(getDeviceTS(), "POST", id);
        byte[] bytes = data.toString().getBytes("UTF-8");
        postData(url, bytes, handler);
    }

    public void requestEntity(String id, Handler handler) throws Throwable {

        URL url = refUrlBuilder.get().buildEntityURL(getDeviceTS(), "GET", id);
        fetchData(url, handler);
    }

    public void postAttachment(String entityID, String attachID,
                               String view, String version,
                               InputStream is, String name,
                               String mime, long length,

                               Handler handler) throws Throwable {

        URL url = refUrlBuilder.get().
                buildFileURL("POST", entityID, attachID, view, version);
        postFile(url, is, name, mime, length, handler);
    }

    public void requestAttachment(String entityID, String attachID,
                                  String view, String version,
                                  Handler handler) throws Throwable {

        URL url = refUrlBuilder.get().
                buildFileURL("GET", entityID, attachID, view, version);
        fetchData(url, handler);
    }

    private void postFile(URL url, InputStream is, String name, String mime,
                              long length, Handler handler) throws Throwable {
        Log.d(TAG,"REQUEST: "+url.toString());

        HttpURLConnection conn = openConnection(url);
        try {
            conn.setDoOutput(true);
            // length must equal the number of bytes the stream yields, because fixed-length
            // streaming mode expects exactly that many. It is cast to int for that call.
            conn.setRequestProperty("Content-Length", String.valueOf(length));
            conn.setRequestProperty("Content-Type", mime);
            conn.setRequestProperty("Content-Disposition", "attachment; filename=\""+name+"\"");
            conn.setFixedLengthStreamingMode((int) length);

            attachIdentifyHeaders(conn);

            OutputStream os = conn.getOutputStream();
            // transfer closes both streams when done, which flushes the buffered body into the
            // connection before the status is read.
            transfer(is, os);

            int code=getCode(conn);
            Log.d(TAG,"RESPONSE CODE: "+code);
            // The stream stays readable only until the finally block disconnects, so the handler
            // must consume it inside handleResponse. Codes of 400 and up get the error stream.
            handler.handleResponse(code, code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private void postData(URL url, byte[] bytes, Handler handler) throws Throwable {
        Log.d(TAG,"REQUEST: "+url.toString());

        HttpURLConnection conn = openConnection(url);
        try {
            OutputStream out = getOutputStream(conn, bytes.length);
            out.write(bytes);
            int code=getCode(conn);
            Log.d(TAG,"RESPONSE CODE: "+code);
            handler.handleResponse(code, code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private void fetchData(URL url, Handler handler) throws Throwable {
        Log.d(TAG,"REQUEST: "+url.toString());

        HttpURLConnection conn = openConnection(url);
        try {
            // No output is enabled on this connection, so it goes out as a plain GET.
            conn.connect();
            int code=getCode(conn);
            Log.d(TAG,"RESPONSE CODE: "+code);
            handler.handleResponse(code, code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection openConnection(URL url)
            throws IOException {

        /* disable keep-alive connections */
        System.setProperty("http.keepAlive", "false");

        HttpURLConnection conn;

        boolean isHttps = url.getProtocol().toLowerCase().equals("https");
        if (isHttps) {
            // platform certificate and hostname checks apply
            conn = (HttpsURLConnection) url.openConnection();
        } else
            conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            conn.setRequestProperty("Connection", "close");

        // Identity headers are added here, so every transport has them before any body is written
        // or the request is sent.
        attachIdentifyHeaders(conn);

        return conn;
    }

    private int getCode(HttpURLConnection conn) throws IOException {
        int httpCode;
        try {
            // retried once if the first read fails
            httpCode = conn.getResponseCode();
        } catch (IOException ioe) {
            httpCode = conn.getResponseCode();
        }

        return httpCode;
    }

    private static OutputStream getOutputStream(HttpURLConnection conn, long contentLength)
            throws IOException {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        OutputStream os = conn.getOutputStream();

        return os;
    }

    /**
     * Decodes with the platform default charset, parses one JSON value and closes the input stream
     * even when parsing throws.
     */
    public static JsonElement readJson(InputStream in) throws IOException {
        try {
            InputStreamReader isr = new InputStreamReader(in);
            Reader reader = new BufferedReader(isr);
            JsonReader jr = new JsonReader(reader);

            return Streams.parse(jr);

        } finally {
            in.close();
        }
    }

    /**
     * Integer division maps 200 through 299 to 2, so 204 counts as success while 199 and 304 do
     * not.
     */
    public static boolean isSuccess(int code) {
        return (code/100)==2;
    }

    /**
     * Example: after updateSrvTS(940) at local time 1000 the offset is 60, so a later local
     * reading of 1010 yields 950, an estimate of server time.
     */
    public long getDeviceTS() {
        return DateTime.timestamp() - this.refDeltaTS.get();
    }

    public void updateSrvTS(long srvTS) {
        long localTS=DateTime.timestamp();
        long delta=localTS-srvTS;
        this.refDeltaTS.set(delta);
    }

    @Override
    public void accessChanged(SPAccessInfo accessInfo) {
        //do nothing
    }

    /* inner members */

    private static long transfer(InputStream is, OutputStream os)
            throws Throwable {
        // The outer try-with-resources closes the caller's input stream and the inner one closes
        // the connection's output stream, inner first.
        long counter;
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            try (BufferedOutputStream bos = new BufferedOutputStream(os)) {

                counter = transfer(bis, bos);

            }
        }

        return counter;
    }

    private static long transfer(BufferedInputStream bis, BufferedOutputStream bos)
            throws IOException {

        long counter = 0;
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks and stops at end of stream, on a zero-byte read, or when the
        // thread is interrupted. Thread.interrupted clears that flag, and the count returned is
        // the bytes actually written.
        for (int readed = bis.read(buffer); readed > 0 && !Thread.interrupted(); readed = bis.read(buffer)) {
            bos.write(buffer, 0, readed);
            counter += readed;
        }

        return counter;
    }

    private void attachIdentifyHeaders(HttpURLConnection conn) {

        SPHeadersAttacher hAttacher=refHeadersAttacher.get();

        hAttacher.attachHeaders(conn);
    }

    /* params */
    public static interface Handler {
        /**
         * Called once per request with the status code and the matching stream, and the error
         * stream may be null when the server sent no body. Anything it throws propagates out of
         * the public request method after the connection is disconnected.
         */
        void handleResponse(int code, InputStream is) throws Throwable;
    }
}
