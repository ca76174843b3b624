package it.evbedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends StandInTest {

	static final String PAGE_1 = "GET secrets page=1&posts_per_page=10&section=1";

	@Test
	public void startShowsNewestSecrets() throws Exception {
		SecretsApiFragment fragment = load(0, 10);
		assertEquals(1, asked(PAGE_1));
		View row = row(fragment, 0);
		assertEquals("Uomo di 25 anni", text(row, R.id.gender_age));
		assertTrue(text(row, R.id.message).startsWith("Ogni mattina dico al mio capo"));
		assertEquals("inviato 3 ore fa - 2 commenti", text(row, R.id.secret_date));
		assertEquals("14 punti", text(row, R.id.info_bar));
		assertEquals(R.drawable.secret_header_male, shadowOf(row.findViewById(R.id.secret_header).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.secret_header_female, shadowOf(row(fragment, 1).findViewById(R.id.secret_header).getBackground()).getCreatedFromResId());
		// The row is built again after social_url is removed, and it must still render, so the row
		// does not depend on that key.
		fragment.secrets.getJSONObject(0).remove("social_url");
		assertEquals("Uomo di 25 anni", text(row(fragment, 0), R.id.gender_age));
	}

	@Test
	public void lastRowAsksNextPageOnce() throws Exception {
		SecretsApiFragment fragment = load(0, 10);
		// Building row 9, the last of ten, triggers the next page; building it twice checks that
		// only one page-2 request goes out.
		row(fragment, 9);
		row(fragment, 9);
		waitFor(() -> fragment.secrets.length() == 13 && !fragment.loading);
		assertEquals(1, asked("GET secrets page=2&posts_per_page=10&section=1"));
		assertEquals(2, fragment.currentPage);
		assertEquals("Donna di 25 anni", text(row(fragment, 11), R.id.gender_age));
	}

	@Test
	public void failedPageIsAskedAgain() throws Exception {
		SecretsApiFragment fragment = load(0, 10);
		String standIn = Config.API_URL;
		// Opening and closing a socket on port 0 leaves a port where nothing listens, so the
		// page-2 request fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Config.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		row(fragment, 9);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !fragment.loading);
		Config.API_URL = standIn;
		row(fragment, 9);
		waitFor(() -> fragment.secrets.length() == 13 && !fragment.loading);
		assertEquals(1, asked("GET secrets page=2&posts_per_page=10&section=1"));
	}

	@Test
	public void savedListComesBackWithoutRequest() throws Exception {
		SecretsApiFragment first = load(0, 10);
		// Scrolling to row 4 lets the test check that the scroll position comes back with the
		// list.
		first.listView.setSelection(4);
		waitFor(() -> first.listView.getFirstVisiblePosition() == 4);
		section(activity, 1);
		SecretsApiFragment back = section(activity, 0);
		assertEquals(first.secrets.toString(), back.secrets.toString());
		// currentPage still 1 and page one asked only once show the rows came from the saved
		// state, not from the network.
		assertEquals(1, back.currentPage);
		waitFor(() -> back.listView.getFirstVisiblePosition() == 4);
		assertEquals(1, asked(PAGE_1));
	}

	@Test
	public void refreshEmptiesAndAsksPageOne() throws Exception {
		SecretsApiFragment fragment = load(0, 10);
		row(fragment, 9);
		waitFor(() -> fragment.secrets.length() == 13 && !fragment.loading);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The list is emptied and the page reset to 1 right after the click, before the new
		// page-one answer arrives.
		assertEquals(0, fragment.secrets.length());
		assertEquals(1, fragment.currentPage);
		waitFor(() -> fragment.secrets.length() == 10);
		assertEquals(2, asked(PAGE_1));
	}

	@Test
	public void offlineShowsErrorDialog() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Config.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		// The closed port is set before start, so the very first page fails.
		activity = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Arrays.asList(Config.ERROR_MESSAGES).contains(shadowOf(dialog).getTitle().toString()));
		assertEquals(0, shown(activity).secrets.length());
	}
}
