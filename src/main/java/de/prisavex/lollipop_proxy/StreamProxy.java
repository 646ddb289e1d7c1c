/*
 * Runs a loopback HTTP proxy on one background thread: init binds a server socket on an OS-chosen
 * port and builds the HTTP client, start launches run, and stop ends it, so calls must come in
 * that order. run accepts clients one at a time; readRequest takes the request path minus its
 * leading slash as the upstream URL, download fetches it with stored cookies attached, and
 * processRequest relays status, headers and body before closing the socket. Set-Cookie headers
 * from responses fill cookieStore, which later downloads draw on. Master playlists are rewritten
 * to route absolute links back through the proxy, and subtitle fragments are trimmed to their XML
 * and handed to the listener.
 */
package de.prisavex.lollipop_proxy;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public enum StreamProxy implements Runnable {
	/**
	 * The single constant makes the proxy one shared instance, so every field is shared by callers
	 * of init, start and stop and by the proxy thread.
	 */
	INSTANCE;

	// The port
	private int port = 0;

	// The log tag.
	private static final String LOG_TAG = StreamProxy.class.getName();

	/**
	 * Receives the trimmed text of each Fragments(qpc_ response; while null, fragments are only
	 * relayed.
	 */
	private ProxySubtitleListener listener;

	// The server socket.
	private ServerSocket socket;

	// The HTTP client.
	private DefaultHttpClient http;

	// The proxy thread.
	private Thread thread;

	/**
	 * Scratch list that download refills on each request with the cookies matching the current
	 * origin.
	 */
	private ArrayList<Cookie> relevantCookies = new ArrayList<Cookie>();
	/**
	 * Keeps cookies parsed from upstream Set-Cookie headers across requests, so a later download
	 * to a matching host and path sends them back.
	 */
	private BasicCookieStore cookieStore = new BasicCookieStore();

	// Whether the proxy is running
	private volatile boolean isRunning = true;

	/**
	 * One 8 KiB buffer for every relay loop; sharing it works because requests are handled one
	 * after another on the proxy thread.
	 */
	byte[] transferBuffer = new byte[8 * 1024];
	/**
	 * The same browser-compatible spec parses incoming Set-Cookie headers and matches and formats
	 * outgoing Cookie headers, so both sides agree on cookie rules.
	 */
	CookieSpecBase cookieSpec = new BrowserCompatSpec();

	/**
	 * Zero until init succeeds, then the port the OS assigned; processRequest also uses it to
	 * build rewritten playlist URLs.
	 */
	public int getPort() {
		return port;
	}

	public void setSubtitleListener(ProxySubtitleListener listener) {
		this.listener = listener;
	}

	/**
	 * Binds the server socket and creates the HttpClient. <br />
	 * Returns whether the initialization succeeded.
	 */
	public boolean init() {
		boolean result = false;
		// A second call while the socket exists does nothing and returns false.
		if (socket == null) {
			try {
				// Create a server socket on localhost, on a port picked by the OS
				socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));

				// 5 second timeout
				socket.setSoTimeout(5000);
				// Port 0 asks the OS for any free port, so the actual number is read back here.
				this.port = socket.getLocalPort();
				Log.d(LOG_TAG, "port " + this.port + " obtained");

				// Connection and socket timeouts for the outgoing requests.
				HttpParams params = new BasicHttpParams();
				// Upstream requests get 20 s to connect and 10 s per read.
				HttpConnectionParams.setConnectionTimeout(params, 20000);
				HttpConnectionParams.setSoTimeout(params, 10000);

				// Create the HttpClient
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Only the plain http scheme is registered, and the single-connection manager fits
				// the proxy serving one request at a time.
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
				http = new DefaultHttpClient(mgr, params);
				result = true;

			} catch (UnknownHostException e) {
				Log.e(LOG_TAG, "Error initializing server", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error initializing server", e);
			}
		}
		return result;
	}

	/**
	 * The proxy loops and handles requests in a background thread. <br />
	 * Call stop to end the thread.
	 */
	public void start() {
		// init must have succeeded first, since run accepts on this socket.
		if (socket == null) {
			throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
		}
		// Reset to true so the proxy can be started again after stop.
		isRunning = true;
		thread = new Thread(StreamProxy.this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Kills the proxy thread.
	 */
	public void stop() {
		// The flag is cleared before the interrupt because run only checks isRunning; accept wakes
		// at least every 5 s through the socket timeout, and the relay loops also check the flag.
		isRunning = false;
		if (thread == null) {
			throw new IllegalStateException("Cannot stop proxy; it has not been started.");
		}
		thread.interrupt();
		try {
			// Waits at most 5 s, so the thread may still be finishing when stop returns.
			thread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * While the proxy is running it accepts client connections, reads the request line
	 * and forwards the request to the real server, writing the response back to the client.
	 */
	@Override
	public void run() {
		Log.d(LOG_TAG, "running");
		// Clients are served one at a time, so a long stream holds off the next accept until it
		// ends.
		while (isRunning) {
			try {
				// Wait for a client connection.
				Socket client = socket.accept();
				if (client != null) {
					Log.d(LOG_TAG, "client connected");
					HttpRequest request = readRequest(client);
					processRequest(request, client);
				}
			} catch (SocketTimeoutException e) {
				// Accept timed out; keep waiting
			} catch (Exception e) {
				// A failure while handling one client is logged and the loop keeps accepting.
				Log.d(LOG_TAG, "Error connecting to client: " + e.getMessage());
			}

		}
		Log.d(LOG_TAG, "Proxy interrupted. Shutting down.");
	}

	/**
	 * Reads only the request line; headers and body are ignored. Returns null on a read error, an
	 * early close, or fewer than two tokens, and processRequest then just closes the socket.
	 */
	private HttpRequest readRequest(Socket client) {
		HttpRequest request = null;
		InputStream is;
		String firstLine;
		try {
			is = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);

			// The request line is the first line
			firstLine = reader.readLine();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error parsing request", e);
			return request;
		}

		if (firstLine == null) {
			Log.i(LOG_TAG, "Proxy client closed connection without a request.");
			return request;
		}

		StringTokenizer st = new StringTokenizer(firstLine);
		if (st.countTokens() < 2) {
			return request;
		}
		String method = st.nextToken();
		String uri = st.nextToken();
		Log.d(LOG_TAG, uri);
		uri = uri.substring(1);
		Log.d(LOG_TAG, uri);
		request = new BasicHttpRequest(method, uri);
		return request;
	}

	/**
	 * Never returns null: the 500 response is kept unless execute succeeds, and any failure is
	 * only logged.
	 */
	private HttpResponse download(String url) {
		Log.d(LOG_TAG, String.format("try starting download %s", url));
		Uri source = Uri.parse(url);
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 500, "Proxy server error");
		try {
			URI uri = new URI(url);
			// When java.net.URI yields no host, the host and port parsed by Android's Uri are
			// written into its private fields through reflection so HttpGet still has a target.
			if (uri.getHost() == null) {
				Field host = URI.class.getDeclaredField("host");
				host.setAccessible(true);
				host.set(uri, source.getHost());
				Field uriPort = URI.class.getDeclaredField("port");
				uriPort.setAccessible(true);
				uriPort.set(uri, source.getPort());
			}
			int port;
			// A URL without an explicit port is treated as port 80 for cookie matching.
			if (source.getPort() < 0) {
				port = 80;
			} else {
				port = source.getPort();
			}

			boolean secure = "https".equals(source.getScheme());
			// The cookie path is the request path up to its last slash: "/a/b/master.m3u8" gives
			// "/a/b".
			CookieOrigin origin = new CookieOrigin(source.getHost(), port, source.getPath().substring(0, source.getPath().lastIndexOf("/")), secure);
			Date now = new Date();
			HttpGet get = new HttpGet(uri);
			// Expired cookies are removed first so only live ones can be sent.
			cookieStore.clearExpired(now);
			relevantCookies.clear();
			for (Cookie cookie : cookieStore.getCookies()) {
				if (cookieSpec.match(cookie, origin)) {
					relevantCookies.add(cookie);
				}
			}
			if (relevantCookies.size() > 0) {
				// setHeader replaces any Cookie header set earlier, so the last formatted header
				// is the one sent.
				for (Header cookieheader : cookieSpec.formatCookies(relevantCookies)) {
					get.setHeader(cookieheader);
					Log.d(LOG_TAG, "Cookie sent");
				}
			}
			try {
				Log.d(LOG_TAG, "starting download");

				response = http.execute(get);

				Log.d(LOG_TAG, "downloaded");
			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, "Error downloading", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error downloading", e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Fetches the URL, relays status and headers, then picks the body handling from the URL:
	 * playlist rewrite, subtitle trim, or verbatim copy. The client socket is always closed at the
	 * end, so each connection serves one request.
	 */
	private void processRequest(HttpRequest request, Socket client) throws IllegalStateException, IOException {
		if (request == null) {
			client.close();
			return;
		}
		Log.d(LOG_TAG, "processing");
		String url = request.getRequestLine().getUri();

		HttpResponse response = download(url);
		if (response == null) {
			client.close();
			return;
		}
		Log.d(LOG_TAG, "downloading...");

		InputStream data = null;
		OutputStream output = null;
		try {
			try {
				// The entity stream is read only once, after the header text has been built.
				data = response.getEntity().getContent();
				Log.d(LOG_TAG, "reading headers");
				StringBuilder httpString = new StringBuilder();
				// Status line and headers are rebuilt as text, each line ended with "\n".
				httpString.append(response.getStatusLine().toString());
				httpString.append("\n");

				Uri source = Uri.parse(url);
				int port;
				if (source.getPort() < 0) {
					port = 80;
				} else {
					port = source.getPort();
				}
				boolean secure = "https".equals(source.getScheme());
				// Computed as in download, so cookies stored from this response match later
				// requests for the same host and directory.
				CookieOrigin origin = new CookieOrigin(source.getHost(), port, source.getPath().substring(0, source.getPath().lastIndexOf("/")), secure);

				for (Header h : response.getAllHeaders()) {
					String name = h.getName();
					String value = h.getValue();
					if ("Set-Cookie".equalsIgnoreCase(name)) {
						// Rebuilt under the canonical name because the name may have arrived in
						// any letter case.
						BasicHeader bh = new BasicHeader("Set-Cookie", h.getValue());
						try {
							for (Cookie cookie : cookieSpec.parse(bh, origin)) {
								cookieStore.addCookie(cookie);
							}
						} catch (MalformedCookieException e) {
							Log.d(LOG_TAG, "PROXY", e);
						}

					}
					// the entity is read de-chunked, so the chunked header is not passed on
					if (!"Transfer-Encoding".equalsIgnoreCase(name)) {
						httpString.append(name).append(": ").append(value).append("\n");
					}
				}
				// The empty line ends the header block before the body.
				httpString.append("\n");
				Log.d(LOG_TAG, "headers done");
				output = client.getOutputStream();
				Log.d(LOG_TAG, "writing to client");
				if (url.contains("master.m3u8")) {
					ByteArrayOutputStream bos = null;
					ByteArrayInputStream bis = null;
					BufferedReader brin = new BufferedReader(new InputStreamReader(data));
					try {
						bos = new ByteArrayOutputStream();
						byte[] newLine = System.getProperty("line.separator").getBytes();
						long totalLength = 0;
						String line;
						// The whole playlist is buffered so the Content-Length header can be
						// corrected before any body byte is sent.
						while (isRunning && ((line = brin.readLine()) != null)) {
							// route absolute playlist URLs through the proxy
							if (line.startsWith("http://")) {
								line = String.format("http://127.0.0.1:%d/%s", getPort(), line);
							}
							byte[] bytes = line.getBytes();

							bos.write(bytes, 0, bytes.length);
							bos.write(newLine);
							// Counts each line's bytes in the default charset plus the separator,
							// matching what bos holds.
							totalLength += bytes.length + newLine.length;
						}
						bis = new ByteArrayInputStream(bos.toByteArray());
						// need to reset content-length header, if there is one
						Pattern p = Pattern.compile("Content-Length: \\d+", Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(httpString);
						if (m.find()) {
							httpString.replace(m.start(), m.end(), "Content-Length: " + totalLength);
						}

						byte[] buffer = httpString.toString().getBytes();
						output.write(buffer, 0, buffer.length);

						// Read the rest of the data
						// write directly to client
						int readBytes = -1;
						// Checking isRunning lets stop cut the relay short mid-body.
						while (isRunning && ((readBytes = bis.read(transferBuffer, 0, transferBuffer.length)) != -1)) {
							output.write(transferBuffer, 0, readBytes);
						}
						Log.d(LOG_TAG, "writing to client total bytes: " + totalLength);

					} catch (Exception e) {
						Log.e("", e.getMessage(), e);
					} finally {
						// Once the data has finished streaming, close the stream
						if (brin != null)
							brin.close();
						if (bos != null)
							bos.close();
						if (bis != null)
							bis.close();
					}
				} else if (url.contains("Fragments(qpc_")) {
					ByteArrayOutputStream bos = null;
					ByteArrayInputStream bis = null;
					BufferedReader brin = new BufferedReader(new InputStreamReader(data));
					try {
						bos = new ByteArrayOutputStream();
						byte[] newLine = System.getProperty("line.separator").getBytes();
						long totalLength = 0;
						String line;
						// Lines are dropped until one contains "<?xml"; on that line the text
						// before the declaration is cut off too.
						boolean skip = true;
						StringBuffer subs = new StringBuffer();
						while (isRunning && ((line = brin.readLine()) != null)) {
							// drop everything before the XML declaration
							if (line.contains("<?xml")) {
								skip = false;
								line = line.substring(line.indexOf("<?xml"));
							}
							if (!skip) {
								// subs joins the kept lines with no separators, unlike the bytes
								// sent to the client.
								subs.append(line);
								byte[] bytes = line.getBytes();
								bos.write(bytes, 0, bytes.length);
								bos.write(newLine);
								totalLength += bytes.length + newLine.length;
							}

						}
						bis = new ByteArrayInputStream(bos.toByteArray());
						// need to reset content-length header, if there is one
						Pattern p = Pattern.compile("Content-Length: \\d+", Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(httpString);
						if (m.find()) {
							httpString.replace(m.start(), m.end(), "Content-Length: " + totalLength);
						}

						byte[] buffer = httpString.toString().getBytes();
						output.write(buffer, 0, buffer.length);

						// Read the rest of the data
						// write directly to client
						int readBytes = -1;
						while (isRunning && ((readBytes = bis.read(transferBuffer, 0, transferBuffer.length)) != -1)) {
							output.write(transferBuffer, 0, readBytes);
						}
						Log.d(LOG_TAG, "writing to client total bytes: " + totalLength);
						// The listener runs on the proxy thread after the body has been written,
						// so a slow handler delays the next client.
						if (listener != null) {
							listener.handleSubtitle(subs.toString());
						}
					} catch (Exception e) {
						Log.e("", e.getMessage(), e);
					} finally {
						// Once the data has finished streaming, close the stream
						if (brin != null)
							brin.close();
						if (bos != null)
							bos.close();
						if (bis != null)
							bis.close();
					}
				}
				else {
					// Any other URL is copied unchanged, so the upstream headers, Content-Length
					// included, stay valid.
					long start = System.currentTimeMillis();

					byte[] buffer = httpString.toString().getBytes();
					output.write(buffer, 0, buffer.length);

					// Read the rest of the data
					// write directly to client
					int readBytes = -1;
					// Stream the bytes to the client without modifying them.
					long total = 0;
					// Ends at end of stream or as soon as stop clears isRunning.
					while (isRunning && ((readBytes = data.read(transferBuffer, 0, transferBuffer.length)) != -1)) {
						total += readBytes;
						output.write(transferBuffer, 0, readBytes);
					}
					Log.d(LOG_TAG, "writing to client total bytes: " + total + " time: " + (System.currentTimeMillis() - start));
				}

				// Flush and close the socket
				output.flush();
			} catch (Exception e) {
				Log.d("", "Error downloading " + url);
			}
		} finally {
			// Once the data has finished streaming, close the streams and the socket;
			// a body left unread drops its upstream connection, as closing would read it to its end
			if (data instanceof ConnectionReleaseTrigger)
				((ConnectionReleaseTrigger) data).abortConnection();
			if (data != null)
				data.close();
			if (output != null)
				output.close();
			// Closed in every path, including after errors.
			client.close();
		}
	}

}
