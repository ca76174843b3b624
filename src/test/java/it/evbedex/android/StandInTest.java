package it.evbedex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the API stand-in of stubs/ on a free port of 127.0.0.1 for each test, points the app at
 * it and keeps the lines it prints for each request ("GET secrets page=1&posts_per_page=10&section=1").
 */
public abstract class StandInTest {
	Process server;
	MainActivity activity;
	final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws IOException {
		server = new ProcessBuilder("python3", "stubs/secrets_api.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		Config.API_URL = "http://127.0.0.1:" + out.readLine() + "/";
		// Reads every later line while the test runs; the list allows one thread to add while the
		// test thread iterates.
		new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; ) requests.add(line);
				} catch (IOException e) {
				}
			}
		}.start();
	}

	@After
	public void stopServer() {
		// Ending the process closes its output, so the reader thread's loop stops; the next test's
		// startServer sets Config.API_URL again.
		server.destroy();
	}

	/** Idles the main looper, where loopj posts its callbacks, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 1000 rounds with 10 ms sleeps, about ten seconds plus idle time, before the test
		// fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Starts MainActivity as Android does and waits for the first section's fragment. */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shown(activity) != null);
		return activity;
	}

	/**
	 * Starts MainActivity, lets the first section load, picks the section at this position and
	 * waits for that many rows.
	 */
	SecretsApiFragment load(int position, int rows) throws Exception {
		activity = start();
		// The first section is always loaded fully before switching, so its page-one request is
		// complete.
		waitFor(() -> shown(activity).secrets.length() == 10 && !shown(activity).loading);
		if (position > 0) section(activity, position);
		waitFor(() -> shown(activity).secrets.length() == rows);
		return shown(activity);
	}

	static SecretsApiFragment shown(MainActivity activity) {
		return (SecretsApiFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Picks a section as the action bar's list navigation does, and waits for its fragment. (Under
	 * Robolectric, setSelectedNavigationItem calls the listener twice.)
	 */
	static SecretsApiFragment section(MainActivity activity, int position) throws Exception {
		// Calls the listener directly, once, with the position also as the id.
		activity.onNavigationItemSelected(position, position);
		waitFor(() -> shown(activity) != null && shown(activity).currentSection == position + 1);
		return shown(activity);
	}

	/** Waits until the stand-in has been asked exactly this request, and says how often. */
	int asked(String request) throws Exception {
		// Returns how often the line was seen, which can be more than one once it appears.
		waitFor(() -> requests.contains(request));
		int n = 0;
		for (String line : requests) if (line.equals(request)) n++;
		return n;
	}

	static View row(SecretsApiFragment fragment, int position) {
		ListView list = fragment.listView;
		// A null convertView makes the adapter build a new row from the fragment's current data on
		// every call.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
