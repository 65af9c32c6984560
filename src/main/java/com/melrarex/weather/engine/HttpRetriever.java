/*
 * Fetches text over HTTP with Apache HttpClient. retrieve sends a GET and returns the body. The
 * postData overloads all end in one method that sends a UTF-8 form-encoded POST and returns the
 * trimmed body only on a 200 status. Each call builds its own client and shuts it down at the
 * end, so calls share no connection state. Failures come back as a null return and are never
 * thrown.
 */
package com.melrarex.weather.engine;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRetriever {
    private static final String TAG = "HttpRetriever";
    /**
     * Both values are in milliseconds, as CoreConnectionPNames expects, and they reach the final
     * postData overload through the three-argument one.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 20000; // 20S
    public static final int DEFAULT_READ_TIMEOUT = 20000; // 20S

    public static String retrieve(String url) {
        HttpClient linkclient = new DefaultHttpClient();
        try {
            HttpGet link = new HttpGet(url);
            // The GET path uses fixed limits of 3 s waiting for data and 5 s to connect.
            linkclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
            linkclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            HttpResponse response = linkclient.execute(link);
            HttpEntity entity = response.getEntity();
            // The status code is not checked here, so any response with a body returns that body
            // as text. A missing entity, a URL that is not a valid URI or an IOException falls
            // through to null.
            if (entity != null) {
            	return EntityUtils.toString(entity);
            }
 		} catch (IOException | IllegalArgumentException e) {
			Log.e(TAG, "Couldn't retrieve data from url " + url, e);
 		} finally {
 			linkclient.getConnectionManager().shutdown();
 		}
    	return null;
    }
    
    public static String postData(String url, List<NameValuePair> params) throws IOException{
        // Logs the URL followed by the parameter list at verbose level, then delegates with no
        // request properties.
        Log.v(TAG, url + params.toString());
    	return postData(url, params, null);
    }
    
    /**
     * Delegates with the 20 s default connect and read timeouts.
     */
    public static String postData(String url, List<NameValuePair> params, Map<String, String> requestProperties) throws IOException{
        return postData(url, params, requestProperties, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }
    
    /**
     * The inner catch turns any exception into a null return after aborting the request. The outer
     * finally closes both streams and shuts the client down on every path, including the early
     * return of the body.
     */
    public static String postData(String url, List<NameValuePair> params, Map<String, String> requestProperties, int connectTimeout, int readTimeout) throws IOException{
        HttpPost httppost = null;
    	InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		HttpClient client = new DefaultHttpClient();
        try {
	        try {
			    httppost = new HttpPost(url);
			    client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);
	            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
	            // Sends the pairs as an application/x-www-form-urlencoded body in UTF-8.
	            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	            HttpResponse response = client.execute(httppost);
	            HttpEntity httpEntity = response.getEntity();
	            StatusLine status = response.getStatusLine();
	            // Only HTTP 200 reads the body. Any other status, or a missing status line, skips
	            // to the abort and returns null.
	            if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
	            	inputStream = httpEntity.getContent();		            	
	            	outputStream = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int bytesRead = 0;
					// Copies the body in 1024-byte chunks until read signals end of stream with
					// -1.
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
	            	// Decodes the whole body as UTF-8 and trims surrounding whitespace, so "
	            	// ok\n" becomes "ok".
	            	return outputStream.toString("utf-8").trim();
	            }
	            // Aborting releases the connection when the body was never consumed.
	            httppost.abort();
	        } catch (Exception e) {
	        	// httppost is still null if the HttpPost constructor itself threw, for example on
	        	// a malformed URL.
	        	if (httppost != null) {
	        		httppost.abort();
	        	}
 		}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}
        return null;
    }
    
    
    
}
