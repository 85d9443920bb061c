/*
 * Shared helpers for the Robolectric tests: one server process per JVM on the port of
 * BuildConfig.SERVER, a way to run steps while that server is down, plain JSON POSTs to its
 * scripts, and a polling wait. startServer must have run before server() or whileServerDown are
 * called.
 */
package myplaces.pack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test helpers: the server stand-in (stubs/server.py) and waiting for the app's threads. */
final class TestSupport {

	/**
	 * The running server process; null when none was started or it was just stopped.
	 */
	private static Process server;

	private TestSupport() {
	}

	/** Starts `python3 stubs/server.py PORT` once per JVM, on the port of BuildConfig.SERVER. */
	static synchronized void startServer() throws Exception {
		URI uri = new URI(BuildConfig.SERVER);
		if (server == null) {
			// Needs python3 on the path; all output goes to a log file in the temp folder.
			server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(uri.getPort()))
					.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "myplaces-server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		// Polls up to 100 times, 100 ms apart, about 10 s; a successful connect means the server
		// is ready.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(uri.getHost(), uri.getPort())) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server stand-in did not start");
	}

	/** Steps of a test, which may throw. */
	interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with the stand-in stopped, as a server that is down, then starts it again, with no data. */
	static void whileServerDown(Steps steps) throws Exception {
		// Same lock as startServer, so a stop and a start never interleave.
		synchronized (TestSupport.class) {
			server.destroy();
			// Waiting for the exit frees the port before the steps run.
			server.waitFor();
			server = null;
		}
		try {
			steps.run();
		} finally {
			// Restarts even when the steps throw, so later tests still find a server.
			startServer();
		}
	}

	/** Posts a JSON body to a script of the server stand-in (routed by its name) and returns the answer. */
	static String server(String script, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SERVER + "/app/" + script).openConnection();
		// Writing a body makes the request a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, which fails the caller.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper and lets background threads work until the condition holds (30 s at most). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Posted main-thread tasks run before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			try {
				// The short sleep gives background threads time to progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
