/*
 * Tests the search form and the post screen. The search test fills in the query and filters,
 * starts a search, then leaves and comes back to check that both the form and the results are
 * restored. The post tests submit a secret until it is accepted and then find it awaiting
 * moderation; other submits must be refused by a dialog before any request goes out.
 */
package it.evbedex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchPostTest extends StandInTest {

	/**
	 * Clicks a filter button, picks an item in the dialog that opens and returns that dialog so
	 * its item list can be checked.
	 */
	static AlertDialog pickFrom(View button, int item) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		return dialog;
	}

	/**
	 * Message of the last dialog shown; this throws if no dialog has been shown since the test
	 * began.
	 */
	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void searchFiltersHighlightsAndKeepsTheForm() throws Exception {
		MainActivity activity = start();
		SecretSearchFragment search = (SecretSearchFragment) section(activity, 3);
		View form = search.mContentView;
		((EditText) form.findViewById(R.id.search_text)).setText("gatto");
		form.findViewById(R.id.button_search_settings).performClick();
		assertEquals(View.VISIBLE, search.searchAdvanced.getVisibility());
		// Gender item 2 is the one sent as gender=donna in the request below.
		assertArrayEquals(SecretSearchFragment.genderList, shadowOf(pickFrom(form.findViewById(R.id.button_gender), 2)).getItems());
		// The age list has 58 entries; item 17 (30 - 13) is the one sent as age=30.
		assertEquals(58, shadowOf(pickFrom(form.findViewById(R.id.button_age), 30 - 13)).getItems().length);
		// Order item 1 sends section=2 and reads "più votati prima" on the button.
		pickFrom(form.findViewById(R.id.button_order), 1);
		form.findViewById(R.id.button_search_start).performClick();
		asked("GET secrets age=30&gender=donna&page=1&posts_per_page=10&query=gatto&section=2");
		waitFor(() -> search.secrets.length() == 1);
		View row = row(search, 0);
		assertEquals("Donna di 30 anni", text(row, R.id.gender_age));
		// The query word in the message carries exactly one background span, covering just
		// "gatto".
		Spanned message = (Spanned) ((TextView) row.findViewById(R.id.message)).getText();
		BackgroundColorSpan[] spans = message.getSpans(0, message.length(), BackgroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals("gatto", message.subSequence(message.getSpanStart(spans[0]), message.getSpanEnd(spans[0])).toString());

		// Going to the newest section and back builds a new search fragment, which must bring back
		// the text, the three filters and the results.
		section(activity, 0);
		SecretSearchFragment back = (SecretSearchFragment) section(activity, 3);
		assertEquals("gatto", back.searchInput.getText().toString());
		assertEquals("donna", back.buttonGender.getText().toString());
		assertEquals("30 anni", back.buttonAge.getText().toString());
		assertEquals("più votati prima", back.buttonOrder.getText().toString());
		assertEquals(search.secrets.toString(), back.secrets.toString());
	}

	@Test
	public void restoredEmptyFiltersAreLeftOut() throws Exception {
		MainActivity activity = start();
		// Strings read back from the preferences file are new objects, not the "" literal.
		Config.getPreferences(activity).edit().putBoolean("section_saved4", true).putString("search_query4", "gatto")
			.putString("search_age4", new String("")).putString("search_gender4", new String("")).putString("search_order4", new String("")).commit();
		SecretSearchFragment search = (SecretSearchFragment) section(activity, 3);
		assertEquals("tutte le età", search.buttonAge.getText().toString());
		assertEquals("nuovi prima", search.buttonOrder.getText().toString());
		search.mContentView.findViewById(R.id.button_search_start).performClick();
		// Empty restored filters show their default labels and are left out entirely, so the
		// request has no age, gender or section parameter.
		asked("GET secrets page=1&posts_per_page=10&query=gatto");
	}

	/**
	 * The post menu item starts SecretPostActivity, and the intent it started is used to build
	 * that activity.
	 */
	SecretPostActivity openPost(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.post);
		return Robolectric.buildActivity(SecretPostActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	static void submit(SecretPostActivity post, String message) {
		((EditText) post.findViewById(R.id.message)).setText(message);
		post.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
	}

	/**
	 * A fresh char array is all '\0', so replacing it gives a string of that many 'a'.
	 */
	static String repeat(int length) {
		return new String(new char[length]).replace('\0', 'a');
	}

	@Test
	public void sendSecretThenItAwaitsModeration() throws Exception {
		MainActivity activity = start();
		SecretPostActivity post = openPost(activity);
		post.onOptionsItemSelected(new RoboMenuItem(R.id.info));
		String secret = "Non ho mai detto a nessuno che so fischiare con due dita.";
		submit(post, secret);
		asked("POST secret age=&gender=1&message=" + secret.replace(' ', '+') + "&platform=Android&privacy=1");
		waitFor(() -> post.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Scegli la tua età, da 14 a 70 anni.", dialogMessage());

		// Age item 11 is 25 anni, since item 0 is 14 and item 56 is 70.
		AlertDialog ages = pickFrom(post.findViewById(R.id.button_age), 11);
		assertEquals("di 14 anni", shadowOf(ages).getItems()[0]);
		assertEquals("di 70 anni", shadowOf(ages).getItems()[56]);
		// One click on the gender button turns gender=1 into gender=2 for the second submit.
		post.findViewById(R.id.button_gender).performClick();
		submit(post, secret);
		asked("POST secret age=25&gender=2&message=" + secret.replace(' ', '+') + "&platform=Android&privacy=1");
		waitFor(() -> "Sei grande!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The positive button of the success dialog closes the post screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> post.isFinishing());

		SecretsApiFragment moderation = section(activity, 4);
		// The moderation queue had two secrets; the new one is first, making three.
		waitFor(() -> moderation.secrets.length() == 3);
		assertEquals(secret, moderation.secrets.getJSONObject(0).getString("message"));
	}

	@Test
	public void submitChecksAnswerWithTheirDialogs() throws Exception {
		// With ADVICES_SHOWN false, the first submit shows the advice dialog instead of sending.
		SecretPostActivity.ADVICES_SHOWN = false;
		SecretPostActivity post = openPost(start());
		submit(post, repeat(41));
		assertTrue(dialogMessage().startsWith("Ehy... fermo li!"));
		post.onOptionsItemSelected(new RoboMenuItem(R.id.info));
		assertEquals("Segui questi consigli", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		submit(post, repeat(40));
		// Forty characters are too few, while the 41 sent at first only met the advice dialog; the
		// counter shows 500 - 40 = 460 characters left.
		assertEquals("Devi scrivere un pochetto di più per poter inviare un segreto.", dialogMessage());
		assertEquals("460 caratteri", ((TextView) post.findViewById(R.id.message_counter)).getText().toString());
		submit(post, repeat(501));
		assertEquals("Il tuo messaggio è troppo lungo, cerca di riassumere un po'.", dialogMessage());
		// While LOADING is true, a submit that is otherwise valid is refused with this dialog.
		SecretPostActivity.LOADING = true;
		submit(post, repeat(41));
		SecretPostActivity.LOADING = false;
		assertEquals("dacci il tempo di inviare il tuo segreto.", dialogMessage());
		assertFalse(requests.toString().contains("POST secret"));
	}
}
