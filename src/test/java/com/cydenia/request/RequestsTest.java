/*
 * Tests the request classes against a local HTTP server that records every request it gets into
 * seen and picks a status and body by path. The gate semaphore holds /block and /half handlers
 * until a test releases permits, and stopServer releases enough for all of them. callback() makes
 * the next callback id and answer() waits for the stub page's answer under that newest id, so each
 * answer() must come before the next callback(). Each test submits requests to the
 * PriorityTaskScheduler singleton or calls plugins through the stub page, then checks the answers,
 * the files on disk and what the server saw.
 */
package com.cydenia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydenia.AppPaths;
import com.cydenia.CacheManager;
import com.cydenia.PluginBridgeManager;
import com.cydenia.PriorityTaskScheduler;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.util.FileUtils;
import com.jallatix.android.JallaTixConfigModule;
import com.jallatix.android.SdkTestCase;
import com.jallatix.stub.StubCorePage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class RequestsTest extends SdkTestCase {
	private HttpServer server;
	private String base;
	/** Each request the server got: "METHOD /path header-X-Q body". */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Starts with no permits, so /block and /half handlers wait until a test calls release, one
	 * permit per waiting handler.
	 */
	private final Semaphore gate = new Semaphore(0);
	/**
	 * Volatile because server pool threads read it while the test thread changes it; /track paths
	 * answer 500 until a test sets 200.
	 */
	private volatile int trackStatus = 500;
	/** Three-byte characters, so the 4096-byte reads of a download split some of them. */
	private static final String WIDE = "中".repeat(3000);
	/**
	 * Feeds callback ids r1, r2 and so on; answer() rebuilds the id from the current value, so it
	 * only finds the latest callback.
	 */
	private int nextId = 0;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the base URL reads back once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			copy(exchange.getRequestBody(), in);
			// An absent X-Q header prints as null, and an empty body leaves a trailing space, as
			// in "GET /get q ".
			seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Q") + " " + in);
			byte[] body = ("body of " + path).getBytes("UTF-8");
			int status = 200;
			try {
				if (path.startsWith("/block")) {
					// Waits for one gate permit; if the wait is interrupted, the handler returns
					// without sending any response.
					gate.acquire();
				} else if (path.equals("/slow")) {
					// Sleeps longer than the retry test's request is allowed to wait, so that
					// request never completes.
					Thread.sleep(1500);
				} else if (path.startsWith("/config")) {
					body = ("{\"k\":\"" + path + "\"}").getBytes("UTF-8");
					// Only the exact path /config gets 200; /configError still gets a JSON body
					// {"k":"/configError"} but with status 500.
					status = path.equals("/config") ? 200 : 500;
				} else if (path.equals("/wide")) {
					body = WIDE.getBytes("UTF-8");
				} else if (path.equals("/zip")) {
					body = zip("inner.txt", "unzipped");
				} else if (path.startsWith("/track")) {
					status = trackStatus;
				} else if (path.equals("/missing")) {
					status = 404;
				}
			} catch (InterruptedException e) {
				// An interrupted handler sends no headers or body, and the client is left without
				// an answer.
				return;
			}
			exchange.getResponseHeaders().add("X-A", "1");
			// The fixed length lets the client tell a whole body from one cut short, which the
			// /half case depends on.
			exchange.sendResponseHeaders(status, body.length);
			int sent = 0;
			// Sends 4 bytes, flushes them so the client sees a download in progress, then waits
			// for a gate permit before sending the rest.
			if (path.equals("/half")) { // the first bytes, then the rest once the gate opens
				exchange.getResponseBody().write(body, 0, sent = 4);
				exchange.getResponseBody().flush();
				gate.acquireUninterruptibly();
			}
			// sent is 0 on every path except /half, where the write starts after the first 4
			// bytes.
			exchange.getResponseBody().write(body, sent, body.length - sent);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		page.ready(true);
	}

	@After
	public void stopServer() {
		// Releases more permits than any test takes, so no handler thread stays blocked; stop(0)
		// does not wait for open exchanges.
		gate.release(100);
		server.stop(0);
	}

	private static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[4096];
		// Reads until end of stream (-1), writing only the n bytes each read filled.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

	private static byte[] zip(String name, String text) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Builds a one-entry archive in memory; close writes the central directory, and the bytes
		// are not a complete archive without it.
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	private CydeNiaCallbackContext callback() {
		// Pre-increment, so the first callback in a test is r1 and answer() later rebuilds the
		// same id from nextId.
		return new CydeNiaCallbackContext(PluginBridgeManager.CORE_WEBVIEW_ID, "r" + (++nextId));
	}

	private JSONObject answer(CydeNiaCallbackContext callback) throws Exception {
		String id = "r" + nextId;
		// Polls until the stub page holds an answer for the id, then reads it.
		StubCorePage.await(() -> page.answer(id) != null);
		return page.answer(id);
	}

	private JSONObject plugin(String service, String action, Object args) throws Exception {
		// The stub page returns the callback id it assigned, and the answer is awaited under that
		// id.
		String id = page.call(service, action, args.toString());
		StubCorePage.await(() -> page.answer(id) != null);
		return page.answer(id);
	}

	private GetRequest get(CydeNiaCallbackContext cb, String path, int priority, JSONObject headerKeys) throws Exception {
		// Every request from this helper sends header X-Q: q, which shows up as the third field of
		// its seen entry.
		return new GetRequest(cb, base + path, new JSONObject().put("X-Q", "q"), priority, true, 5, headerKeys, "UTF-8");
	}

	@Test
	public void getAnswersStatusBodyAndOnlyTheAskedHeadersThatCame() throws Exception {
		CydeNiaCallbackContext cb = callback();
		// Asks for two response headers; only x-a came back, and the answer keys it by the name as
		// asked, with the server's value 1.
		PriorityTaskScheduler.getInstance().submit(get(cb, "/get", 1,
				BaseRequest.arrayToEmptyObject(new JSONArray().put("x-a").put("X-Missing"))));
		JSONObject answer = answer(cb);
		assertEquals(1, answer.getInt("status"));
		JSONObject message = answer.getJSONObject("message");
		assertEquals(200, message.getInt("stateCode"));
		assertEquals("body of /get", message.getString("response"));
		assertEquals("{\"x-a\":\"1\"}", message.getJSONObject("responseHeaders").toString());
		assertEquals("GET /get q ", seen.get(0));
	}

	@Test
	public void higherPriorityRunsFirstOnceThePoolIsFree() throws Exception {
		// Clears the singleton so a fresh scheduler takes the pool size of 3; finally clears it
		// again so later tests do not inherit it.
		ReflectionHelpers.setStaticField(PriorityTaskScheduler.class, "instance", null);
		PriorityTaskScheduler scheduler = PriorityTaskScheduler.getInstance();
		scheduler.setMaxPoolSize(3);
		try {
			// three run and one waits in the pool's queue, so no thread is free
			for (int i = 0; i < 4; i++) {
				scheduler.submit(get(null, "/block" + i, 1, null));
			}
			// Three handlers have reached the server and block; the fourth /block request waits in
			// the pool's queue.
			StubCorePage.await(() -> seen.size() == 3);
			scheduler.submit(get(null, "/low", 1, null));
			// Both are submitted while no thread is free, so the scheduler's ordering decides
			// which runs first: priority 9 before priority 1.
			scheduler.submit(get(null, "/high", 9, null));
			// One permit for each of the four /block handlers.
			gate.release(4);
			Thread.sleep(1000);
			CydeNiaCallbackContext cb = callback();
			// Priority 0 and submitted after /low and /high have run; seen then holds 4 blocks,
			// /low, /high and /last, which makes 7.
			scheduler.submit(get(cb, "/last", 0, null));
			answer(cb);
			StubCorePage.await(() -> seen.size() == 7);
			List<String> order = new ArrayList<String>();
			for (String request : seen) {
				// Field 1 of each seen entry is the path.
				order.add(request.split(" ")[1]);
			}
			assertTrue(order.toString(), order.indexOf("/high") < order.indexOf("/low"));
			assertTrue(order.toString(), order.indexOf("/low") < order.indexOf("/last"));
		} finally {
			ReflectionHelpers.setStaticField(PriorityTaskScheduler.class, "instance", null);
		}
	}

	@Test
	public void aRequestThatCannotBeMadeIsRetriedThenAnswersNine() throws Exception {
		CydeNiaCallbackContext cb = callback();
		// The argument that is 5 in the other requests is 1 here, and /slow answers only after
		// 1500 ms.
		GetRequest request = new GetRequest(cb, base + "/slow", null, 1, true, 1, null, "UTF-8");
		request.maxRetries = 2;
		request.retryDelayMillis = 10;
		PriorityTaskScheduler.getInstance().submit(request);
		JSONObject answer = answer(cb);
		assertEquals(9, answer.getInt("status"));
		// One first attempt plus maxRetries 2 gives 3 requests at the server before the answer
		// with status 9.
		assertEquals(3, seen.size());
	}

	@Test
	public void postAdvAndConfigRequests() throws Exception {
		CydeNiaCallbackContext cb = callback();
		PriorityTaskScheduler.getInstance().submit(new PostRequest(cb, base + "/post", new JSONObject().put("X-Q", "h"),
				"a=1", 1, true, 5, null, "UTF-8"));
		assertEquals("body of /post", answer(cb).getJSONObject("message").getString("response"));
		// The header value h and the body a=1 both reach the server.
		assertEquals("POST /post h a=1", seen.get(0));

		JSONObject adv = new JSONObject().put("slotId", "s1").put("url", base + "/adv").put("head", new JSONObject())
				.put("data", "d").put("priorityLevel", 1).put("isNeedResponse", true).put("timeOut", 5);
		// The adv answer carries the slotId back with the body.
		JSONObject slot = plugin("JallaTixJSAdPlugin", "sendAdvRequest", adv).getJSONObject("message");
		assertEquals("s1", slot.getString("slotId"));
		assertEquals("body of /adv", slot.getString("response"));

		// The same fields, without slotId, are reused for the config requests.
		adv.remove("slotId");
		adv.put("url", base + "/config");
		assertEquals(200, plugin("JallaTixConfig", "sendConfigRequest", adv).getJSONObject("message").getInt("stateCode"));
		assertEquals("/config", JallaTixConfigModule.getInstance().getValue("k"));
		adv.put("url", base + "/configError");
		assertEquals(500, plugin("JallaTixConfig", "sendConfigRequest", adv).getJSONObject("message").getInt("stateCode"));
		// /configError answers 500 with a JSON body, yet the stored value stays at what the 200
		// answer set.
		assertEquals("an error answer is no config", "/config", JallaTixConfigModule.getInstance().getValue("k"));
		plugin("JallaTixConfig", "updateConfig", new JSONObject().put("k", "w"));
		assertEquals("w", JallaTixConfigModule.getInstance().getValue("k"));
		// An unknown action on a known service answers status 7.
		assertEquals(7, plugin("JallaTixConfig", "nope", "{}").getInt("status"));
	}

	@Test
	public void resourceQueueDownloadsWhatIsMissingAndAnswersOnce() throws Exception {
		File have = new File(AppPaths.filesDir, "res/have.png");
		// have.png exists before the queue runs, so it counts as present without a download.
		FileUtils.writeString(mkParent(have), "x", false);
		String got = AppPaths.filesDir + "res/got.png";
		String missing = AppPaths.filesDir + "res/missing.png";
		// Maps each download URL to the local path it should be saved to.
		JSONObject files = new JSONObject().put(base + "/got", got).put(base + "/missing", missing).put(base + "/have", have.getPath());
		JSONObject result = plugin("JallaTixJSAdPlugin", "sendResQueue", new JSONArray().put("s1").put(files))
				.getJSONArray("message").getJSONObject(1);
		assertTrue(result.getBoolean(base + "/got"));
		assertFalse(result.getBoolean(base + "/missing"));
		assertTrue(result.getBoolean(base + "/have"));
		assertEquals("body of /got", FileUtils.readString(new File(got)));
		assertFalse(new File(missing).exists());
		// Only /got and /missing reach the server, because have.png already exists.
		assertEquals(2, seen.size());

		seen.clear();
		JSONObject cached = new JSONObject().put(base + "/have", have.getPath());
		assertTrue(plugin("JallaTixJSAdPlugin", "sendResQueue", new JSONArray().put("s2").put(cached))
				.getJSONArray("message").getJSONObject(1).getBoolean(base + "/have"));
		// A queue whose only file already exists sends no request at all.
		assertTrue(seen.isEmpty());

		// while a download runs, nothing stands at its path that a later request would take as whole
		File half = new File(AppPaths.filesDir, "res/half.png");
		String halfId = page.call("JallaTixJSAdPlugin", "sendResQueue", new JSONArray().put("s3")
				.put(new JSONObject().put(base + "/half", half.getPath())).toString());
		StubCorePage.await(() -> seen.size() == 1);
		// The server has sent 4 bytes and holds the rest; after a pause, the target path must
		// still be absent.
		Thread.sleep(300);
		assertFalse(half.exists());
		gate.release();
		StubCorePage.await(() -> page.answer(halfId) != null);
		// Once the gate opens, the rest of the body arrives and the whole file appears at the
		// path.
		assertEquals("body of /half", FileUtils.readString(half));
	}

	private static File mkParent(File file) {
		file.getParentFile().mkdirs();
		return file;
	}

	@Test
	public void fileDownloadsUnzipAnswerFromDiskAndLeaveNothingOnFailure() throws Exception {
		File zip = new File(AppPaths.filesDir, "dl/pack.zip");
		CydeNiaCallbackContext cb = callback();
		// The archive is downloaded to dl/pack.zip, and its entry inner.txt is expected in the
		// same folder.
		PriorityTaskScheduler.getInstance().submit(new FileDownloadRequest(cb, base + "/zip", null, zip.getPath(), 1, false,
				5, 1, null, "UTF-8"));
		assertEquals(1, answer(cb).getInt("status"));
		assertEquals("unzipped", FileUtils.readString(new File(zip.getParentFile(), "inner.txt")));

		File text = new File(AppPaths.filesDir, "dl/text.txt");
		FileUtils.writeString(text, "on disk", false);
		cb = callback();
		PriorityTaskScheduler.getInstance().submit(new FileDownloadRequest(cb, base + "/text", null, text.getPath(), 1, true,
				5, 0, null, "UTF-8"));
		// text.txt exists before the request, so the answer's response is its content on disk;
		// seen holds only the zip request, which makes 1.
		assertEquals("on disk", answer(cb).getJSONObject("message").getString("response"));
		assertEquals(1, seen.size());

		cb = callback();
		PriorityTaskScheduler.getInstance().submit(new FileDownloadRequest(cb, base + "/wide", null,
				new File(AppPaths.filesDir, "dl/wide.txt").getPath(), 1, true, 5, 0, null, "UTF-8"));
		// WIDE encodes to 9000 bytes, and 4096 is not a multiple of 3, so the first read ends
		// inside a character; the answer must still decode it whole.
		assertEquals(WIDE, answer(cb).getJSONObject("message").getString("response"));

		// Binds a free port and closes it, so connecting to it fails and the download cannot
		// start.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		File failed = new File(AppPaths.filesDir, "dl/failed.bin");
		cb = callback();
		PriorityTaskScheduler.getInstance().submit(new FileDownloadRequest(cb, "http://127.0.0.1:" + closed.getLocalPort()
				+ "/f", null, failed.getPath(), 1, false, 5, 0, null, "UTF-8"));
		assertEquals(9, answer(cb).getInt("status"));
		// A failed download leaves no file at the target path.
		assertFalse(failed.exists());
	}

	@Test
	public void multipartSendsTheFileAndDeletesItAfterOk() throws Exception {
		File file = new File(AppPaths.filesDir, "upload.txt");
		FileUtils.writeString(file, "payload", false);
		CydeNiaCallbackContext cb = callback();
		PriorityTaskScheduler.getInstance().submit(new MultipartPostRequest(cb, base + "/upload", null, 1, false, 5, null,
				file, true, "UTF-8"));
		assertEquals(1, answer(cb).getInt("status"));
		// The body is multipart, with a part named file that carries the file name and its
		// content.
		assertTrue(seen.get(0).contains("name=\"file\"; filename=\"upload.txt\""));
		assertTrue(seen.get(0).contains("payload"));
		assertFalse(file.exists());
	}

	private File[] tracked() {
		File[] files = new File(AppPaths.filesDir, "Track").listFiles();
		// listFiles returns null when the Track folder does not exist, which becomes an empty
		// array here.
		return files == null ? new File[0] : files;
	}

	@Test
	public void trackingKeepsItsRequestUntilAnOkAndSendsAKeptOneAgain() throws Exception {
		CydeNiaCallbackContext cb = callback();
		PriorityTaskScheduler.getInstance().submit(new TrackingPostRequest(cb, base + "/track", null, "event=1", 1, false, 5,
				true, null, 0, "UTF-8"));
		// The server answers 500, and the request body is kept in a file under Track.
		assertEquals(500, answer(cb).getJSONObject("message").getInt("stateCode"));
		assertEquals("event=1", FileUtils.readString(tracked()[0]));
		// The file is removed so that the next step finds only its own kept file.
		FileUtils.delete(tracked()[0]);

		cb = callback();
		PriorityTaskScheduler.getInstance().submit(new TrackingGetRequest(cb, base + "/track?e=2", null, 1, false, 5, null, 0, "UTF-8"));
		answer(cb);
		File kept = tracked()[0];
		// A kept GET stores its URL, query included.
		assertEquals(base + "/track?e=2", FileUtils.readString(kept));

		trackStatus = 200;
		// Rebuilt from the kept file; its answer still needs a callback, which is set before
		// submitting.
		TrackingGetRequest again = new TrackingGetRequest(kept, 0, 0);
		again.callback = cb = callback();
		PriorityTaskScheduler.getInstance().submit(again);
		assertEquals(200, answer(cb).getJSONObject("message").getInt("stateCode"));
		assertEquals(0, tracked().length);
		// The first POST, the GET and this resend make 3 requests; the 200 answer removed the kept
		// file.
		assertEquals(3, seen.size());

		trackStatus = 500;
		cb = callback();
		PriorityTaskScheduler.getInstance().submit(new TrackingPostRequest(cb, base + "/track", null, "event=3", 1, false, 5,
				false, null, 0, "UTF-8"));
		answer(cb);
		assertEquals("an untracked request keeps no file", 0, tracked().length);
	}

	@Test
	public void cacheStartDropsFilesUnusedForTheEffectiveTime() throws Exception {
		File old = mkParent(new File(AppPaths.cacheDir, "img/old.png"));
		File fresh = new File(AppPaths.cacheDir, "img/fresh.png");
		FileUtils.writeString(old, "o", false);
		FileUtils.writeString(fresh, "f", false);
		// Eight days old by modification time, while fresh.png has just been written.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		CacheManager.resetInstance();
		// Starting a new instance runs the cleanup that drops old.png and keeps fresh.png.
		CacheManager.getInstance();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
