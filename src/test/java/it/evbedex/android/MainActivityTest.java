/*
 * Checks the state right after launch and that each navigation position puts up the right fragment
 * class with the right moderation flag.
 */
package it.evbedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

	@Test
	public void startShowsSectionOneList() throws Exception {
		MainActivity activity = start();
		assertSame(activity, MainActivity.instance);
		SecretsApiFragment fragment = shown(activity);
		assertEquals(SecretListFragment.class, fragment.getClass());
		assertEquals(1, fragment.currentSection);
		assertSame(fragment.listView, fragment.mContentView.findViewById(R.id.secretsListView));
	}

	@Test
	public void sectionsPickTheirFragments() throws Exception {
		MainActivity activity = start();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(5, bar.getNavigationItemCount());
		// Position 3 is left out of the request check; every other position must ask page one of
		// section position+1, for example position 4 asks section=5.
		for (int position = 1; position < 5; position++) {
			SecretsApiFragment fragment = section(activity, position);
			assertEquals(position == 3 ? SecretSearchFragment.class : SecretListFragment.class, fragment.getClass());
			assertEquals(position == 4, fragment.moderation);
			if (position != 3) asked("GET secrets page=1&posts_per_page=10&section=" + (position + 1));
		}
	}
}
