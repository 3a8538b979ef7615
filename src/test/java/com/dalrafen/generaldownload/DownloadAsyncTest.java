/*
 * Runs DownloadAsync end to end against a loopback HttpServer whose handlers each test registers,
 * recording every callback except progress into events in arrival order. Callbacks arrive through
 * Robolectric's main looper, so awaitFinally idles that looper while it polls for
 * finallyDownloadComplete. Each test starts from a cleared singleton and a fresh directory. Held
 * handlers send 300,000 bytes and then wait for release, which lets a test act while a file is
 * only part written.
 */
package com.dalrafen.generaldownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs DownloadAsync as a caller does, against files served by the JDK's HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAsyncTest {

	private HttpServer server;
	private File dir;
	// callbacks in order, "progress" left out
	private final List<String> events = new ArrayList<String>();
	/**
	 * Set by any publishProgress call; only its truth is checked, because how many progress calls
	 * arrive depends on timing.
	 */
	private boolean progressHeard;
	/**
	 * Opened once, either by a test or by tearDown, to let every held handler send the rest of its
	 * body.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	private final DownloadInterface callback = new DownloadInterface() {
		public void startDownload(String url) {
			events.add("start " + url);
		}

		public void publishProgress(Integer[] progress) {
			progressHeard = true;
		}

		public void currentDownloadComplete(String md5) {
			events.add("md5 " + md5);
		}

		public void currentListDownloadComplete(String msg) {
			events.add("list");
		}

		public void finallyDownloadComplete(String msg) {
			events.add("finally");
		}

		public void downloadError(String error) {
			events.add("error");
		}
	};

	@Before
	public void setUp() throws IOException {
		// Clears any instance a previous test left, since getInstance gives null while one exists.
		DownloadAsync.Destory();
		// The files subdirectory is not created here; the resume test makes it itself before
		// writing a partial file.
		dir = new File(Files.createTempDirectory("download").toFile(), "files");
		DownloadAsync.path = dir.getPath();
		// Port 0 takes any free port; url reads back the one that was bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void tearDown() {
		// Frees handlers still waiting on release, so they do not sit out their 20 s wait.
		release.countDown();
		server.stop(0);
		DownloadAsync.Destory();
	}

	/**
	 * Seeded, so bodies are repeatable and different seeds keep the test bodies apart.
	 */
	private static byte[] bytes(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	private static String md5(byte[] data) throws Exception {
		// Signum 1 reads the digest as unsigned, and toString(16) drops leading zeros, so a digest
		// starting 0x0f gives hex starting with f, not 0f.
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
	}

	/** Serves the bodies at urlPath, one per request (the last one repeats); disposition is the filename value as sent. */
	private String serve(String urlPath, final String disposition, final byte[]... bodies) {
		server.createContext(urlPath, new HttpHandler() {
			private int count;

			public void handle(HttpExchange exchange) throws IOException {
				// count is kept per context: with bodies {p, q}, successive requests get p, q, q,
				// q.
				byte[] body = bodies[Math.min(count++, bodies.length - 1)];
				// The value is sent verbatim, so each test chooses a quoted or an unquoted name.
				if (disposition != null) {
					exchange.getResponseHeaders().add("Content-Disposition",
							"attachment; filename=" + disposition);
				}
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		return url(urlPath);
	}

	/** Serves the first 300,000 bytes of body, then the rest once the test releases it. */
	private String serveHeld(String urlPath, final byte[] body) {
		server.createContext(urlPath, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(body, 0, 300000);
				out.flush();
				// Waits at most 20 s, then sends the rest even if release was never opened.
				release.await(20, TimeUnit.SECONDS);
				out.write(body, 300000, body.length - 300000);
				out.close();
			} catch (Exception e) {
				// the client stopped reading
			}
		});
		return url(urlPath);
	}

	private String url(String urlPath) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + urlPath;
	}

	private DownloadAsync downloader() {
		// A null here means an earlier instance is still registered, and the test fails at once.
		DownloadAsync async = DownloadAsync.getInstance(RuntimeEnvironment.getApplication(), 100, callback);
		assertNotNull(async);
		return async;
	}

	private void awaitFinally() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!events.contains("finally") && System.currentTimeMillis() < end) {
			// Robolectric's paused main looper holds posted callbacks until it is idled; without
			// this, events would stay empty.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("finallyDownloadComplete not heard: " + events, events.contains("finally"));
	}

	private void awaitLength(File file, long length) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (file.length() < length && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(file.length() >= length);
	}

	private List<String> starts() {
		List<String> starts = new ArrayList<String>();
		for (String event : events) {
			if (event.startsWith("start ")) {
				starts.add(event);
			}
		}
		return starts;
	}

	private byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	private int downloadStatus(String url) {
		SQLiteDatabase db = new DownloadDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT downloadStatus FROM fileDownloading WHERE downloadUrl=?",
				new String[] { url });
		// Fails if there is no record for url, so every caller also checks that a record was made.
		assertTrue(cursor.moveToNext());
		int status = cursor.getInt(0);
		cursor.close();
		db.close();
		return status;
	}

	@Test
	public void downloadsListNamedByHeaderOrUrlWithMd5s() throws Exception {
		byte[] a = bytes(250000, 1);
		byte[] b = bytes(1000, 2);
		byte[] c = bytes(1000, 14);
		String urlA = serve("/files/a", "\"named.bin\"", a);
		String urlB = serve("/files/b.bin", null, b);
		String urlC = serve("/files/c", "plain.bin", c);

		downloader().execute(urlA, urlB, urlC);
		awaitFinally();

		assertArrayEquals(a, read("named.bin"));
		assertArrayEquals(b, read("b.bin"));
		assertArrayEquals(c, read("plain.bin"));
		assertEquals(Arrays.asList("start " + urlA, "md5 " + md5(a), "start " + urlB, "md5 " + md5(b),
				"start " + urlC, "md5 " + md5(c), "list", "finally"), events);
		assertTrue(progressHeard);
	}

	@Test
	public void badUrlOrNameReportsErrorAndRunGoesOn() throws Exception {
		byte[] b = bytes(1000, 3);
		String escape = serve("/escape", "\"../x\"", bytes(10, 4));
		String urlB = serve("/b.bin", null, b);

		// The empty URL and the name climbing out of dir each give one error and no start, and the
		// list goes on to urlB.
		downloader().execute("", escape, urlB);
		awaitFinally();

		assertEquals(Arrays.asList("error", "error", "start " + urlB, "md5 " + md5(b), "list", "finally"),
				events);
		assertArrayEquals(b, read("b.bin"));
		// dir's parent is the temp directory, which is where "../x" would land.
		assertFalse(new File(dir.getParentFile(), "x").exists());
	}

	@Test
	public void queuedTaskIsDownloadedAfterTheList() throws Exception {
		String urlA = serve("/a.bin", null, bytes(1000, 10));
		byte[] b = bytes(1000, 11);
		String urlB = serve("/b.bin", null, b);
		DownloadAsync async = downloader();

		// Queued before execute, the task must run only after the list, and then leave the queue.
		async.addTask(urlB);
		assertTrue(async.findTask(urlB));
		assertFalse(async.findTask(url("/never.bin")));
		async.execute(urlA);
		awaitFinally();

		assertEquals(Arrays.asList("start " + urlA, "start " + urlB), starts());
		assertArrayEquals(b, read("b.bin"));
		assertFalse(async.findTask(urlB));
	}

	@Test
	public void oneRunAtATime() throws Exception {
		String url = serve("/one.bin", null, bytes(1000, 5));
		DownloadAsync async = downloader();
		// While the first instance exists, a second request gives null.
		assertNull(DownloadAsync.getInstance(RuntimeEnvironment.getApplication(), 100, callback));

		async.execute(url);
		awaitFinally();
		// Once the run has ended, a new instance is allowed again.
		downloader();

		DownloadAsync.Destory();
		// Even with nothing registered, a null callback yields null.
		assertNull(DownloadAsync.getInstance(RuntimeEnvironment.getApplication(), 100, null));
		downloader();
	}

	@Test
	public void pauseStopsTheFileAndContinuedFinishesIt() throws Exception {
		byte[] data = bytes(2000000, 6);
		String url = serveHeld("/paused.bin", data);
		File file = new File(dir, "paused.bin");

		downloader().execute(url);
		// Pauses only once part of the body is on disk, so the pause lands mid-file.
		awaitLength(file, 300000);
		DownloadAsync.pause(1);
		// The server is released after the pause, so any further growth would mean writing went on
		// through the pause.
		release.countDown();
		Thread.sleep(1000);
		long length = file.length();
		Thread.sleep(1000);
		// Equal lengths one second apart show that writing stopped while paused.
		assertEquals(length, file.length());
		assertTrue(length < data.length);

		// continued(1) follows pause(1), and the same file must then end up whole.
		DownloadAsync.continued(1);
		awaitFinally();
		assertArrayEquals(data, read("paused.bin"));
	}

	@Test
	public void unfinishedRecordResumesFromItsOffset() throws Exception {
		byte[] data = bytes(2000000, 12);
		// The handler ignores any Range header and always sends the whole body from byte 0.
		String url = serve("/resume.bin", null, data);
		SQLiteDatabase db = new DownloadDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// An unfinished record (status 0) at 700,000 of 2,000,000 bytes, paired with a file
		// holding exactly those first bytes.
		db.execSQL("INSERT INTO fileDownloading(name, musicId, downloadUrl, savePath, fileName, downloadBytes, totalBytes, downloadStatus) values(?,?,?,?,?,?,?,?)",
				new Object[] { "/resume.bin", "/resume.bin", url, dir.getPath(), "/resume.bin", 700000, data.length, 0 });
		db.close();
		dir.mkdirs();
		Files.write(new File(dir, "resume.bin").toPath(), Arrays.copyOf(data, 700000));

		downloader().execute(url);
		awaitFinally();

		assertArrayEquals(data, read("resume.bin"));
		assertTrue(events.contains("md5 " + md5(data)));
	}

	@Test
	public void repeatedUrlIsNotWrittenAgain() throws Exception {
		byte[] first = bytes(1000, 7);
		// The second request gets different bytes, so a rewrite would show in the file.
		String url = serve("/twice.bin", null, first, bytes(1000, 8));

		downloader().execute(url, url);
		awaitFinally();

		assertArrayEquals(first, read("twice.bin"));
		// The repeat still reports a start and the first file's md5.
		assertEquals(Arrays.asList("start " + url, "md5 " + md5(first), "start " + url, "md5 " + md5(first),
				"list", "finally"), events);
	}

	@Test
	public void cancelStopsTheReadLoopWithoutMarkingComplete() throws Exception {
		byte[] data = bytes(2000000, 9);
		String url = serveHeld("/cancel.bin", data);
		File file = new File(dir, "cancel.bin");

		DownloadAsync async = downloader();
		async.execute(url);
		// Must return within 10 s while the server still holds most of the body, so the task's
		// result comes before the file is finished.
		async.get(10, TimeUnit.SECONDS);
		awaitLength(file, 300000);
		// Cancelling after the result must still stop the read loop; idling runs whatever the
		// cancel left on the main looper.
		async.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();
		awaitFinally();

		// A short file and downloadStatus 0 show that the loop stopped without marking the record
		// complete, while finallyDownloadComplete is still heard.
		assertTrue(file.length() < data.length);
		assertEquals(0, downloadStatus(url));
	}

	@Test
	public void cancelBeforeTheRunOrAfterTheResultWhilePausedStopsIt() throws Exception {
		// Cancelling an instance that never ran must not block later instances once Destory has
		// cleared it.
		downloader().cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		DownloadAsync.Destory();

		byte[] data = bytes(2000000, 13);
		String url = serveHeld("/late.bin", data);
		File file = new File(dir, "late.bin");
		DownloadAsync async = downloader();
		async.execute(url);
		async.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		awaitLength(file, 300000);
		// Paused mid-file and then cancelled: the cancel must end the paused download, reach
		// finallyDownloadComplete and leave the record incomplete.
		DownloadAsync.pause(1);
		release.countDown();
		Thread.sleep(1000);
		async.cancel(true);
		awaitFinally();

		assertTrue(file.length() < data.length);
		assertEquals(0, downloadStatus(url));
	}
}
