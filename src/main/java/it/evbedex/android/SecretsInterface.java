/*
 * Contract through which a list of secrets is fetched, paged, refreshed, and told when its data
 * arrives or changes.
 */
package it.evbedex.android;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public interface SecretsInterface {
	
	public RequestParams getParams();

	public void getSecrets();
	
	public void onDataUpdated();
	
	public void onDataDownloaded(JSONObject response);
	
	public void refreshData();
	
	public void loadNextPage();
}
