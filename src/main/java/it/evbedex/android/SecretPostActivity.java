/*
 * Lets the user write an anonymous secret, pick an age and a gender, and post it to the server's
 * "secret" endpoint. onCreate wires the views, fills the shared age labels, and attaches the
 * character counter and the age picker. The menu sends the info item to the advice dialog, which
 * unlocks sending, and the submit item to submit(). submit() checks the static LOADING and
 * ADVICES_SHOWN flags and the message length before posting. The response handler toggles LOADING
 * and swaps the form for the preloader while the request runs. Both flags are static, so they keep
 * their values across instances of this activity in the same process.
 */
package it.evbedex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SecretPostActivity extends ActionBarActivity {
	
	private TextView _counter;
	private EditText _message;
	private Button _buttonAge;
	private ToggleButton _buttonGender;
	private LinearLayout _preloader;
	private ScrollView _scrollView;
	
	/**
	 * One label per age from 14 to 70 inclusive, 57 entries in all, with age n at index n-14; for
	 * example, 25 sits at index 11 as "di 25 anni".
	 */
	public static String[] ages = new String[70-14+1];
	/**
	 * Static, so once the advice dialog has been opened, later instances in the same process also
	 * pass the advice check in submit().
	 */
	public static Boolean ADVICES_SHOWN = false;
	/**
	 * Set by the request's onStart and cleared by onFinish; while it is true, submit() refuses to
	 * post again.
	 */
	public static Boolean LOADING = false;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_post);
        setProgressBarIndeterminateVisibility(true);
        
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle("Invio segreto");
    	
    	_buttonAge = (Button)findViewById(R.id.button_age);
    	_buttonGender = (ToggleButton)findViewById(R.id.button_gender);
    	_message = (EditText)findViewById(R.id.message);
    	_counter = (TextView)findViewById(R.id.message_counter);
    	_scrollView = (ScrollView)findViewById(R.id.scrollView);
    	_preloader = (LinearLayout)findViewById(R.id.preloader);
    	
    	_message.addTextChangedListener(mTextEditorWatcher);
    	
		// Refilled on every onCreate with the same strings, so rewriting the static array leaves
		// its content unchanged.
		for(int age = 14; age <= 70; age++) ages[age-14] = "di " + age + " anni";

		_buttonAge.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the keyboard before the age list opens over the form.
				hideKeyboard();
				AlertDialog.Builder builder = new AlertDialog.Builder(SecretPostActivity.this);
		    	builder.setTitle("");
		    	builder.setItems(ages, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	// The button's text is the only record of the chosen age; submit() later
		    	    	// reads it back and keeps just its digits.
		    	    	_buttonAge.setText(ages[item]);
		    	        dialog.dismiss();
		    	    }
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
    }
    
    /**
     * Updates the remaining-characters label on every edit; the value can go negative, so 520
     * characters shows -20, while submit() separately rejects anything over 500.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	}
    	
    	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    		_counter.setText((500 - s.length()) + " caratteri");
    	}
    	
    	public void afterTextChanged(final Editable s) {
    	}
    };
    
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_message.getWindowToken(), 0);
    }
    
    /**
     * Shows a one-button dialog whose button only dismisses it; every validation error and server
     * error goes through here.
     */
    private void message(String title, String message, String button) {
    	new AlertDialog.Builder(this)
    	.setTitle(title)
    	.setMessage(message)
    	.setPositiveButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
    }
    
    private void submit() {
    	hideKeyboard();
    	
    	// Checks run in this order: pending request, advice not yet opened, too short, too long.
    	// The first one that fails shows its dialog and stops the send.
    	if(LOADING) {
    		 message(Config.getRandomErrorMessage(),
    				    "dacci il tempo di inviare il tuo segreto.",
    				    "ah ok, scusa!");
    		return;
    	}
    	
    	if(!ADVICES_SHOWN) {
    		message(Config.getRandomErrorMessage(),
    				"Ehy... fermo li! Non hai ancora letto i nostri consigli per scrivere i segreti... clicca l'icona a forma di \"i\", leggi i consigli e poi riprova ad inviare il tuo segreto...",
    				"ok capo!");
    		return;
    	}
    	
    	String message = _message.getText().toString();
    	int messageLength = message.length();
    	// Valid lengths are 41 to 500 characters inclusive: a 40-character message is rejected
    	// here, and a 500-character one passes the next check.
    	if(messageLength <= 40) {
    		message(Config.getRandomErrorMessage(),
    				"Devi scrivere un pochetto di più per poter inviare un segreto.",
    				"roger that!");
    		return;
    	}
    	if(messageLength > 500) {
    		message(Config.getRandomErrorMessage(),
    				"Il tuo messaggio è troppo lungo, cerca di riassumere un po'.",
    				"capito :(");
    		return;
    	}
    	
    	RequestParams params = new RequestParams();
		params.put("message", message);
		params.put("platform", "Android");
		// Unchecked sends GENDER_MALE ("1") and checked sends GENDER_FEMALE ("2").
		params.put("gender", "" + (_buttonGender.isChecked() ? GENDER_FEMALE : GENDER_MALE));
		// Keeps only the digits of the button label, so "di 25 anni" is sent as "25".
		params.put("age", _buttonAge.getText().toString().replaceAll("\\D+",""));
		params.put("privacy", "1");
   
		RestClient.post("secret", params, new JsonHttpResponseHandler() {
			@Override 
			public void onStart() {
				// Hides the form and shows the preloader; the form comes back only on the error
				// paths, because success ends with the activity finishing.
				LOADING = true;
				_scrollView.setVisibility(View.GONE);
				_preloader.setVisibility(View.VISIBLE);
			}
			
			@Override
	        public void onFinish() {
				// Clears the flag whatever the outcome, so a failed request still lets the user
				// try again.
				LOADING = false;
				_preloader.setVisibility(View.GONE);
			}
			
			@Override
	        public void onSuccess(JSONObject response) {
				String errorMsg = "";
				// A missing "message" field throws and leaves errorMsg empty, so an absent field
				// counts as success, just like an empty one.
				try {
					errorMsg = response.getString("message");
				}
				catch (JSONException e) {}
				
				if("".equals(errorMsg)) {
					// il messaggio è stato inviato
					try {
						response.getString("code");
					}
					catch (JSONException e) {}
					
					new AlertDialog.Builder(SecretPostActivity.this)
			    	.setTitle("Sei grande!")
			    	.setMessage("è tutto quasi pronto, ora devi solo attendere che il segreto venga moderato. Mentre aspetti perchè non leggi un po' di segreti?")
			    	.setPositiveButton("portami li!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the activity returns the user to the screen that started it.
							finish();
						}
					})
					.show();
				}
				else {
					// errore, visualizzare il messaggio
					_scrollView.setVisibility(View.VISIBLE);
					message(Config.getRandomErrorMessage(), errorMsg, "ok");
				}
	        }
			
			@Override
             public void onFailure(Throwable e, String response) {
				// Both failure overloads restore the form and show the same generic error, so the
				// typed text is kept for a retry.
				_scrollView.setVisibility(View.VISIBLE);
				message(Config.getRandomErrorMessage(),
						"Qualcosa è andato storto... Perchè non riprovi tra qualche minuto?",
		    			"ok");
			}
			
			@Override
			public void onFailure(Throwable e) {
				_scrollView.setVisibility(View.VISIBLE);
				message(Config.getRandomErrorMessage(),
						"Qualcosa è andato storto... Perchè non riprovi tra qualche minuto?",
						"ok");
			}
		}, this);	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.secret_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every known item reports itself as handled; only unknown ids take the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	break;
	        	
	        case R.id.info:
	        	// Opening the advice is what unlocks submit(); the flag is set as soon as the
	        	// dialog opens, whether or not it is read.
	        	ADVICES_SHOWN = true;
	        	AlertDialog adv = new AlertDialog.Builder(this)
		    	.setTitle("Segui questi consigli")
		    	.setMessage("Racconta un segreto: non raccontare storielle o resoconti e non usare nomi di persone.\n\nNon essere volgare: non usare termini offensivi e brutte parole, quanto meno il tuo segreto sarà volgare, maggiori saranno le possiblità che venga pubblicato.\n\nPiù è breve meglio è: cerca di essere sintetico e riassumere il più possibile.\n\nInserisci la tua vera età: non inventarla, potresti rendere il segreto poco credibile.\n\nScrivilo bene! cerca di utilizzare maiuscole, punti, virgole e accenti.\n\nNo ai repost! non inviare il tuo segreto più volte, questo rallenta soltanto i tempi di approvazione.")
		    	.setPositiveButton("capito", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				
				// The message view is looked up after show(), because the dialog builds its views
				// when shown; the smaller size fits the long advice text.
				TextView textView = (TextView) adv.findViewById(android.R.id.message);
		        textView.setTextSize(14);
		        
	        	break;
	        	
	        case R.id.submit:
	        	submit();
	        	break;
	        	
	        default:
	        	handled = super.onOptionsItemSelected(item);
	        	break;
        }
        return handled;
    }
}
