/*
 * Shows one secret in full. It reads the model that the list adapter puts in the "secret" extra
 * and fills in gender and age, the message, and the points and comment count. The action bar's up
 * arrow returns to MainActivity.
 */
package it.evbedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class SecretActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The extra must be present, because the setters below use it without a null check.
		SecretModel secret = (SecretModel) getIntent().getSerializableExtra("secret");

		TextView textViewGenderAge = (TextView) findViewById(R.id.gender_age);
		TextView textViewMessage = (TextView) findViewById(R.id.message);
		TextView textViewInfoBar = (TextView) findViewById(R.id.info_bar);
		
		textViewGenderAge.setText(secret.genderName() + " di "  + secret.age + " anni");
		textViewMessage.setText(secret.message);
		textViewInfoBar.setText(secret.votes + " punti - "  + secret.comments + " commenti");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent intent = new Intent(this, MainActivity.class);
	            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it
	            // are finished instead of a new copy being stacked on top.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}


}
