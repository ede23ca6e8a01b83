/*
 * Holds one static asynchronous HTTP client and one blocking HTTP client, and sends GET and POST
 * requests to paths relative to BASE_URL. Both clients start out null, so one of the two setup
 * methods must run before any request. Each setup call replaces both clients.
 */
package com.ralbezo.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.client.params.ClientPNames;

public class StorylineRestClient {
	
	// The storyline.base_url system property points the app at another server
	public static final String BASE_URL = System.getProperty("storyline.base_url", "https://news-api.example/");

	private static AsyncHttpClient client;
	private static SyncHttpClient syncclient;// BLOCKING client
	
	public static void initiateAsyncHttpClient() {
		client = new AsyncHttpClient();
		client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		syncclient = new SyncHttpClient();
	}
	
	/**
	 * Both clients share the given cookie store, so cookies set by a response are sent on later
	 * requests from either one. The 7000 ms timeout is set on the async client only.
	 */
	public static void setAsyncHttpClient(PersistentCookieStore myCookieStore) {
		client = new AsyncHttpClient();
		client.setCookieStore(myCookieStore);
		client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		syncclient = new SyncHttpClient();
		syncclient.setCookieStore(myCookieStore);

        client.setTimeout(7000);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

    // Sync_requests
    public static void sync_get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The blocking client runs the request on the calling thread, so these methods belong on
        // background threads.
        syncclient.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void sync_post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        syncclient.post(getAbsoluteUrl(url), params, responseHandler);
    }
	private static String getAbsoluteUrl(String relativeUrl) {
		// This is plain concatenation: with a base that ends in a slash, "app/search" is appended
		// directly, so relative paths should not start with one.
		return BASE_URL + relativeUrl;
	}
}
