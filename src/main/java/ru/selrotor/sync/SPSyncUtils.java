/*
 * Builds signed request URLs for a sync server and runs the HTTP exchanges with it, returning each
 * result as a Gson JsonObject. The URL builders take a timestamp from a stored server delta, sign
 * it with getSign and put the user, device and run IDs into the path. requestJson, requestFile and
 * signIn hand that URL to request, post, get, postFile or getFile. Each of those opens its
 * connection through openConnection, writes an optional body, and turns a 2xx status into parsed
 * JSON or saved file contents, or any other status into an object holding only the status code.
 * Streams are copied in 4096-byte chunks by transfer, which checks for thread interruption.
 */
package ru.selrotor.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ru.selrotor.application.SPHelper;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.BNUtils;
import ru.selrotor.utils.DateTime;

import ruslan.research.sync.SPHeadersAttacher;

/**
 * Holds only static members. The shared state is the per-process multipart boundary and the
 * http.keepAlive system property, which openConnection sets for the whole process.
 */
public class SPSyncUtils {
	private static final String	TAG				= SPSyncUtils.class.getSimpleName();

	public static final String ZERO_TIME;

	public static final String VERSION;

	public static final String CRLF;

	public static final String TWOHYPHENS;

	public static final String BOUNDARY;

	public static final String CD_PATH_1;

	public static final String CD_PATH_2;

	public static final String CD_PATH_3;

	public static final String H_USER_ID;

	public static final String H_SIGNATURE;

	public static final String H_DEVICE_ID;

	public static final String H_DEVICE_TS;

	public static final String ITEM_ID;

	public static final String ITEM_TYPE;

	public static final String ITEM_ENTITY;

	public static final String ITEM_QTS_TS;

	public static final String ITEM_CMD_TS;

	public static final String RESP_ERROR;

	public static final String RESP_EXCEPTION;

	public static final String RESP_MESSAGE;

	public static final String RESP_CODE;

	public static final String REQUEST_INFO;

	public static final String RESPONSE_INFO;

	public static final String RESP_HEADERS;
	
	/**
	 * Holds the same key string as LAST_CMD_TS, so the two names can be used interchangeably.
	 */
	public static final String ST_LAST_CMD_TS = "lastCommandTS";
	
	public static final String ACTION = "action";
	public static final String DATA_ACTION_TS = "actionTS";
	public static final String DATA_COMMAND_TS = "commandTS";
	public static final String DATA_FILE_NODE = "storedAtFileNode";
	public static final String DATA_COMMAND = "command";
	public static final String DATA_ID = "id";
	public static final String DATA_DATA = "data";
	public static final String LAST_CMD_TS = "lastCommandTS";
	public static final String EXCLUDE_REMOVES = "excludeRemoves";
	public static final String H_CONTENT_TYPE = "Content-Type";
	public static final String H_CONTENT_LENGTH = "Content-Length";
	public static final String H_X_DPLATFORM = "X-dPlatform";
	public static final String H_X_DOS = "X-dOS";
	public static final String H_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String H_X_DNAME = "X-dName";
	public static final String H_X_ANAMECODE = "X-aNameCode";
	public static final String H_X_ABUILD = "X-aBuild";
	public static final String ST_LAST_UPD_TS = "lastStatUpdateTS";
	public static final String H_X_CONTENT_RANGE = "X-Content-Rang";
	public static final String H_RANGE = "Range";
	/**
	 * Holds the same string as RESP_CODE, so a status written under one name by request, post, get
	 * or postFile can be read back under the other, as requestFile does after getFile.
	 */
	public static final String RECIVE_CODE = "srvMessageCode";
	public static final String RECIVE_STATUS = "status";
	public static final String RECIVE_DATA = "data";
	public static final String RECIVE_SRV_TIME = "srvTime";
	public static final String RECIVE_RQ_TIMER = "requestTimer";
	public static final String RQ_URL = "url";
	public static final String RQ_METHOD = "method";
	public static final String RQ_CMD = "cmd";
	public static final String RQ_DATA = "data";
	public static final String RESP_RECIVE = "recive";
	public static final String RQ_SECURITY_HEADERS = "securityHeaders";
	public static final String EXCLUDE_ENTITIES = "excludeEntities";
	public static final String LASTQTS = "lastQTS";
	public static final String LIMIT = "limit";
	public static final String H_RUN_ID = "Run-ID";
	public static final String ST_ATTACHS_SIZE = "totalAttachmentSize";
	public static final String ST_ATTACHS_COUNT = "attachmentsCount";
	public static final String ST_NOTES_COUNT = "notesCount";
	public static final String H_SESSION_ID = "Session-ID";
	public static final String H_RETRY_AFTER = "retry-after";
	
	/**
	 * The blank finals above get their values here. BOUNDARY is a fresh random UUID each time the
	 * class loads, so parts built from CD_PATH_1 and makeDevider only match when they come from
	 * the same process.
	 */
	static
	{
		ZERO_TIME = "0.0";		
		VERSION = "v2";
		CRLF = "\r\n";
		TWOHYPHENS = "--";
		BOUNDARY = UUID.randomUUID().toString().intern();
		// makeContentDisposition puts the filename between CD_PATH_1 and CD_PATH_2 and the MIME
		// type between CD_PATH_2 and CD_PATH_3. For example, "a.jpg" with "image/jpeg" gives CRLF,
		// "--" and the boundary, CRLF, a form-data disposition with filename="a.jpg", CRLF,
		// "Content-Type: image/jpeg", then a blank line.
		CD_PATH_1 = CRLF + TWOHYPHENS + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"file\";filename=\"";
		CD_PATH_2 = "\"" + CRLF + "Content-Type: ";
		CD_PATH_3 = CRLF + CRLF;
		H_USER_ID = "User-ID";
		H_SIGNATURE = "Signature";
		H_DEVICE_ID = "Device-ID";
		H_DEVICE_TS = "Device-TS";
		ITEM_ID = "id";
		ITEM_TYPE = "type";
		ITEM_ENTITY = "entity";
		ITEM_QTS_TS = "queryTS";
		ITEM_CMD_TS = "commandTS";
		RESP_ERROR = "error";
		RESP_EXCEPTION = "exception";
		RESP_MESSAGE = "responseMessage";
		RESP_CODE = "srvMessageCode";
		REQUEST_INFO = "requestInfo";
		RESPONSE_INFO = "responseInfo";
		RESP_HEADERS = "responseHeaders";
	}
	
	public static String addGetParams(String strURL, Map<String, String> params)
	{
		StringBuilder httpGETParams = new StringBuilder();
		if(params!=null && params.size()>0)
		{
			Set<String> paramNames = params.keySet();		
			for(String pName: paramNames)
			{
				String pValue = params.get(pName);
				httpGETParams.append(pName).append("=").append(pValue).append("&");
						
			}
			
			if(httpGETParams.length()!=0)
			{
				// Every pair ends in "&", so this strips the separator left after the last pair.
				if(httpGETParams.charAt(httpGETParams.length()-1)=='&')
					httpGETParams.deleteCharAt(httpGETParams.length()-1);
				strURL+="?"+httpGETParams.toString(); 
			}
		}
				
		return strURL;
	}

	/**
	 * Reads the header map stored under RESP_HEADERS in a request-info map and returns the named
	 * header as a number. The result is boxed, so an absent header gives -1L, not null.
	 */
	static Long getHV(Map<String, Object> ri, String hn)
	{
		Map<String, List<String>> headers = (Map<String, List<String>>) ri.get(RESP_HEADERS);
		Long h = getHeaderValue(headers, hn);
		return h;
	}
	/**
	 * Compares header names without regard to case. If several keys match, the last one seen wins.
	 * Only the first value of the matching list is parsed, and a non-numeric value throws
	 * NumberFormatException. Returns -1 when nothing matches.
	 */
	public static long getHeaderValue(Map<String, List<String>> requestHeaders, String h)
	{
		long value = -1;
		for(Map.Entry<String, List<String>> entry: requestHeaders.entrySet())
		{			
			// HttpURLConnection's header map holds the status line under a null key, so null keys
			// are skipped before lowercasing.
			if(entry.getKey()!=null && h.toLowerCase().equals(entry.getKey().toLowerCase()))
			{
				String strHeaderValue = entry.getValue().get(0);
				value = Long.valueOf(strHeaderValue);
			}
		}
		List<String> list = requestHeaders.get(h);
		return value;
	}	
	
	/**
	 * post and get store the opened connection here before any I/O. Code holding the same holder
	 * can then reach the live connection while the request is in progress.
	 */
	public static class ConnectionHolder
	{
		HttpURLConnection conn;
	}
	
	/**
	 * Hashes method+param+timestamp+deviceID with MD5, appends userID, lowercases the result, then
	 * appends SK. alg then picks fragments of that string, and the signature is the MD5 of their
	 * concatenation. For example, alg {0,4,10,2} takes characters 0–3 followed by 10–11.
	 */
	public static String getSign(String userID, int[] alg, String devID, String SK, String httpMethod, String param, String  devTS_API)
	{
		String encodeStr = httpMethod+param+devTS_API+devID;
		encodeStr = BNUtils.md5(encodeStr);
				
		encodeStr = encodeStr+userID;
		// Lowercasing happens before SK is appended, so SK keeps its case in the fragments alg
		// selects.
		encodeStr = encodeStr.toLowerCase();
		
		encodeStr = encodeStr+SK;
		
		StringBuilder signatureBuilder = new StringBuilder();
		// alg must have an even length, and every offset+count must fit in encodeStr. Otherwise
		// append or alg[i+1] throws an index exception.
		final int len = alg.length;
		final char[] encChars = encodeStr.toCharArray();
		// alg holds pairs of (offset, count) selecting fragments of encodeStr
		for (int i=0; i<len; i+=2)
			signatureBuilder.append(encChars, alg[i], alg[i+1]);
		String signature = signatureBuilder.toString();
		signature = BNUtils.md5(signature);
		
		return signature;
	}
	
	/**
	 * Returns the error body decoded as UTF-8, or null when the connection has no error stream.
	 * The stream is closed in every case.
	 */
	public static String getErrorStream(HttpURLConnection c) throws IOException
	{
		String s = null;
		InputStream es = c.getErrorStream();
		if (es != null)
		{
			try
			{
				s = BNUtils.toString(es, "UTF-8");
			}
			finally
			{
				es.close();
			}
		}
		return s;
	}
	
	/**
	 * Pairs a parsed JSON body with its HTTP status code.
	 */
	static class SPResponse
	{
		JsonElement js;
		int code;
	}
	
	/**
	 * Open http connection to received URL.
	 * 
	 * @param url
	 * @param ha attaches additional headers to the connection, may be null
	 */
	public static HttpURLConnection openConnection(URL url, SPHeadersAttacher ha) throws IOException, NoSuchAlgorithmException, KeyManagementException
	{
		HttpURLConnection conn;
		// This is a system property, so it turns off keep-alive for every later connection in the
		// process, not only this one.
		System.setProperty("http.keepAlive", "false");
		final String protocol = url.getProtocol().toLowerCase();
		final boolean isHttps = protocol.equals("https");
		if(isHttps)
		{
			// The cast only checks the type. No socket factory or hostname verifier is set here,
			// so HTTPS connections use the platform defaults.
			conn = (HttpsURLConnection) url.openConnection();
		}
		else
			conn = (HttpURLConnection) url.openConnection();
				
		conn.setUseCaches(false);
		// Asks the server to close the connection after the response; the header is sent only on
		// API level 14 and above.
		if(Build.VERSION.SDK_INT>13)
			conn.setRequestProperty("Connection", "close");						
		
		// The attacher runs after the defaults above have been set, and it is the last step before
		// the connection is returned unopened.
		if(ha!=null)
			ha.attachHeaders(conn);
		return conn;
	}	
	
	public static void appendLogHeaders(HttpURLConnection c, SPAppInfo a, SPRunInfo r)
	{
		// addRequestProperty appends instead of replacing, so calling this twice on one connection
		// sends each header twice. String.valueOf turns a null field into the text "null".
		c.addRequestProperty(H_X_DPLATFORM, String.valueOf(a.getDevPlatform()));
		c.addRequestProperty(H_X_DOS, String.valueOf(a.getDevOS()));
		
		c.addRequestProperty(H_X_DNAME, String.valueOf(r.getDevName()));
		c.addRequestProperty(H_X_ANAMECODE, String.valueOf(a.getAppCode()));
		
		c.addRequestProperty(H_X_ABUILD, String.valueOf(a.getBuildNumber()));
	}
	
	/**
	 * Get content legth from connections headers.
	 * 
	 * @return length of stream that can be got from input stream of connection
	 */
	public static long getContentLength(HttpURLConnection conn)
	{
		// Returns -1 when the header is missing or its first value is null. A value that does not
		// parse as an int throws NumberFormatException.
		List<String> values = conn.getHeaderFields().get("content-Length");
		if (values != null && !values.isEmpty())
		{
			String sLength = (String) values.get(0);
			if (sLength != null)
				return Integer.valueOf(sLength);
		}
		return -1;
	}
	
	/**
	 * Get output stream from input connection.
	 */
	static OutputStream getOutputStream(HttpURLConnection conn, long contentLength) throws IOException
	{
		// Request headers cannot change once the output stream is open, so doOutput and the JSON
		// content type are set first. With doOutput set, HttpURLConnection sends a default GET as
		// a POST.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
        
        OutputStream os = conn.getOutputStream();
        return os;
	}

	public static int getCode(HttpURLConnection conn) throws IOException
	{
        // Reading the status code sends the request if it has not been sent yet, so network
        // failures show up here as IOException.
        int  code = conn.getResponseCode();
		return code;
	}
	
	/**
     * Reads JSON object from the specified input stream.
     * 
     * @param in the input stream to read data from.
     * @return JSON object object read from the stream.
     * @throws IOException if a problem occurs reading data.
     */
	static JsonElement readJson(InputStream in) throws IOException
	{
		// Wraps the stream in a reader that uses the platform default charset and parses one JSON
		// value with Gson. Callers cast the result to JsonObject, so a top-level array or an empty
		// body fails at that cast.
		try
		{
			InputStreamReader isr = new InputStreamReader(in);
			Reader reader = new BufferedReader(isr);			
			JsonReader jr = new JsonReader(reader);
			JsonElement el = Streams.parse(jr);
			return el;
		}
		finally
		{
			// Closes the caller's stream even when parsing fails.
			in.close();
		}
	}
	
	/**
	 * Returns content-disposition header as string.
	 */
	static String makeContentDisposition(String name, String mime)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CD_PATH_1).append(name).append(CD_PATH_2).append(mime).append(CD_PATH_3);
		return sb.toString();
	}
	
	/**
	 * Returns the closing multipart delimiter: CRLF, "--", the boundary, "--", then CRLF.
	 */
	static String makeDevider()
	{
		final String devider = CRLF+TWOHYPHENS + BOUNDARY + TWOHYPHENS + CRLF;
		return devider;
	}
	
	/**
	 * Sends requestData as the body when it is not null. A 2xx status (code/100==2 covers 200–299)
	 * returns the parsed body; any other status returns only the code. Exceptions propagate after
	 * the connection is disconnected.
	 */
	public static JsonObject request(URL url, byte[] requestData, SPHeadersAttacher ha) throws Throwable
	{
		JsonObject js;
		HttpURLConnection conn = openConnection(url, ha);
		try
		{			
			if(requestData!=null)
			{
				final long len = requestData.length;
		
				OutputStream out = getOutputStream(conn, len);
				try
				{					
					out.write(requestData);				
				}
				finally
				{
					out.close();
				}
			}
			final int code = getCode(conn);
			if(code/100==2)
			{
				InputStream in = conn.getInputStream();
				js  = (JsonObject) readJson(in);
			}
			else
			{
				js = new JsonObject();
				js.addProperty(RECIVE_CODE, code);
			}
		}
		finally
		{
			conn.disconnect();
		}
		return js;	
	}
	
	/**
	 * requestData must not be null: its length is read before the connection opens.
	 */
	public static JsonObject post(URL url, byte[] requestData,  ConnectionHolder ch, SPHeadersAttacher ha) throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		final int length = requestData.length;		
		HttpURLConnection conn = openConnection(url, ha);
		// Published before the body is written, so the holder sees the connection for the whole
		// exchange.
		ch.conn = conn;
		JsonObject js = null;
		int code;
		try
		{		
			final long len = length;
		
			OutputStream out = getOutputStream(conn, len);
			try
			{					
				out.write(requestData);				
			}
			finally
			{
				out.close();
			}
			code = getCode(conn);
			if(code/100==2)
			{
				InputStream in = conn.getInputStream();
				js  = (JsonObject) readJson(in);
			}
			else
			{
				js = new JsonObject();
				js.addProperty(RECIVE_CODE, code);
			}
		}
		finally
		{
			// js is null here only when the try block threw. The original exception still
			// propagates after this block, unless getCode throws first and replaces it.
			if(js==null)
			{
				code = getCode(conn);
				js = new JsonObject();
				js.addProperty(RECIVE_CODE, code);
			}			
			conn.disconnect();
		}
		return js;	
	}	
	
	/**
	 * Same status handling as post, but with no body: connect() starts the request explicitly
	 * before the status is read.
	 */
	public static JsonObject get(URL url, ConnectionHolder ch, SPHeadersAttacher ha) throws Exception
	{
		JsonObject js = null;
		HttpURLConnection conn = openConnection(url, ha);
		ch.conn = conn;
		int code;
		try
		{			
			conn.connect();
			
			code = getCode(conn);
			if(code/100==2)
            {
				InputStream in = conn.getInputStream();
                js  = (JsonObject) readJson(in);
            }
            else
            {
            	js = new JsonObject();
            	js.addProperty(RECIVE_CODE, code);
            }
		}
		finally
		{
			if(js==null)
			{
				code = getCode(conn);
				js = new JsonObject();
				js.addProperty(RECIVE_CODE, code);
			}
			conn.disconnect();
		}
		return js;
	}
			
	/**
	 * Sends the stream as the raw request body, not as multipart, with length, type and an
	 * attachment disposition in the headers. The response body is never read, so the result only
	 * ever holds the status code.
	 */
	public static JsonObject postFile(URL url, InputStream is, String fileName, String mime, long fileSize, SPHeadersAttacher ha) throws Throwable
	{		
		JsonObject js = null;
		SPLog.d(TAG, "url = " +url, false);
		SPLog.d(TAG, "name = "+fileName, false);
		SPLog.d(TAG, "mime = "+mime, false);
		SPLog.d(TAG, "length = "+fileSize, false);
		HttpURLConnection conn = openConnection(url, ha);
		conn.setDoOutput(true);
		conn.setRequestProperty(H_CONTENT_LENGTH, String.valueOf(fileSize));
		conn.setRequestProperty(H_CONTENT_TYPE, mime);
		conn.setRequestProperty(H_CONTENT_DISPOSITION, "attachment; filename=\""+fileName+"\"");

		// Fixed-length mode streams the body instead of buffering it. The (int) cast wraps sizes
		// above Integer.MAX_VALUE, and the connection fails if the number of bytes written differs
		// from the declared length.
		conn.setFixedLengthStreamingMode((int) fileSize);
		try
        {                        				
            OutputStream os = conn.getOutputStream();
            try
            {
            	// The InputStream/OutputStream overload of transfer closes both is and os, so the
            	// close below finds os already closed.
            	transfer(is, os);            	            	
            }
            finally
            {
            	os.close();
            }            
		}
		finally
		{
			if(js==null)
			{
				int code = getCode(conn);
				js = new JsonObject();
				js.addProperty(RECIVE_CODE, code);
			}
			conn.disconnect();
		}
		return js;	
	}
	
	/**
	 * Writes the disposition bytes, then the stream, then endCD through one buffer, and closes
	 * both streams at the end.
	 */
	static void writeMultipartData(OutputStream os, InputStream is, byte[] cd, byte[] endCD) throws Throwable
	{
		BufferedInputStream bis = new BufferedInputStream(is);
		try
		{
			BufferedOutputStream bos = new BufferedOutputStream(os);					
			{
				try
				{
					// content disposition
					bos.write(cd);
					// The Buffered* static types select the non-closing transfer overload, so bos
					// is still open for endCD.
					transfer(bis, bos);
					bos.write(endCD);						
				}
				finally
				{
					bos.close();
				}
			}							
		}
		finally
		{
			bis.close();
		}			
	}
	
	/**
	 * On a 2xx status, records the Content-Length and Content-Type in the result and copies the
	 * body into os. The status code is added in the finally block on every path.
	 */
	public static JsonObject getFile(URL url, OutputStream os, SPHeadersAttacher ha) throws Throwable
	{
		JsonObject js = null;
		HttpURLConnection conn = openConnection(url, ha);
		try
		{			
			conn.connect();
			final int code = getCode(conn);
			SPLog.d(TAG, "code = "+code, false);
			if(code/100==2)
			{
				// HttpURLConnection reports -1 when the length is unknown.
				long contentLength = conn.getContentLength();
				SPLog.d(TAG, "contentLength = "+ contentLength, false);
				String contentType = conn.getContentType();
				SPLog.d(TAG, "contentType = "+ contentType, false);
				js = new JsonObject();
				js.addProperty(H_CONTENT_LENGTH, contentLength);
				js.addProperty(H_CONTENT_TYPE, contentType);
	            InputStream is = conn.getInputStream();
		        try
		        {
		        	// This overload of transfer also closes os, so the caller's stream is closed
		        	// here.
		        	transfer(is, os);
		        }
		        finally
		        {
		        	is.close();
		        }
			}
		}
		finally
		{
			if(js==null)
				js = new JsonObject();
			
			// RESP_CODE is never set above, so this adds the status on every path, including after
			// a failed copy, provided getCode itself succeeds.
			if(!js.has(RESP_CODE))
				js.addProperty(RESP_CODE, getCode(conn));
			conn.disconnect();
		}
		return js;
	}
		
	/**
	 * Copies the input stream to the output stream and closes both.
	 * 
	 * @return number of bytes copied
	 */
	public static long transfer(InputStream is, OutputStream os) throws Throwable
	{		
		final long counter;
		BufferedInputStream bis = new BufferedInputStream(is);
		try
		{
			BufferedOutputStream bos = new BufferedOutputStream(os);
			try
			{
				// The buffered static types route this call to the chunk-copy overload below,
				// which closes nothing.
				counter = transfer(bis, bos);
			}
			finally
			{
				// Closing bos flushes its buffer before the input side is closed.
				bos.close();
			}
		}
		finally
		{
			bis.close();
		}		
		return counter;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1 and returns the byte count. Neither stream
	 * is flushed or closed here.
	 */
	public static long transfer(BufferedInputStream bis, BufferedOutputStream bos) throws IOException
	{
		long counter = 0;
		byte[] buffer = new byte[4096];
		int readed;
		for(readed=bis.read(buffer); readed>0; readed=bis.read(buffer))
		{				
			// Thread.interrupted clears the flag, so it is set again before throwing to keep the
			// interrupt visible to callers. The check runs after each read returns, so a read that
			// is blocked is not cut short.
			if(Thread.interrupted())
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			//read and write
			bos.write(buffer, 0, readed);
			counter += readed;						
		}
		return counter;
	}
		
	/**
	 * Passes every check to the platform default verifier. That verifier is captured when the
	 * class initializes, so later changes to the default do not affect it.
	 */
	public static class DummyHostnameVerifier implements HostnameVerifier
	{
		private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		 @Override
		 public boolean verify(String hostname, SSLSession session)
		 {
	    	 return PLATFORM_VERIFIER.verify(hostname, session);
	     }
	}
	
	 /**
	  * Delegates every check to the platform's default X509TrustManager, looked up on first use
	  * and cached.
	  */
	 public static class DummyTrustManager implements X509TrustManager
	 {
		/**
		 * volatile makes the cached manager visible across threads. Concurrent first calls may
		 * each run the lookup, and the last write wins.
		 */
		private volatile X509TrustManager platformTrustManager;

		private X509TrustManager platformTrustManager() throws GeneralSecurityException
		{
			X509TrustManager tm = platformTrustManager;
			if (tm == null)
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore initializes the factory from the platform's default trusted
				// certificates.
				tmf.init((KeyStore) null);
				for (TrustManager t : tmf.getTrustManagers())
				{
					if (t instanceof X509TrustManager)
					{
						tm = (X509TrustManager) t;
						break;
					}
				}
				if (tm == null)
					throw new KeyStoreException("No X509TrustManager available");
				platformTrustManager = tm;
			}
			return tm;
		}

		private X509TrustManager delegate() throws CertificateException
		{
			try
			{
				return platformTrustManager();
			}
			catch (GeneralSecurityException e)
			{
				// The interface methods can only throw CertificateException, so lookup failures
				// are wrapped in one.
				throw new CertificateException(e);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
		{
			delegate().checkClientTrusted(arg0, arg1);
		}
		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
		{
			delegate().checkServerTrusted(arg0, arg1);
		}
		@Override
		public X509Certificate[] getAcceptedIssuers()
		{			
			try
			{
				return platformTrustManager().getAcceptedIssuers();
			}
			catch (GeneralSecurityException e)
			{
				// getAcceptedIssuers cannot throw checked exceptions, so a lookup failure yields
				// an empty array.
				return new X509Certificate[0];
			}
		}
	}
	
	/**
	 * Subtracts the stored delta from the local timestamp. For example, local 1000 with delta -50
	 * gives 1050.
	 */
	public static long getsrvTS(Context ct)
	{
		final long srvTSdelta = SPHelper.getApp(ct).prefs.getDeltaTS();
		final long localTS = DateTime.timestamp();
		final long srvTS =localTS-srvTSdelta;
		return srvTS;		
	}
	
	/**
	 * Produces apiAddr + "v2/u:USER_s:SIG_d:DEV_r:RUN_t:TS/" + param. No separator is added
	 * between apiAddr and the version, so any separator must come from apiAddr.
	 */
	public static String getApiUrl(String method, long deltaTS, String id,
			  String apiAddr, String userID, String devID, String runID, int[] alg, String sk,
			  String param)
	{
			  final long srvTS = DateTime.timestamp()-deltaTS;
				final String devTS = String.valueOf(srvTS);
				final StringBuilder sb = new StringBuilder();
				// The timestamp string that is signed is the same one placed after "_t:", so the
				// value in the URL matches the value in the signature.
				final String signature = getSign(userID, alg, devID, sk, method, param, devTS);
				sb.append(apiAddr);
				sb.append(VERSION).append("/u:");
				sb.append(userID).append("_s:").append(signature);
				sb.append("_d:").append(devID).append("_r:").append(runID);
				sb.append("_t:").append(devTS);
				sb.append("/").append(param);
				return sb.toString();
		}
	
	public static String getEntityUrl(String method, long deltaTS, String id,
								String apiAddr, String userID, String devID, String runID, int[] alg, String sk)
	{
		// For example, id "42" makes the signed param "entity:42".
		final String param =  "entity:"+id;
		String url = getApiUrl(method, deltaTS, id, apiAddr, userID, devID, runID, alg, sk, param);
		return url;
	}
	
	public static String getHistoryUrl(String method, long deltaTS, String id,
										String apiAddr, String userID, String devID, String runID, int[] alg, String sk)
	{
		final String param =  "history:"+id;
		String url = getApiUrl(method, deltaTS, id, apiAddr, userID, devID, runID, alg, sk, param);
		return url;
	}
	
	public static String getQueueUrl(String method, long deltaTS, String lastQTS, int limit,
								String apiAddr, String userID, String devID, String runID, int[] alg, String sk)
	{
		// limit is added only when positive. For example, "12.5" with 100 gives "query:12.5,100",
		// and "12.5" with 0 gives "query:12.5".
		String param = "query:"+lastQTS;
		if(limit>0)
			param+=","+limit;
		String url = getApiUrl(method, deltaTS, lastQTS, apiAddr, userID, devID, runID, alg, sk, param);		
		return url;
	}	
	
	/**
	 * Uri.Builder encodes each value. The geo parameter is left out when null, and the time zone
	 * comes from the default Calendar's zone ID.
	 */
	public static String getAuthUrl(String authAddr, String runID, String devID, String devPlatform, String devOS, String buildNum, String devModel, String versionName, String devType, String appID, String devName, String locale, String appName, String geo)
	{
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		final Uri uri = Uri.parse(authAddr+"/auth/"+"v2/signIn/?");
		final Uri.Builder b = uri.buildUpon();
		b.appendQueryParameter("d", devID);
		b.appendQueryParameter("r", runID);
		b.appendQueryParameter("dp", devPlatform);
		b.appendQueryParameter("do", devOS);
		b.appendQueryParameter("ab", buildNum);
		b.appendQueryParameter("t", tz.getID());
		b.appendQueryParameter("dm", devModel);
		b.appendQueryParameter("av", versionName);
		b.appendQueryParameter("l", locale);
		b.appendQueryParameter("dt", devType);
		b.appendQueryParameter("a", appID);
		b.appendQueryParameter("an", appName);
		b.appendQueryParameter("dn", devName);
		if(geo!=null)
			b.appendQueryParameter("geo", geo);
		final Uri uri1 = b.build();
		final String u = uri1.toString();
		return u;
	}
	
	/**
	 * Signs with an empty timestamp and writes no "_t:" segment. The param lists version before
	 * view, the reverse of the argument order.
	 */
	public static String getFileUrl(String method, String entityID, String attachID, String view, String version, String fnAddr, String userID, String devID, String runID, int[] alg, String sk)
	{		
		final String param = "file:"+entityID+","+attachID+","+version+","+view;
		String signature = getSign(userID, alg, devID, sk, method, param, "");
		final StringBuilder sb = new StringBuilder();
		sb.append(fnAddr);
		sb.append(VERSION).append("/u:");
		sb.append(userID).append("_s:").append(signature);
		sb.append("_d:").append(devID).append("_r:").append(runID);
		sb.append("/").append(param);
		return sb.toString();
	}
	
	/**
	 * Takes a signature computed elsewhere and appends the extra param as a path segment after the
	 * file segment.
	 */
	public static String getFileUrl(String method, String entityID, String attachID, String view, String version, String fileNode, String userID, String devID, String runID, String signature, String param)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(fileNode);
		sb.append(VERSION).append("/u:");
		sb.append(userID).append("_s:").append(signature);
		sb.append("_d:").append(devID).append("_r:").append(runID);
		sb.append("/").append("file:").append(entityID).append(",").append(attachID).append(",").append(String.valueOf(version)).append(",").append(String.valueOf(view));
		sb.append("/").append(param);
		return sb.toString();
	}
	
	/**
	 * The stored delta goes through an int cast before subtraction, so this matches getsrvTS only
	 * while the delta fits in an int.
	 */
	public static long calculateServerTS(Context context, long ts)
	{
		return ts - (int)SPHelper.getApp(context).prefs.getDeltaTS();
	}
	
	/**
	 * Encodes requestData as UTF-8. When it is null, request sends no body and no content type.
	 */
	public static JsonObject requestJson(String method, long deltaTS, String id, String requestData, String apiAddr, String userID, String devID, String runID, int[] alg, String sk, SPAppInfo a, SPRunInfo ri, SPHeadersAttacher ha) throws Throwable
	{						
		final String strUrl = getEntityUrl(method, deltaTS, id,
									apiAddr, userID, devID, runID, alg, sk);
		URL url = new URL(strUrl);
		SPLog.l(TAG, method+" "+url.toString(), false);
		byte[] bytes = null;
		if(requestData!=null)
		{
			bytes = requestData.getBytes("UTF-8");
		}
		JsonObject resp = request(url, bytes, ha);
		SPLog.d(TAG, "Response for entity request "+method+" "+url+" :\n"+resp, false);
		return resp;
	}
	
	/**
	 * POST uploads the local copy at the path makeAbsolutelyPath returns. Other methods download
	 * into a temporary file and move it into place only when the status is exactly 200.
	 */
	public static JsonObject requestFile(String method, String entityID, String attachID, String view, String version, String name,
								String mime, String fileNode,
								String userID, String devID, String runID, int[] alg, String sk, 
								String userDir, SPAppInfo a, SPHeadersAttacher ha) throws Throwable
	{
		final String strUrl = getFileUrl(method, entityID, attachID, String.valueOf(view), String.valueOf(version), fileNode, userID, devID, runID, alg, sk);
		final URL url = new URL(strUrl);
		SPLog.l(TAG, "FILE "+method+" "+url.toString(), false);
		SPLog.d(TAG, "userDir = "+userDir, false);
		String path = SPFileUtils.makeAbsolutelyPath(userDir, attachID, view, version);
		File file = new File(path);
		JsonObject resp;
		if(method.toUpperCase().equals("POST"))
			resp = postFile(url, file, name, mime, ha);
		else
		{	
			File tempFile = SPFileUtils.createFile(SPFileUtils.makeTempPath(userDir, attachID, view, version));
			SPLog.d(TAG, "tempFile = "+tempFile.getPath(), false);
			SPLog.d(TAG, "1 tempFile exist = "+tempFile.exists(), false);
			try
			{
				resp = getFile(url, tempFile, ha);
				// getFile always sets RESP_CODE, so this read always finds a value when getFile
				// returns normally.
				final int code = resp.get(RESP_CODE).getAsInt();
				if(code==200)
				{
					SPLog.d(TAG, "file = "+file.getPath(), false);
					SPLog.d(TAG, "tempFile = "+tempFile.getPath(), false);
					// Creates the target directory first so the rename has a parent to move into.
					file.getParentFile().mkdirs();
					tempFile.renameTo(file);
				}
			}
			finally
			{
				// After a successful rename this delete has nothing to remove. Deleting the parent
				// directory only succeeds when it is empty.
				tempFile.delete();
				tempFile.getParentFile().delete();
			}
		}
		SPLog.d(TAG, "Response for file request "+method+" "+url+" :\n"+resp, false);
		return resp;

	}
	
	/**
	 * Opening the stream throws FileNotFoundException if the file is missing. The stream is closed
	 * even though transfer has already closed it.
	 */
	public static JsonObject postFile(URL url, File file, String name, String mime, SPHeadersAttacher ha) throws Throwable
	{
		InputStream is = new FileInputStream(file);
		try
		{
			return postFile(url, is, name, mime, file.length(), ha);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * FileOutputStream creates or truncates the temporary file before the download starts.
	 */
	public static JsonObject getFile(URL url, File tempFile, SPHeadersAttacher ha) throws Throwable
	{
		FileOutputStream os = new FileOutputStream(tempFile);
		try
		{
			return getFile(url, os, ha);
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Sends obj as a UTF-8 JSON body to the sign-in URL through post, which also places the
	 * connection in ch.
	 */
	public static JsonObject signIn(JsonObject obj, String authAddr, ConnectionHolder ch, String runID, String devID,
									String devPlatform, String devOS,
									String buildNum,
									String devModel, String versionName,
									String devType,
									String appID, String devName, String locale, SPAppInfo appInfo,
									SPHeadersAttacher ha, String appName, String geo) throws KeyManagementException, NoSuchAlgorithmException, IOException
	{
		final String strUrl = getAuthUrl(authAddr, runID, devID, devPlatform, devOS, buildNum, devModel, versionName, devType, appID, devName, locale, appName, geo);
		final URL url = new URL(strUrl);
		SPLog.l(TAG, "SIGNIN "+url.toString(), false);
		byte[] bytes = obj.toString().getBytes("UTF-8");
		JsonObject resp = post(url, bytes, ch, ha);
		SPLog.d(TAG, "signIn resp:\n"+resp, false);
		return resp;
	}
}
