/*
 * Sends one HTTP request with up to three attempts and returns the response body as a string, or
 * null when no body could be read. processHttp builds the URL from the host, the uri and the
 * method code. It hands the URL to handleSecureConnection or handleInsecureConnection, which open
 * the connection, set the verb and headers and write any JSON body, and then processHttp reads the
 * answer itself. Success is a status from 200 to 206; any other answer is read from the error
 * stream and the request is sent again. The secure path installs a process-wide default TLS socket
 * factory before each connection it opens.
 */
package com.mivivio.services;

import android.text.TextUtils;
import android.util.Log;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.TLSSocketFactory;
import com.mivivio.helpers.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MyHttpClient {

	private static final String DELETE = "DELETE";
	private static final String PUT = "PUT";
	private static final String GET = "GET";
	private static final String POST = "POST";
	/**
	 * Method codes passed to processHttp. Codes 0 to 3 pick the verb, and a code with no case in a
	 * handler's switch is sent as GET, so METHOD_SIMPLE and METHOD_SIMPLE_JSON are GET requests
	 * while METHOD_SIMPLE_POST_SECURE is a POST over https.
	 */
	public static final int METHOD_PUT = 2;
	public static final int METHOD_POST = 1;
	public static final int METHOD_GET = 0;
	public static final int METHOD_DELETE = 3;
	public static final int METHOD_SIMPLE = 4;      //uri is the complete url
	public static final int METHOD_SIMPLE_JSON = 5; //sets protocol as http
	public static final int METHOD_SIMPLE_POST_SECURE = 6; //uri is the complete url, posted over the secure connection
	
	private static final String PROTOCOL_SECURE = "https";
	private static final String PROTOCOL = "http";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APP_JSON = "application/json";
	/**
	 * Connect timeout in milliseconds, applied while opening each attempt's connection.
	 */
	private static final int TIMEOUT = 3000;
	private static final int RETRY_TIMES = 3;
	private static final int DEFAULT_BUFFER_SIZE_BYTES = 1024;
	private static final String TAG = MyHttpClient.class.getSimpleName();
	
	public static final String ENCODING = "UTF-8";

	/**
	 * Returns the body of the first 2xx answer, with an empty one replaced by a small success
	 * JSON; if every attempt gets another status, the last body read is returned. The host may
	 * carry a port, and requestHeaders may be null. The uri is a path, or the full URL for
	 * METHOD_SIMPLE and METHOD_SIMPLE_POST_SECURE when the host is not a numeric address. The data
	 * is the body written for POST and PUT.
	 */
	public String processHttp(int method, String host, String uri,	Map<String, String> requestHeaders, String data) {

		HttpURLConnection urlConnection = null;
		String result = null;
		boolean outOpened = false;
		OutputStreamWriter outWriter = null;
		InputStream inStream = null;
		DataInputStream dataIn = null;
		int responseCode;

		for (int i = 0; i < RETRY_TIMES; i++) {

			// Reset so that an attempt whose status cannot be read counts as a failure instead of
			// reusing the previous code.
			responseCode = 0;
			URL url = null;

			try {
				// A numeric IPv4 address, with or without a port, is a development server over
				// plain http; a host name, even one containing digits, goes over https.
				if (host != null && (host.contains("10.0.2.2") || host.matches("\\d+(\\.\\d+){3}(:\\d+)?"))) {
					String hostname;
					String portNumber;
					hostname = host.contains(":") ? host.substring(0, host.indexOf(":")) : host;
					portNumber = host.contains(":") ? host.substring(host.indexOf(":") + 1) : "-1";
					Log.e("MyHttpClient", "host: " + hostname + ", port: "
							+ portNumber);
					// A uri without a leading slash gets one, so "accounts/devices" becomes
					// "/accounts/devices".
					url = new URL(PROTOCOL, hostname,
							Integer.valueOf(portNumber), uri.startsWith("/") ? uri : "/" + uri);
				} else {
					if(method == METHOD_SIMPLE || method == METHOD_SIMPLE_POST_SECURE){
						// These methods get the complete url in uri
						url = new URL(uri);
					} else if(method == METHOD_SIMPLE_JSON){
						url = new URL(PROTOCOL, host, uri.startsWith("/") ? uri : "/" + uri);
					} else {
						url = new URL(PROTOCOL_SECURE, host, uri.startsWith("/") ? uri : "/" + uri);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Retrying cannot mend the address, so no request is sent and null is returned.
				break;
			}

			// A retry releases the connection that the failed attempt opened.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			// METHOD_SIMPLE_POST_SECURE takes the secure handler whatever the URL's scheme, since
			// only that handler maps it to POST.
			if (url.getProtocol().equals(PROTOCOL_SECURE) || method== METHOD_SIMPLE_POST_SECURE) {
				urlConnection = handleSecureConnection(method, data, url, requestHeaders, outWriter);
			} else {
				urlConnection = handleInsecureConnection(method, data, url, requestHeaders, outWriter);
			}

			try {
				responseCode=urlConnection.getResponseCode();
			// Only 200 to 206 read the normal stream; other codes read the error stream, which is
			// null when the server sent no error body, and then nothing is read on this attempt.
			inStream = isResponseOkFamilyStatusCode(responseCode) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			} catch (IOException e) {
				Log.e("HttpURLConnection", "IOException for url: " + url);
				e.printStackTrace();
			}

			if (inStream != null) {
				dataIn = new DataInputStream(inStream);
				int readBytes;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE_BYTES];
				// The bytes are decoded once at the end, so a character split across two reads
				// stays whole.
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				try {
					// Reads until end of stream; a read failure keeps whatever bytes arrived
					// before it.
					while ((readBytes = dataIn.read(buffer)) != -1) {
						response.write(buffer, 0, readBytes);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				result = new String(response.toByteArray(), Charset.forName(ENCODING));
				// A non-2xx body stays in result but does not end the loop, so the request is sent
				// again.
				if (isResponseOkFamilyStatusCode(responseCode)) {
					if(TextUtils.isEmpty(result)){
						// An empty 2xx body, e.g. from a 204, becomes {"success":true, "result":
						// "204"} so callers still get JSON.
						result = "{\"success\":true, \"result\": "+"\""+responseCode+"\"}";
					}
					break;
				}
			}
		}

		try {

			if (outOpened) {
				outWriter.close();
			}

			// Only the streams of the last attempt are still referenced, so these are the ones
			// closed here, and disconnect then releases that attempt's connection.
			if (inStream != null) {
				inStream.close();
			}

			if (dataIn != null) {
				dataIn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (urlConnection != null) {
			urlConnection.disconnect();
		}

		return result;
	}

	/**
	 * True for 200 through 206 inclusive: 201 and 204 pass, while 207 or any 3xx counts as failure
	 * and causes another attempt.
	 */
	private static boolean isResponseOkFamilyStatusCode(int responseCode) {
		/*
	     * 2xx: Success - The action was successfully received, understood, and accepted
	     */
		return (responseCode >= 200 && responseCode <= 206);
	}

	/**
	 * This method handles http connections.
	 */
	private HttpURLConnection handleInsecureConnection(int method, String data,	URL url, Map<String, String> requestHeaders,OutputStreamWriter outWriter) {
		// Returns the connection with verb, headers and any body already set, or null if opening
		// it failed. After a later I/O error the half-prepared connection is still returned and
		// processHttp reads its status. The outWriter argument is only reassigned locally, so the
		// caller's variable never changes.
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setDoInput(true);

			if (requestHeaders != null) {
				for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
					// Caller headers go in first, so for POST and PUT the Content-Type set below
					// replaces any Content-Type they gave.
					urlConnection.addRequestProperty(entry.getKey(),entry.getValue());
				}
			}

			switch (method) {
			case METHOD_GET:
				urlConnection.setRequestMethod(GET);
				break;
			case METHOD_POST:
				urlConnection.setRequestMethod(POST);
				urlConnection.setRequestProperty(CONTENT_TYPE, APP_JSON);
				urlConnection.setDoOutput(true);
				// Getting the output stream connects; write and close then send the body in UTF-8,
				// and null or empty data still sends the request with an empty body.
				outWriter = new OutputStreamWriter(urlConnection.getOutputStream(), ENCODING);
				if(!Utilities.isNullOrEmpty(data)){
					outWriter.write(data);
				}
				outWriter.close();
				break;
			case METHOD_PUT:
				urlConnection.setRequestMethod(PUT);
				urlConnection.setRequestProperty(CONTENT_TYPE, APP_JSON);
				urlConnection.setDoOutput(true);
				outWriter = new OutputStreamWriter(urlConnection.getOutputStream(), ENCODING);
				if(!Utilities.isNullOrEmpty(data)){
					outWriter.write(data);
				}
				outWriter.close();
				break;

			case METHOD_DELETE:
				urlConnection.setRequestMethod(DELETE);
                break;
				
			// Codes without a case, such as METHOD_SIMPLE and METHOD_SIMPLE_JSON, are sent as GET.
			default:
				urlConnection.setRequestMethod(GET);
				break;
			}
		} catch (SocketTimeoutException e) {
			String error = e.toString();
			if (!Utilities.isNullOrEmpty(error)) {
				MyLog.e(TAG, error);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return urlConnection;
	}

	/**
	 * This method handles https connections over a TLSv1.2 socket factory.
	 */
	private HttpURLConnection handleSecureConnection(int method, String data, URL url,	Map<String, String> requestHeaders,OutputStreamWriter outWriter) {
		// Prepares the connection the same way as handleInsecureConnection, but as an
		// HttpsURLConnection under a TLSv1.2 context, and METHOD_SIMPLE_POST_SECURE is posted like
		// METHOD_POST.
		HttpsURLConnection urlConnection = null;

		try {
			TLSSocketFactory socketFactory = new TLSSocketFactory();
			try {
				// Set TLS context
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			    // Null arguments make init use the platform's default key managers, trust managers
			    // and random source.
			    sslContext.init(null, null, null);
			    MyLog.e("ssl context", sslContext.getProtocol());
			    socketFactory.setContext(sslContext);

			} catch (NoSuchAlgorithmException e) {
				// If the context cannot be built, the error is only printed and the factory is
				// still installed without it.
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Sets the default for every HttpsURLConnection created later in the process, and must
			// come before openConnection because a new connection takes the default factory when
			// it is created.
			HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setDoInput(true);

			if (requestHeaders != null) {
				for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {	
					urlConnection.addRequestProperty(entry.getKey(),entry.getValue());
				}
			}

			switch (method) {
			case METHOD_GET:
				urlConnection.setRequestMethod(GET);
				break;
			case METHOD_POST:
			case METHOD_SIMPLE_POST_SECURE:
				urlConnection.setRequestMethod(POST);
				urlConnection.setRequestProperty(CONTENT_TYPE, APP_JSON);
				urlConnection.setDoOutput(true);
				outWriter = new OutputStreamWriter(urlConnection.getOutputStream(), ENCODING);
				if(!Utilities.isNullOrEmpty(data)){
					outWriter.write(data);
				}
				outWriter.close();
				break;
			case METHOD_PUT:
				urlConnection.setRequestMethod(PUT);
				urlConnection.setRequestProperty(CONTENT_TYPE, APP_JSON);
				urlConnection.setDoOutput(true);
				outWriter = new OutputStreamWriter(urlConnection.getOutputStream(), ENCODING);
				if(!Utilities.isNullOrEmpty(data)){
					outWriter.write(data);
				}
				outWriter.close();
				break;

			case METHOD_DELETE:
				urlConnection.setRequestMethod(DELETE);
                break;

			default:
				urlConnection.setRequestMethod(GET);
				break;
			}
		} catch (SocketTimeoutException e) {
			String error = e.toString();
			if (!Utilities.isNullOrEmpty(error)) {
				MyLog.e(TAG, error);
			}
		} catch (IOException e) {
			Log.e("CHECKPOINT 3","IOException");
			e.printStackTrace();
		}
		return urlConnection;
	}		
	
}
