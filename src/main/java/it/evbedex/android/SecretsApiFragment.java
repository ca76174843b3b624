/*
 * Shows a paged list of secrets fetched as JSON from API_PAGE, appends each downloaded page to one
 * JSONArray that the adapter displays, and keeps that array, the page, the scroll position and the
 * search fields in shared preferences for each section. setupListView dereferences mContentView,
 * so it must run after that view is set. It suffixes the preference keys with currentSection,
 * wires the list, footer and ad, and then either restores the cached state or starts a first
 * fetch. getSecrets drives the loading flag and the footer spinner through the request callbacks,
 * and save writes the state back on pause and on state saving.
 */
package it.evbedex.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretsApiFragment extends Fragment implements SecretsInterface {

	/**
	 * Endpoint handed to RestClient.get on every fetch; it starts empty.
	 */
	public String API_PAGE = "";
	public String EMPTY_MESSAGE = "";
	public int API_POSTS_PER_PAGE = 0;
	/**
	 * True between a request's onStart and onFinish; refreshData does nothing while it is set.
	 */
	public Boolean loading = false;
	public Boolean listScrolling = false;
	public View mContentView;
	public SecretArrayAdapter secretArrayAdapter;
	/**
	 * Every page downloaded so far, in arrival order; onDataDownloaded appends to it and clearData
	 * replaces it.
	 */
	public JSONArray secrets = new JSONArray();
	/**
	 * Page counter starting at 1; loadNextPage raises it before fetching, and a failure lowers it
	 * again but never below 1.
	 */
	public int currentPage = 1;
	public int reachedPosition = 0;
	public int currentSection = 1;
	public String query = "";
	public String searchAge = "";
	public String searchGender = "";
	public String searchOrder = "";
	public Boolean moderation = false;
	public Boolean searching = false;
	public AdView adView;
	public ListView listView;
	public View footerLoadingView;
	public ProgressBar footerLoadingProgress;
	/**
	 * Base preference keys; setupListView appends currentSection, so section 2 stores its array
	 * under secret2.
	 */
	public String STATE_KEY_SECRETS = "secret";
	public String STATE_KEY_CURRENT_PAGE = "current_page";
	public String STATE_KEY_LIST_INDEX = "list_index";
	public String STATE_KEY_LIST_TOP = "list_top";
	public String STATE_KEY_SAVED = "section_saved";
	public String STATE_KEY_SEARCH_QUERY = "search_query";
	public String STATE_KEY_SEARCH_AGE = "search_age";
	public String STATE_KEY_SEARCH_GENDER = "search_gender";
	public String STATE_KEY_SEARCH_ORDER = "search_order";

	/**
	 * This implementation returns null, and getSecrets passes the value on unchanged as the
	 * request parameters.
	 */
	public RequestParams getParams() {
		return null;
	}

	/**
	 * Writes under the suffixed keys, so it relies on setupListView having run; commit writes
	 * synchronously.
	 */
	public void save() {

		SharedPreferences preferences = Config.getPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();

		ListView listSecrets = (ListView) mContentView.findViewById(R.id.secretsListView);
		int listIndex,listTop;
		// The pixel offset of the first visible row is 0 when no row is laid out; with the index,
		// it lets setSelectionFromTop return to the same spot.
		View view = listSecrets.getChildAt(0);
		listIndex = listSecrets.getFirstVisiblePosition();
		listTop = (view == null ? 0 : view.getTop());

		// An empty array is stored as an empty string; on restore, parsing that throws, and
		// secrets keeps its current value.
		editor.putString(STATE_KEY_SECRETS, (secrets.length() > 0) ? secrets.toString() : "");
		editor.putInt(STATE_KEY_CURRENT_PAGE, currentPage);
		editor.putInt(STATE_KEY_LIST_INDEX, listIndex);
		editor.putInt(STATE_KEY_LIST_TOP, listTop);
		// With this flag set, setupListView restores from preferences instead of fetching. An empty
		// list is fetched again, but a search keeps its form.
		editor.putBoolean(STATE_KEY_SAVED, secrets.length() > 0 || searching);
		editor.putString(STATE_KEY_SEARCH_QUERY, query);
		editor.putString(STATE_KEY_SEARCH_AGE, searchAge);
		editor.putString(STATE_KEY_SEARCH_GENDER, searchGender);
		editor.putString(STATE_KEY_SEARCH_ORDER, searchOrder);

		editor.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// State goes to preferences rather than into the Bundle, so restoring always takes
		// setupListView's cached path.
		save();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		save();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public void setupListView() {

		// state keys are made unique per section
		STATE_KEY_SECRETS = STATE_KEY_SECRETS + currentSection;
		STATE_KEY_CURRENT_PAGE = STATE_KEY_CURRENT_PAGE + currentSection;
		STATE_KEY_LIST_INDEX = STATE_KEY_LIST_INDEX + currentSection;
		STATE_KEY_LIST_TOP = STATE_KEY_LIST_TOP + currentSection;
		STATE_KEY_SAVED = STATE_KEY_SAVED + currentSection;

		STATE_KEY_SEARCH_QUERY = STATE_KEY_SEARCH_QUERY + currentSection;
		STATE_KEY_SEARCH_AGE = STATE_KEY_SEARCH_AGE + currentSection;
		STATE_KEY_SEARCH_GENDER = STATE_KEY_SEARCH_GENDER + currentSection;
		STATE_KEY_SEARCH_ORDER = STATE_KEY_SEARCH_ORDER + currentSection;

		AdRequest adRequest = new AdRequest.Builder().build();

		adView = (AdView) mContentView.findViewById(R.id.bottomAD);
		listView = (ListView) mContentView.findViewById(R.id.secretsListView);

		footerLoadingView = getActivity().getLayoutInflater().inflate(R.layout.list_secret_loader, null);

		footerLoadingProgress = (ProgressBar) footerLoadingView.findViewById(R.id.loading);
		footerLoadingProgress.setIndeterminate(true);

		// ListView before API 19 refuses addFooterView after setAdapter, so the footer is added
		// first and removed at once; this lets addFooterView work later while leaving no spinner
		// until a fetch starts.
		listView.addFooterView(footerLoadingView, null, false);

		// The fragment passes itself as the SecretsInterface the adapter works with.
		secretArrayAdapter = new SecretArrayAdapter(getActivity(), R.layout.list_secret, this);

		listView.setAdapter(secretArrayAdapter);
		listView.removeFooterView(footerLoadingView);

		adView.loadAd(adRequest);

		SharedPreferences preferences = Config.getPreferences(getActivity());

		Boolean cacheSaved = preferences.getBoolean(STATE_KEY_SAVED, false);

		if (cacheSaved) {

			String savedSecrets = preferences.getString(STATE_KEY_SECRETS, "");
			currentPage = preferences.getInt(STATE_KEY_CURRENT_PAGE, 0);
			query = preferences.getString(STATE_KEY_SEARCH_QUERY, "");
			searchAge = preferences.getString(STATE_KEY_SEARCH_AGE, "");
			searchGender = preferences.getString(STATE_KEY_SEARCH_GENDER, "");
			searchOrder = preferences.getString(STATE_KEY_SEARCH_ORDER, "");

			// Unparseable or empty cached text leaves secrets unchanged, while the page and scroll
			// position are still restored.
			try {
				secrets = new JSONArray(savedSecrets);
			} catch (JSONException e) {
			}

			listView.setSelectionFromTop(preferences.getInt(STATE_KEY_LIST_INDEX, 0), preferences.getInt(STATE_KEY_LIST_TOP, 0));

		} else if ( ! searching) {
			getSecrets();
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listScrolling = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		});

	}

	public void getSecrets() {

		// Sends one request using getParams(), with the activity as context; the callbacks below
		// update the loading state and the data.
		RestClient.get(API_PAGE, getParams(), new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				// The spinner footer is shown for each request and removed in onFinish, which runs
				// after either success or failure.
				loading = true;
				addFooterView();
			};

			@Override
			public void onFinish() {
				loading = false;
				removeFooterView();
			};

			@Override
			public void onSuccess(JSONObject response) {
				// Parsing and appending are left to onDataDownloaded, so that method can be
				// overridden.
				onDataDownloaded(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Both failure overloads decrement reachedPosition and roll a next page back, so
				// the same page is asked again.
				reachedPosition--;
				if (currentPage > 1) currentPage--;
				Config.message(getActivity(), Config.getRandomErrorMessage(), "uhm... qualcosa è andato storto... sicuro di essere connesso ad internet?", "uffa, si, proverò più tardi");
			};

			@Override
			public void onFailure(Throwable error) {
				reachedPosition--;
				if (currentPage > 1) currentPage--;
				Config.message(getActivity(), Config.getRandomErrorMessage(), "uhm... qualcosa è andato storto... sicuro di essere connesso ad internet?", "uffa, si, proverò più tardi");
			};
		}, getActivity());

	}

	public void addFooterView() {
		footerLoadingProgress.setIndeterminate(true);
		// The same view instance is added each time, and removeFooterView takes it out again.
		listView.addFooterView(footerLoadingView, null, false);
	}

	public void removeFooterView() {
		listView.removeFooterView(footerLoadingView);
	}

	public void clearData() {
		// A new array replaces the old one, so the adapter is notified to redraw the now empty
		// list.
		secrets = new JSONArray();
		currentPage = 1;
		reachedPosition = 0;
		onDataUpdated();
	}

	public void refreshData() {

		if ( ! loading) {

			// Clearing first resets the list to page 1, so the response fills an empty list
			// instead of appending to stale items.
			clearData();

			RestClient.stop(getActivity());

			getSecrets();
		}
	}

	public void loadNextPage() {
		// The page is advanced before the request; a failure rolls it back.
		this.currentPage++;
		getSecrets();
	}

	/**
	 * Only notifies the adapter; the data itself is changed by the caller.
	 */
	public void onDataUpdated() {
		secretArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Expects data.secrets in the response; if that path is missing or the wrong type, _secrets
	 * stays null and the response is ignored.
	 */
	public void onDataDownloaded(JSONObject response) {

		JSONArray _secrets = null;

		try {
			_secrets = response.getJSONObject("data").getJSONArray("secrets");
		} catch (JSONException e) {
		}

		if (_secrets != null) {

			for (int i = 0; i < _secrets.length(); i++) {
				try {
					// Items are appended, so a page of 10 arriving after 20 items gives 30.
					secrets.put(_secrets.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			secretArrayAdapter.notifyDataSetChanged();

			// An empty page changes nothing in the list and is only logged.
			if (_secrets.length() == 0) {
				Log.d("is", "qua mettiamo un bel messaggio");
			}

		}

	}

}
