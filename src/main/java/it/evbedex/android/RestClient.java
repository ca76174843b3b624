/*
 * Sends GET and POST requests to paths relative to Config.API_URL through one static asynchronous
 * client that every caller shares. Before dispatching, each call attaches a cookie store for the
 * calling activity and a Basic authorization header. Results arrive through the handler passed in.
 * Requests are tagged with the activity, so stop cancels all of that activity's pending requests.
 */
package it.evbedex.android;

import android.app.Activity;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

public class RestClient {

	private static AsyncHttpClient client = new AsyncHttpClient();
	
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Activity activity) {
        String userpass = "API_USER:API_PASSWORD";
        // Basic authorization needs user:password in Base64. NO_WRAP keeps the output on one line,
        // as a header value must be.
        String encoded = new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
        
        PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
        client.setCookieStore(myCookieStore); 
        
        
        client.addHeader("Authorization", "Basic " + encoded);
        client.get(activity, getAbsoluteUrl(url), params, responseHandler);
    }
	
	public static void stop(Activity activity) {
		// Passing true lets requests already in progress be interrupted, not only queued ones.
		client.cancelRequests(activity, true);
	}
    
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Activity activity) {
        String userpass = "API_USER:API_PASSWORD";
        String encoded = new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
        
        PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
        client.setCookieStore(myCookieStore); 

        client.addHeader("Authorization", "Basic " + encoded);
        client.post(activity, getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return Config.API_URL + relativeUrl;
    }
}
