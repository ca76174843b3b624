/*
 * Hosts every section in one container. Picking an item in the action bar's list navigation turns
 * its position into a section number, builds the search or list fragment for it and swaps it in.
 * The options menu opens the post screen or asks the shown fragment to reload. onCreate sets the
 * static instance before the navigation listener is attached, so the instance is set by the time
 * any fragment is built.
 */
package it.evbedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

/**
 * The launcher activity. Each item of the action bar's list navigation puts its section's
 * fragment in the container; Config.message builds its dialogs on the static instance.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.OnNavigationListener {

	/**
	 * Set on every onCreate and never cleared, so it holds the activity created last.
	 */
	public static MainActivity instance;
	// Position p is section p+1: 1 to 3 are list orders, 4 is the search, 5 the moderation.
	public static String[] sections = {"Nuovi", "Più votati", "Vecchi", "Cerca", "Moderazione"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(actionBar.getThemedContext(),
				android.R.layout.simple_spinner_dropdown_item, sections), this);
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// Worked example: position 3 gives section 4 and so a SecretSearchFragment; position 4
		// gives section 5, a SecretListFragment with moderation set to true.
		int section = position + 1;
		SecretsApiFragment fragment = (section == 4) ? SecretSearchFragment.newInstance(section) : SecretListFragment.newInstance(section);
		fragment.moderation = (section == 5);
		// replace removes whatever fragment the container held, so only one section is ever
		// attached.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.post:
				startActivity(new Intent(this, SecretPostActivity.class));
				return true;
			case R.id.refresh:
				// A saved list is never asked for again unless it is refreshed here.
				((SecretsInterface) getSupportFragmentManager().findFragmentById(R.id.container)).refreshData();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
