/*
 * Paged list of secrets for one section, built on SecretsApiFragment. It sets the endpoint
 * "secrets" and ten posts per page, supplies the layout, and turns the current page and section
 * into request parameters. The list is set up only once the activity exists and the content view
 * has been inflated.
 */
package it.evbedex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;

public class SecretListFragment extends SecretsApiFragment {

	// Returns a new instance of this fragment for the given section number.
	public static SecretListFragment newInstance(int sectionNumber) {
		SecretListFragment fragment = new SecretListFragment();
		fragment.currentSection = sectionNumber;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		this.API_PAGE = "secrets";
	    this.API_POSTS_PER_PAGE = 10;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout parameters declared on the root in XML are
		// dropped.
		mContentView = inflater.inflate(R.layout.fragment_secrets_list, null);
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// By now onCreateView has run, so mContentView is set before the list is configured.
		setupListView();
	}
	
	@Override
	public void onDestroyView(){
	    super.onDestroyView();
	}
	
	@Override
	public RequestParams getParams() {
		RequestParams params = new RequestParams();
        // All values go out as strings. With page 2 in section 1 the request is
        // posts_per_page=10&page=2&section=1.
        params.put("posts_per_page", "" + API_POSTS_PER_PAGE);
        params.put("page", "" + currentPage);
        params.put("section", "" + currentSection);
        return params;
	}

}
