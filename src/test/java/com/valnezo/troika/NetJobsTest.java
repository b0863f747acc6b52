package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valnezo.troika.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 7 and 8: downloads and HTTP requests against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
	private HttpServer server;
	/**
	 * Scheme, host and real port of the running server, with no trailing slash; paths such as
	 * "/big" are appended to it.
	 */
	private String base;
	/** "METHOD /path?query body" of each request. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void start() throws Exception {
		// Drops calls recorded by an earlier test before the activity is built.
		NativeEngine.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Port 0 lets the system pick a free port; the chosen one is read back into base once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is read whole before answering, so POST and multipart bodies show up in the
			// recorded text; a GET's body is empty, which leaves a trailing space as in "GET
			// /get?a=1 ".
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			String path = exchange.getRequestURI().getPath();
			// "/big" answers 3000 zero bytes, "/err" the text "gone", and any other path "ok".
			byte[] answer = path.equals("/big") ? new byte[3000] : (path.equals("/err") ? "gone" : "ok").getBytes("UTF-8");
			// The fixed length is sent up front, 3000 for "/big" and 2 for "ok"; "/err" gets
			// status 404, the rest 200.
			exchange.sendResponseHeaders(path.equals("/err") ? 404 : 200, answer.length);
			// Closing the response stream finishes the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Cleared again after setup so calls made while the activity starts don't show up in the
		// tests' call lists.
		NativeEngine.clear();
	}

	@After
	public void stop() {
		// Stops at once, with no grace period for open exchanges.
		server.stop(0);
	}

	/** Waits (bounded) for a native call made on another thread, running posted main-thread work. */
	private static NativeEngine.Call waitFor(String name, int count) throws Exception {
		// At most 500 rounds of 10 ms, about five seconds, before giving up.
		for (int i = 0; i < 500 && NativeEngine.calls(name).size() < count; i++) {
			// Runs work posted to the main looper, where callbacks to NativeEngine may be made.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		List<NativeEngine.Call> calls = NativeEngine.calls(name);
		// count is one-based, so count 2 gives the second call; null when too few arrived, which
		// String.valueOf turns into "null" so the assertion fails instead of throwing.
		return calls.size() < count ? null : calls.get(count - 1);
	}

	@Test
	public void downloadJob() throws Exception {
		File file = new File(FilesManager.getInternalMemoryPath() + "big.bin");
		FileDownloadManager.downloadFile(base + "/big", file.getPath(), "7");
		assertEquals("downloadCompleted(7)", String.valueOf(waitFor("downloadCompleted", 1)));
		assertEquals(3000, file.length());
		List<NativeEngine.Call> progress = NativeEngine.calls("setDownloadingProgress");
		// More than one progress call, the last at 100, shows progress was reported during the
		// transfer.
		assertTrue(progress.size() > 1);
		assertEquals("setDownloadingProgress(7, 100)", progress.get(progress.size() - 1).toString());
		// the name taken from the server address goes to the chosen storage folder
		FileDownloadManager.downloadFile(base + "/named.bin", "internal/extract_file_name_from_server_name", "9");
		// The second completion is awaited, since the one for job 7 is still in the list.
		assertEquals("downloadCompleted(9)", String.valueOf(waitFor("downloadCompleted", 2)));
		// The server's "ok" body is 2 bytes.
		assertEquals(2, new File(FilesManager.getInternalMemoryPath() + "named.bin").length());
		assertTrue(FileDownloadManager.getFreeSpace(FilesManager.getInternalMemoryPath()) > 0);
	}

	@Test
	public void downloadWithNoServerFails() throws Exception {
		// Binding port 0 and closing the socket leaves a port with nothing listening, so the
		// download's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		String path = FilesManager.getInternalMemoryPath() + "none.bin";
		FileDownloadManager.downloadFile("http://127.0.0.1:" + port + "/none.bin", path, "8");
		assertEquals("downloadFailed(8)", String.valueOf(waitFor("downloadFailed", 1)));
		// A failed download leaves no file at the target path.
		assertFalse(new File(path).exists());
		assertTrue(NativeEngine.calls("downloadCompleted").isEmpty());
	}

	@Test
	public void httpRequestsReachServerAndNative() throws Exception {
		// The query is passed apart from the URL and appended to it: the server sees "/get?a=1".
		HttpManager.executeRequest(1, base + "/get", "?a=1", "");
		// The reported body carries a trailing "\n" the server never sent; it answered "ok" alone.
		assertEquals("dispatchHttpResponse(1, ok\n, 200)", String.valueOf(waitFor("dispatchHttpResponse", 1)));
		// An empty query with a body gives a POST whose body arrives as "x=1&y=2".
		HttpManager.executeRequest(2, base + "/post", "", "x=1&y=2");
		assertEquals("dispatchHttpResponse(2, ok\n, 200)", String.valueOf(waitFor("dispatchHttpResponse", 2)));
		HttpManager.executeRequest(3, base + "/err", "", "");
		// A 404 still reaches dispatchHttpResponse with its body and status.
		assertEquals("dispatchHttpResponse(3, gone\n, 404)", String.valueOf(waitFor("dispatchHttpResponse", 3)));
		// Requests reach the server in call order, since each test step waits for the previous
		// response.
		assertEquals("[GET /get?a=1 , POST /post x=1&y=2, GET /err ]", requests.toString());

		File up = new File(FilesManager.getInternalMemoryPath() + "up.txt");
		Files.write(up.toPath(), "DATA".getBytes("UTF-8"));
		// Cleared so the upload is request 0.
		requests.clear();
		// Fields and files are given as "name=value" strings; the file part is named by the path's
		// last segment, "up.txt".
		HttpManager.executeUploadRequest(4, base + "/up", "?u=1", "name=joe", "file=" + up.getPath());
		// Uploads report the body with "\r\n" where plain requests had "\n".
		assertEquals("dispatchHttpResponse(4, ok\r\n, 200)", String.valueOf(waitFor("dispatchHttpResponse", 4)));
		String request = requests.get(0);
		// The multipart body follows the query directly, opening with a boundary line that starts
		// "--".
		assertTrue(request, request.startsWith("POST /up?u=1 --"));
		assertTrue(request, request.contains("name=\"name\"\r\n\r\njoe\r\n--"));
		assertTrue(request, request.contains("name=\"file\"; filename=\"up.txt\"\r\nContent-Transfer-Encoding: binary\r\n\r\nDATA\r\n--"));
		// The body ends with the closing boundary's "--" and CRLF.
		assertTrue(request, request.endsWith("--\r\n"));
	}

	@Test
	public void uploadsWithoutFilesOrFieldsOrWithEmptyValues() throws Exception {
		File up = new File(FilesManager.getInternalMemoryPath() + "up.txt");
		Files.write(up.toPath(), "DATA".getBytes("UTF-8"));
		// "name=" yields a part with an empty value; the files argument is empty here, and the
		// fields argument is empty in the next call.
		HttpManager.executeUploadRequest(1, base + "/a", "", "name=&x=1", "");
		assertEquals("dispatchHttpResponse(1, ok\r\n, 200)", String.valueOf(waitFor("dispatchHttpResponse", 1)));
		HttpManager.executeUploadRequest(2, base + "/b", "", "", "file=" + up.getPath());
		assertEquals("dispatchHttpResponse(2, ok\r\n, 200)", String.valueOf(waitFor("dispatchHttpResponse", 2)));
		// JUnit builds a new instance per test, so the list is fresh and indices 0 and 1 are these
		// two uploads.
		String fields = requests.get(0), files = requests.get(1);
		assertTrue(fields, fields.contains("name=\"name\"\r\n\r\n\r\n--") && fields.contains("name=\"x\"\r\n\r\n1\r\n--"));
		assertTrue(files, files.contains("filename=\"up.txt\"\r\nContent-Transfer-Encoding: binary\r\n\r\nDATA\r\n--"));
	}
}
