package de.prisavex.lollipop_proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
	private static final String NL = System.getProperty("line.separator");
	private static final byte[] SEGMENT = { 'T', 'S', 0, '\r', '\n', (byte) 0xff, 0, 'x' };

	private static ServerSocket upstream;
	private static volatile String lastCookie;
	private static volatile String subtitle;

	@BeforeClass
	public static void startProxyAndUpstream() throws IOException {
		upstream = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			while (!upstream.isClosed()) {
				try (Socket s = upstream.accept()) {
					answer(s);
				} catch (IOException e) {
					// the proxy went away mid-answer, or the server is closed
				}
			}
		});
		server.setDaemon(true);
		server.start();

		assertTrue(StreamProxy.INSTANCE.init());
		StreamProxy.INSTANCE.setSubtitleListener(text -> subtitle = text);
		StreamProxy.INSTANCE.start();
	}

	@AfterClass
	public static void stopAll() throws IOException {
		StreamProxy.INSTANCE.stop();
		upstream.close();
	}

	/**
	 * The test's upstream: reads the request head, keeps its Cookie header and answers by path;
	 * under /chunked/ it sends the body chunked, under /lower/ with a lower-case length header.
	 */
	private static void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String path = in.readLine().split(" ")[1];
		lastCookie = null;
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
			if (h.toLowerCase().startsWith("cookie:")) {
				lastCookie = h.substring(7).trim();
			}
		}
		String status = "200 OK", extra = "";
		byte[] body;
		if (path.endsWith("seg.ts")) {
			status = "206 Partial Content";
			extra = "X-Upstream: seg\r\n";
			body = SEGMENT;
		} else if (path.endsWith("master.m3u8")) {
			body = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://127.0.0.1:" + upstream.getLocalPort()
					+ "/hls/low.m3u8\nhigh/index.m3u8\n").getBytes(StandardCharsets.ISO_8859_1);
		} else if (path.contains("Fragments(qpc_")) {
			body = "moof\u0000\u0001mdat\n\u0002\u0003<?xml version=\"1.0\"?>\n<tt><p>Hello</p></tt>\n"
					.getBytes(StandardCharsets.ISO_8859_1);
		} else if (path.endsWith("endless")) {
			body = null;
		} else if (path.endsWith("login")) {
			extra = "Set-Cookie: session=abc\r\n";
			body = new byte[0];
		} else {
			body = "ok".getBytes(StandardCharsets.ISO_8859_1);
		}
		boolean chunked = path.contains("/chunked/");
		String length = chunked ? "Transfer-Encoding: chunked" : (path.contains("/lower/") ? "content-length: " : "Content-Length: ")
				+ (body == null ? 1L << 40 : body.length);
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\n" + extra + length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		while (body == null) {
			out.write(new byte[8192]);
		}
		if (chunked) {
			out.write((Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write(body);
		if (chunked) {
			out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		out.flush();
	}

	/** Requests the upstream path through the proxy and returns all bytes of its answer. */
	private static byte[] fetch(String url) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), StreamProxy.INSTANCE.getPort())) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(("GET /" + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				all.write(buffer, 0, n);
			}
			return all.toByteArray();
		}
	}

	private static String up(String path) {
		return "http://127.0.0.1:" + upstream.getLocalPort() + path;
	}

	private static String head(byte[] response) {
		String text = new String(response, StandardCharsets.ISO_8859_1);
		return text.substring(0, text.indexOf("\n\n") + 1);
	}

	private static String body(byte[] response) {
		String text = new String(response, StandardCharsets.ISO_8859_1);
		return text.substring(text.indexOf("\n\n") + 2);
	}

	/** A host with an underscore, as media_cdn.local in src/test/resources/hosts, keeps its port. */
	@Test
	public void relaysStatusHeadersAndBodyUnchanged() throws IOException {
		for (String url : new String[] { up("/a/seg.ts"), "http://media_cdn.local:" + upstream.getLocalPort() + "/a/seg.ts" }) {
			byte[] response = fetch(url);
			String head = head(response);
			assertTrue(head, head.startsWith("HTTP/1.1 206 Partial Content\n"));
			assertTrue(head, head.contains("\nX-Upstream: seg\n"));
			assertArrayEquals(SEGMENT, body(response).getBytes(StandardCharsets.ISO_8859_1));
		}
		// the body goes on de-chunked, so the chunked header must not
		byte[] response = fetch(up("/chunked/seg.ts"));
		assertFalse(head(response), head(response).contains("chunked"));
		assertArrayEquals(SEGMENT, body(response).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A rewritten body goes with its new length, or with none where upstream sent it chunked. */
	private static void assertHeadFits(String dir, String body, byte[] response) {
		String head = head(response);
		assertFalse(head, head.contains("chunked"));
		assertEquals(head, !dir.equals("/chunked/"), head.contains("\nContent-Length: " + body.length() + "\n"));
	}

	@Test
	public void routesMasterPlaylistUrlsThroughTheProxy() throws IOException {
		String expected = "#EXTM3U" + NL + "#EXT-X-STREAM-INF:BANDWIDTH=1" + NL
				+ "http://127.0.0.1:" + StreamProxy.INSTANCE.getPort() + "/" + up("/hls/low.m3u8") + NL
				+ "high/index.m3u8" + NL;
		for (String dir : new String[] { "/hls/", "/lower/", "/chunked/" }) {
			byte[] response = fetch(up(dir + "master.m3u8"));
			assertEquals(expected, body(response));
			assertHeadFits(dir, expected, response);
		}
	}

	@Test
	public void cutsSubtitlesFromFragmentsForTheListener() throws IOException {
		String expected = "<?xml version=\"1.0\"?>" + NL + "<tt><p>Hello</p></tt>" + NL;
		for (String dir : new String[] { "/ss/", "/lower/", "/chunked/" }) {
			subtitle = null;
			byte[] response = fetch(up(dir + "QualityLevels(1)/Fragments(qpc_en=0)"));
			assertEquals(expected, body(response));
			assertHeadFits(dir, expected, response);
			assertEquals("<?xml version=\"1.0\"?><tt><p>Hello</p></tt>", subtitle);
		}
	}

	/** The proxy's own store: a cookie without Path set under /c/d/ goes with requests under /c/. */
	@Test
	public void sendsStoredCookiesToMatchingPathsOnly() throws IOException {
		fetch(up("/c/d/login"));
		fetch(up("/other/page"));
		assertNull(lastCookie);
		fetch(up("/c/next"));
		assertEquals("session=abc", lastCookie);
	}

	@Test
	public void closesFailedConnectionsAndKeepsServing() throws IOException {
		new Socket(InetAddress.getLoopbackAddress(), StreamProxy.INSTANCE.getPort()).close();
		int refused;
		try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			refused = closed.getLocalPort();
		}
		assertEquals(0, fetch("http://127.0.0.1:" + refused + "/a/seg.ts").length);
		assertEquals("ok", body(fetch(up("/after/error"))));
		// a player that leaves an endless stream must not keep the proxy reading it
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), StreamProxy.INSTANCE.getPort())) {
			s.getOutputStream().write(("GET /" + up("/live/endless") + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			s.getInputStream().read(new byte[4096]);
		}
		assertEquals("ok", body(fetch(up("/after/leaving"))));
	}

	@Test
	public void servesAgainAfterStopAndStart() throws IOException {
		StreamProxy.INSTANCE.stop();
		StreamProxy.INSTANCE.start();
		assertEquals("ok", body(fetch(up("/after/restart"))));
	}
}
