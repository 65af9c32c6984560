/*
 * Stand-in for net.tsz.afinal.http.AjaxParams (afinal): the fields of a FinalHttp request, kept in
 * insertion order. A null value is kept as an empty field ("key="), so a missing value never breaks
 * a request. Stream and file fields are recorded but not sent (no caller puts any).
 */
package net.tsz.afinal.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AjaxParams {

	private static final String ENCODING = "UTF-8";

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, InputStream> fileParams = new LinkedHashMap<String, InputStream>();

	public AjaxParams() {
	}

	public void put(String key, String value) {
		if (key != null) {
			urlParams.put(key, value == null ? "" : value);
		}
	}

	public void put(String key, File value) throws FileNotFoundException {
		put(key, new FileInputStream(value), value.getName());
	}

	public void put(String key, InputStream value) {
		put(key, value, "nofilename");
	}

	public void put(String key, InputStream value, String fileName) {
		put(key, value, fileName, null);
	}

	public void put(String key, InputStream value, String fileName, String contentType) {
		if (key != null && value != null) {
			fileParams.put(key, value);
		}
	}

	public void remove(String key) {
		urlParams.remove(key);
		fileParams.remove(key);
	}

	/** The fields as a form entity, UTF-8 (FinalHttp.post sends it). */
	public HttpEntity getEntity() {
		try {
			return new UrlEncodedFormEntity(getParamsList(), ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	protected List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}

	/** The fields URL-encoded as "a=1&b=2" (FinalHttp.get appends it as the query). */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (BasicNameValuePair p : getParamsList()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), ENCODING)).append('=')
						.append(URLEncoder.encode(p.getValue(), ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		for (String key : fileParams.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append("=FILE");
		}
		return sb.toString();
	}
}
