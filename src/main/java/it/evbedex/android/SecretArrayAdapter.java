/*
 * Binds the fragment's array of secret JSON objects to list rows and handles the row buttons. Rows
 * are built from the fragment's shared state: its secrets, search query, moderation flag,
 * scrolling flag and the last position that triggered paging. Drawing the last row asks the
 * fragment for the next page, so scrolling drives loading. Votes and moderation decisions are
 * posted through RestClient. Votes update the buttons at once and keep the choice in a per-adapter
 * map. A moderation decision clears the list and reloads it when the request ends.
 */
package it.evbedex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecretArrayAdapter extends BaseAdapter {
	int layoutResourceId;
	Context mContext;
	SecretsApiFragment fragment;
	/**
	 * Maps a secret's permalink to "up" or "down" for votes cast through this adapter. getView
	 * rebuilds the model from JSON on every call, so the flags set by voteUp and voteDown do not
	 * outlast a redraw; this map is what keeps the choice.
	 */
	Map<String, String> votes;
	
	public SecretArrayAdapter(Context context, int layoutResourceId, SecretsApiFragment fragment) {
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.fragment = fragment;
		votes = new HashMap<String, String>();
	}

	public Object getItem(int position) {
		// Returns the position itself rather than a model; rows read their data straight from
		// fragment.secrets.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return fragment.secrets.length();
	}
	
	/**
	 * Posts the vote to "votes" with the permalink and the type, which the listeners send as "1"
	 * for up and "2" for down. The response is not used, because the click listeners have already
	 * updated the buttons.
	 */
	public void voteSecret(SecretModel secret, String voteType) {
		RequestParams params = new RequestParams();
		params.put("permalink", secret.permalink);
		params.put("type", voteType);

		RestClient.post("votes", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            
            @Override
            public void onFinish() {
            }
            
			@Override
			public void onSuccess(JSONObject response) {
				
			}
			
            @Override
            public void onFailure(Throwable error, String content) {
            }
            
            public void onFailure(Throwable error) {
            }
            
        }, fragment.getActivity());
	}
	
	/**
	 * Posts a YES or NO decision with the secret id to "mod-vote". When the request starts, the
	 * list is emptied and a footer is shown. When it finishes, the list is reloaded, whether the
	 * request succeeded or failed; a failure also shows an error dialog.
	 */
	public void moderateSecret(SecretModel secret, String action) {
		RequestParams params = new RequestParams();
		params.put("id", secret.id);
		params.put("status", action);

		RestClient.post("mod-vote", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            	fragment.clearData();
            	fragment.addFooterView();
            }
            
            @Override
            public void onFinish() {
    			fragment.removeFooterView();
    			fragment.refreshData();
            }
            
			@Override
			public void onSuccess(JSONObject response) {
				
			}
			
            @Override
            public void onFailure(Throwable error, String content) {
                Config.message(fragment.getActivity(), Config.getRandomErrorMessage(), 
            			"uhm... qualcosa è andato storto... sicuro di essere connesso ad internet?", 
            			"uffa, si, proverò più tardi");
            }
            
            public void onFailure(Throwable error) {
                Config.message(fragment.getActivity(), Config.getRandomErrorMessage(), 
            			"uhm... qualcosa è andato storto... sicuro di essere connesso ad internet?", 
            			"uffa, si, proverò più tardi");
            }
            
        }, fragment.getActivity());
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
		}
		
		// Paging fires only on the last row and only once per position. Example: with 10 secrets,
		// drawing row 9 while reachedPosition is below 9 stores 9 and loads the next page;
		// redrawing row 9 later does nothing, since 9 > 9 is false. Moderation lists are never
		// paged here.
		if(position > fragment.reachedPosition && position == (getCount() - 1)) {
			if(fragment.moderation != true) {
				fragment.reachedPosition = position;
				fragment.loadNextPage();
			}
		}

		SecretModel _secret = null;
		// If the object cannot be read, the view is returned unbound and may still show the row it
		// was recycled from.
		try {
			_secret = new SecretModel(fragment.secrets.getJSONObject(position));
		} catch (JSONException e) {
		}

		if(_secret != null) {
			final SecretModel secret = _secret;
			TextView textViewGenderAge = (TextView) convertView.findViewById(R.id.gender_age);
			TextView textViewMessage = (TextView) convertView.findViewById(R.id.message);
			TextView textViewInfoBar = (TextView) convertView.findViewById(R.id.info_bar);
			
			RelativeLayout secretHeader = (RelativeLayout) convertView.findViewById(R.id.secret_header);
			RelativeLayout secretActions = (RelativeLayout) convertView.findViewById(R.id.secret_actions);
			LinearLayout secretActionsMod = (LinearLayout) convertView.findViewById(R.id.secret_actions_mod);
			
			Button btnComments = (Button) convertView.findViewById(R.id.button_comments);
			final ToggleButton btnVoteUp = (ToggleButton) convertView.findViewById(R.id.button_votes_up);
			final ToggleButton btnVoteDown = (ToggleButton) convertView.findViewById(R.id.button_votes_down);
			Button btnShare = (Button) convertView.findViewById(R.id.button_share);
			TextView textViewDate = (TextView) convertView.findViewById(R.id.secret_date);
	
			// Moderation mode swaps the vote, share and comment bar for the YES/NO bar and hides
			// the points line.
			secretActions.setVisibility(fragment.moderation == true ? Button.GONE : Button.VISIBLE);
			secretActionsMod.setVisibility(fragment.moderation == true ? Button.VISIBLE : Button.GONE);
			textViewInfoBar.setVisibility(fragment.moderation == true ? Button.GONE : Button.VISIBLE);
			
			
			if(fragment.moderation == true) {
				Button btnModNo = (Button) convertView.findViewById(R.id.button_no);
				Button btnModYes = (Button) convertView.findViewById(R.id.button_yes);
				
				btnModNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			        	moderateSecret(secret, "NO");
					}
				});
				
				btnModYes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			        	moderateSecret(secret, "YES");
					}
				});
			}
			
	
			secretHeader.setBackgroundResource(secret.getHeaderBackground());

			final String secretTitle = secret.genderName() + " di "  + secret.age + " anni";
			textViewGenderAge.setText( secretTitle);

			// Highlights only the first case-sensitive match of the query. Example: message "ciao
			// mondo" with query "mondo" gives searchPos 5 and a span from 5 to 10, end exclusive.
			// An empty query skips highlighting.
			if( ( ! "".equals(fragment.query)) && (secret.message.indexOf(fragment.query) >= 0) ) {
				int searchPos = secret.message.indexOf(fragment.query);
				Spannable wordtoSpan = new SpannableString(secret.message);
				wordtoSpan.setSpan(new BackgroundColorSpan(0xffebe428), searchPos, searchPos+fragment.query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				textViewMessage.setText(wordtoSpan);
			} else {
				textViewMessage.setText(secret.message);
			}
			
			// The comment count is appended only outside moderation.
			textViewDate.setText("inviato " + secret.timeAgo + (fragment.moderation != true ? (" - " + secret.comments + " commenti") : "" ));
			
			textViewInfoBar.setText(secret.votes + " punti");
			
			String votedStatus = votes.get(secret.permalink);

			// A vote cast here wins over the loaded one; else a down vote is checked before an up
			// vote. The pressed button is disabled so the same vote cannot be sent twice.
			if(votedStatus == "down" || (votedStatus == null && secret.isVotedDown)) {
				btnVoteUp.setChecked(false);
				btnVoteUp.setEnabled(true);
				btnVoteDown.setEnabled(false);
				btnVoteDown.setChecked(true);
			} else if(votedStatus == "up" || secret.isVotedUp) {
				btnVoteDown.setChecked(false);
				btnVoteDown.setEnabled(true);
				btnVoteUp.setEnabled(false);
				btnVoteUp.setChecked(true);
			} else {
				btnVoteDown.setEnabled(true);
				btnVoteDown.setChecked(false);
				btnVoteUp.setEnabled(true);
				btnVoteUp.setChecked(false);
			}

			/* vote down */
			btnVoteDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Taps are ignored while the fragment marks the list as scrolling. Otherwise
					// the opposite button is reset, this one is locked, the choice is recorded in
					// votes, posted as type "2" and applied to the model.
					if( fragment.listScrolling != true ) {
						btnVoteUp.setChecked(false);
						btnVoteUp.setEnabled(true);
						
						btnVoteDown.setEnabled(false);
						
						votes.put(secret.permalink, "down");
						voteSecret(secret, "2");
						secret.voteDown();
					}
				}
			});          
			
			/* vote up */
			btnVoteUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Mirrors the down vote, sending type "1".
					if( fragment.listScrolling != true ) {
						btnVoteDown.setChecked(false);
						btnVoteDown.setEnabled(true);
						
						btnVoteUp.setEnabled(false);
						
						votes.put(secret.permalink, "up");
						voteSecret(secret, "1");
						secret.voteUp();
					}
				}
			});    
			
			// Shares the title as the subject, and the message plus the secret's url as the text,
			// through the system chooser.
			btnShare.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	                sharingIntent.setType("text/plain");
	                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, secretTitle);
	                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, secret.message + " - "  + secret.url);
	                fragment.getActivity().startActivity(Intent.createChooser(sharingIntent, "Condividi tramite"));
	            }
	        });
			
			btnComments.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(mContext, SecretActivity.class);
	                // The secret is passed through the Serializable extra that
	                // SecretActivity receives.
	                intent.putExtra("secret", secret);
	                mContext.startActivity(intent);
	            }
	        });

		}
		
		return convertView;
	}
}
