/*
 * Fetches a URL by GET, or posts form fields by POST, and returns the response body as a String,
 * retrying on IOException up to a limit. Each attempt builds a new DefaultHttpClient with the
 * given connection and socket timeouts. Both methods share one retries counter on the instance, so
 * failures from GetResponse and Post on the same object add up.
 */
package com.ralvavia.euro;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

class Request {
	/**
	 * Number of failures allowed before MaxRetriesException; setMaxRetries changes it.
	 */
	private int maxRetries = 5;
	/**
	 * Counts failures across every call on this instance, and nothing lowers it again.
	 */
	private int retries = 0;

	public class NotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public NotFoundException(String string) {
			super(string);
		}
	}

	public class MaxRetriesException extends Exception {
		private static final long serialVersionUID = 1L;

		public MaxRetriesException(String string) {
			super(string);
		}
	}

	/**
	 * A value of 0 allows a single attempt, because the first failure makes retries 1, which
	 * exceeds 0.
	 */
	public void setMaxRetries(int maxretries) {
		maxRetries = maxretries;
	}

	/**
	 * Timeouts are in ms. On IOException the request is retried recursively. With maxRetries at
	 * 5, the sixth failure throws MaxRetriesException, so there are at most six attempts.
	 */
	public String GetResponse(String url, int connectiontimeout, int datatimeout)
			throws MaxRetriesException {

		String html = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					connectiontimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, datatimeout);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);
			
			// These browser-like headers go with every GET. The body is read as text using the
			// response's charset, or ISO-8859-1 when the response gives none.
			httpGet.addHeader("Cache-Control", "no-cache");
			httpGet.addHeader("Connection","keep-alive");
			httpGet.addHeader("Accept-Location","*");
			httpGet.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.104 Safari/537.36");
			httpGet.addHeader("Accept", "*/*");
			httpGet.addHeader("Referer", "http://www.youtube-mp3.org/");
			httpGet.addHeader("Accept-Language","en-US,en;q=0.8,tr;q=0.6");
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			html = EntityUtils.toString(entity);
			// Each call has its own client, so its kept-alive connection is closed here.
			httpClient.getConnectionManager().shutdown();
		} catch (IOException ex) {
			retries++;
			if (retries > maxRetries) {
				throw new MaxRetriesException("Max retry limit reached.");
			}

			ex.printStackTrace();
			// The retry is a recursive call with the same arguments and no delay, and its result
			// or MaxRetriesException passes straight back to the caller.
			html = GetResponse(url, connectiontimeout, datatimeout);
		}

		return html;

	}

	/**
	 * Same flow as GetResponse, for a POST: the pairs are form-encoded into the body, no extra
	 * headers are set, and failures retry against the same counter.
	 */
	public String Post(String url, int connectiontimeout, int datatimeout,
			List<NameValuePair> nameValuePairs) throws MaxRetriesException {
		String html = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					connectiontimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, datatimeout);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(url);
			HttpContext localContext = new BasicHttpContext();

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient
					.execute(httpPost, localContext);
			HttpEntity entity = response.getEntity();
			html = EntityUtils.toString(entity);
			httpClient.getConnectionManager().shutdown();
		} catch (IOException ex) {
			retries++;
			if (retries > maxRetries) {
				throw new MaxRetriesException("Max retry limit reached.");
			}
			// Unlike GetResponse, this does not print the IOException before retrying.
			html = Post(url, connectiontimeout, datatimeout, nameValuePairs);
		}
		return html;
	}
}
