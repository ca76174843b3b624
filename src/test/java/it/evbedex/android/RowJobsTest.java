package it.evbedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RowJobsTest extends StandInTest {

	@Test
	public void voteChangesTogglesAndCount() throws Exception {
		SecretsApiFragment fragment = load(0, 10);
		View row = row(fragment, 0);
		ToggleButton up = (ToggleButton) row.findViewById(R.id.button_votes_up);
		ToggleButton down = (ToggleButton) row.findViewById(R.id.button_votes_down);
		// A vote checks and disables its own toggle and enables the other, which lets the user
		// switch sides but not vote twice on one side.
		up.performClick();
		assertTrue(up.isChecked() && !up.isEnabled() && !down.isChecked() && down.isEnabled());
		asked("POST votes permalink=segreto-1&type=1");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> fragment.secrets.length() == 10);
		assertEquals("15 punti", text(row(fragment, 0), R.id.info_bar));
		assertTrue(fragment.secrets.getJSONObject(0).getBoolean("is_voted_up"));

		down.performClick();
		assertTrue(down.isChecked() && !down.isEnabled() && !up.isChecked() && up.isEnabled());
		asked("POST votes permalink=segreto-1&type=2");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> fragment.secrets.length() == 10);
		assertEquals("13 punti", text(row(fragment, 0), R.id.info_bar));
		assertTrue(fragment.secrets.getJSONObject(0).getBoolean("is_voted_down"));

		// Because row(...) builds a new view from the data each time, the rebound toggle being
		// checked shows that the click changed the secret in the list, not only the old view.
		row(fragment, 0).findViewById(R.id.button_votes_up).performClick();
		ToggleButton rebound = (ToggleButton) row(fragment, 0).findViewById(R.id.button_votes_up);
		assertTrue(rebound.isChecked() && !rebound.isEnabled());
	}

	@Test
	public void shareStartsChooser() throws Exception {
		row(load(0, 10), 0).findViewById(R.id.button_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Condividi tramite", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Uomo di 25 anni", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the message, then " - ", then the API URL with "s/" and the secret's
		// id.
		assertTrue(text.startsWith("Ogni mattina") && text.endsWith("in più. - " + Config.API_URL + "s/s1"));
	}

	@Test
	public void commentsOpenSecretAndUpGoesBack() throws Exception {
		row(load(0, 10), 1).findViewById(R.id.button_comments).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SecretActivity secret = Robolectric.buildActivity(SecretActivity.class, intent).setup().get();
		View screen = secret.getWindow().getDecorView();
		assertEquals("Donna di 30 anni", text(screen, R.id.gender_age));
		assertTrue(text(screen, R.id.message).startsWith("Ho adottato un gatto"));
		// Unlike the list row, the single secret's info bar joins the points and the comment
		// count.
		assertEquals("7 punti - 2 commenti", text(screen, R.id.info_bar));
		secret.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent back = shadowOf(secret).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Up goes back to MainActivity with CLEAR_TOP rather than starting a second copy on top.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void moderationPublishesOrDrops() throws Exception {
		SecretsApiFragment fragment = load(4, 2);
		View row = row(fragment, 0);
		// Moderation rows hide the vote, share and comment bar and show the yes/no bar instead.
		assertEquals(View.GONE, row.findViewById(R.id.secret_actions).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.secret_actions_mod).getVisibility());
		assertEquals("Uomo di 21 anni", text(row, R.id.gender_age));
		row.findViewById(R.id.button_yes).performClick();
		asked("POST mod-vote id=15&status=YES");
		// After a yes, the list reloads and the published secret leaves the queue, leaving one
		// row.
		waitFor(() -> fragment.secrets.length() == 1 && !fragment.loading);
		row(fragment, 0).findViewById(R.id.button_no).performClick();
		asked("POST mod-vote id=14&status=NO");
		// Three page-one requests for section 5: the first load and one reload after each
		// moderation vote.
		waitFor(() -> asked("GET secrets page=1&posts_per_page=10&section=5") == 3 && !fragment.loading);
		assertEquals(0, fragment.secrets.length());

		// The published secret now tops the newest list, and the dropped one appears nowhere.
		SecretsApiFragment newest = section(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> newest.secrets.length() == 10);
		assertEquals("Uomo di 21 anni", text(row(newest, 0), R.id.gender_age));
		assertFalse(newest.secrets.toString().contains("Ho paura del buio"));
	}
}
