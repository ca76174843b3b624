/*
 * Search screen built on the shared secrets list fragment, adding a text query plus gender, age
 * and ordering filters chosen from list dialogs. Each dialog writes both its button label and an
 * inherited filter field. search() copies the typed text into query and asks the base class to
 * reload, and getParams() builds the request for each page. onActivityCreated wires the views and,
 * when the fragment already holds a search, puts its values back into the form. An empty string in
 * a filter field means no filter, and that filter is left out of the request.
 */
package it.evbedex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;

public class SecretSearchFragment extends SecretsApiFragment {
	public LinearLayout searchBar;
	public LinearLayout searchAdvanced;
	public EditText searchInput;
	
	public Button buttonGender;
	public Button buttonAge;
	public Button buttonOrder;
	
	/**
	 * Index 0 means no gender filter; the other entries are sent as the gender value exactly as
	 * written.
	 */
	public static String[] genderList = {"uomo e donna","uomo","donna"};
	/**
	 * 58 labels: index 0 is the no-filter entry, and age y from 14 to 70 sits at index y-13, so 14
	 * is at 1 and 70 is at 57.
	 */
	public static String[] agesList = new String[70-13+1];
	/**
	 * Order codes are the position plus one: 1 is newest, 2 is most voted, 3 is oldest.
	 */
	public static String[] orderList = {"nuovi prima", "più votati prima", "vecchi prima"};
	
	/**
	 * Factory used in place of the constructor; it sets the inherited section and searching fields
	 * before any lifecycle call runs.
	 */
	public static SecretSearchFragment newInstance(int currentSection) {
        SecretSearchFragment fragment = new SecretSearchFragment();
        fragment.currentSection = currentSection;
        fragment.searching = true;
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // variabili per la connessione alle API
        API_PAGE = "secrets";
        API_POSTS_PER_PAGE = 10; // in ricerca mostriamo 10 risultati alla volta
        // The error text is picked once per onCreate, so it stays the same for every empty result
        // shown by this instance.
        EMPTY_MESSAGE = Config.getRandomErrorMessage() + ", non abbiamo trovato nulla con i termini di ricerca specificati.";
        
        agesList[0] = "tutte le età";
		// Refilled on each onCreate with the same content; index 0 is set separately just above.
		for(int y = 14; y <= 70; y++) agesList[y-13] = y + " anni";
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContentView = inflater.inflate(R.layout.fragment_secrets_search, null);
    	return mContentView;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		searchBar = (LinearLayout)mContentView.findViewById(R.id.search_bar_linear);
		Button buttonSearch = (Button)mContentView.findViewById(R.id.button_search_start);
		Button buttonExtendForm = (Button)mContentView.findViewById(R.id.button_search_settings);
		searchInput = (EditText)mContentView.findViewById(R.id.search_text);
		searchAdvanced = (LinearLayout)mContentView.findViewById(R.id.search_bar_advanced);
		buttonGender = (Button)mContentView.findViewById(R.id.button_gender);
		buttonAge = (Button)mContentView.findViewById(R.id.button_age);
		buttonOrder = (Button)mContentView.findViewById(R.id.button_order);
		
		buttonExtendForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the advanced filter row between visible and gone.
				searchAdvanced.setVisibility(searchAdvanced.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		
		buttonGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setTitle("");
		    	builder.setItems(genderList, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	// Choosing the first entry clears the filter instead of sending "uomo e
		    	    	// donna".
		    	    	if(item == 0) SecretSearchFragment.this.searchGender = "";
		    	    	else SecretSearchFragment.this.searchGender = genderList[item];
		    	    	buttonGender.setText(genderList[item]);
		    	        dialog.dismiss();
		    	    }
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		buttonAge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setTitle("");
		    	builder.setItems(agesList, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	if(item == 0) SecretSearchFragment.this.searchAge = "";
		    	    	else SecretSearchFragment.this.searchAge = agesList[item].replaceAll("\\D+","");
		    	    	buttonAge.setText(agesList[item]);
		    	        dialog.dismiss();
		    	    }
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		buttonOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setTitle("");
		    	builder.setItems(orderList, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	// Stores the order as text; for example, "più votati prima" at index 1
		    	    	// becomes "2", which getParams sends as section.
		    	    	SecretSearchFragment.this.searchOrder = ""+(item+1);
		    	    	buttonOrder.setText(orderList[item]);
		    	        dialog.dismiss();
		    	    }
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		setupListView();
		
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search();
			}
		});
		
		// se avevo già una ricerca eseguita ne pre-compila i campi
		if( ! "".equals(query)) searchInput.setText(query);
		if( ! "".equals(searchAge)) buttonAge.setText(searchAge + " anni");
		// Turns the order code back into its label: "2" maps to orderList[1].
		if( ! "".equals(searchOrder)) buttonOrder.setText(orderList[Integer.parseInt(searchOrder)-1]);
		// searchGender holds the label itself, so it can be shown as it is.
		if( ! "".equals(searchGender)) buttonGender.setText(searchGender);
	}

    /**
     * Works only after onActivityCreated has run, because searchInput is assigned there.
     */
    public void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }
    
    public void search() {
		// query keeps the term for restoring the form and for the next pages, which getParams asks
		// with it even when the input has been edited since.
		query = searchInput.getText().toString();
		hideKeyboard();
		refreshData();
	}

    /**
     * Builds the request for one page: size, page number and query are always sent, and each
     * filter only when set. For example, page 2 for "scuola" with age 20 sends posts_per_page=10,
     * page=2, query=scuola and age=20.
     */
    @Override
    public RequestParams getParams() {
    	RequestParams params = new RequestParams();
		params.put("posts_per_page", ""+API_POSTS_PER_PAGE);
		params.put("page", ""+currentPage);
		params.put("query", query);
		if( ! "".equals(searchGender)) params.put("gender", searchGender);
		if( ! "".equals(searchAge)) params.put("age", searchAge);
		if( ! "".equals(searchOrder)) params.put("section", searchOrder);
		return params;
    }
}
