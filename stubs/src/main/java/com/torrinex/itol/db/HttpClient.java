// Stand-in for the host application's class com.torrinex.itol.db.HttpClient (the host is not in this repo).
package com.torrinex.itol.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP requests with HttpURLConnection.
 */
public final class HttpClient {

	private static final Logger log = Logger.getLogger("HttpClient");

	private HttpClient() {
	}

	/**
	 * Base64 of "user:password" in UTF-8, the value after "Authorization: Basic ".
	 */
	public static String makeBasicAuthenticationHeader(String user, String password) throws UnsupportedEncodingException {
		String userPassword = Default.value(user) + ":" + Default.value(password);
		return Base64.getEncoder().encodeToString(userPassword.getBytes("UTF-8"));
	}

	/**
	 * Sends the request on the executor. The future always completes normally: HTTP errors with
	 * their status, transport failures with status 0 (see HttpResponse).
	 *
	 * @param headers "Key: value" strings
	 * @param text request body sent as UTF-8, or null for none
	 * @param cb progress of receiving the body, may be null
	 */
	public static CompletableFuture<HttpResponse> sendAsync(String url, String method, String[] headers, String text,
			ProgressCallback cb, Executor executor) {
		return CompletableFuture.supplyAsync(() -> send(url, method, headers, text, cb), executor);
	}

	private static HttpResponse send(String url, String method, String[] headers, String text, ProgressCallback cb) {
		HttpResponse resp = new HttpResponse();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			for (String header : headers != null ? headers : new String[0]) {
				int p = header.indexOf(':');
				conn.setRequestProperty(p >= 0 ? header.substring(0, p).trim() : header.trim(), p >= 0 ? header.substring(p + 1).trim() : "");
			}
			if (text != null) {
				byte[] body = text.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			resp.status = conn.getResponseCode();
			if (resp.status / 100 != 2) {
				String reason = Default.value(conn.getResponseMessage());
				resp.errorMessage = reason.isEmpty() ? "HTTP " + resp.status : reason;
			}
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) {
					String key = canonical(e.getKey());
					e.getValue().forEach(v -> resp.headers.add(key + ": " + v));
				}
			}
			InputStream in = resp.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				if (cb != null && conn.getContentLengthLong() > 0) {
					cb.setTotal(conn.getContentLengthLong());
				}
				try (InputStream is = in) {
					String contentType = Default.value(conn.getContentType()).toLowerCase(Locale.ROOT);
					if (isText(contentType)) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						copy(is, bytes, cb);
						resp.content = new String(bytes.toByteArray(), charsetOf(contentType));
					}
					else {
						resp.file = Files.createTempFile("http", ".tmp").toFile();
						try (OutputStream out = Files.newOutputStream(resp.file.toPath())) {
							copy(is, out, cb);
						}
					}
				}
			}
		}
		catch (IOException | RuntimeException e) {
			log.log(Level.FINE, method + " " + url + " failed", e);
			resp.status = 0;
			resp.errorMessage = e.toString();
		}
		finally {
			if (cb != null) {
				cb.setFinished();
			}
		}
		if (log.isLoggable(Level.FINE)) {
			log.fine(method + " " + url + " -> " + resp.status);
		}
		return resp;
	}

	/** "content-type" gives "Content-Type". */
	private static String canonical(String key) {
		StringBuilder sbuf = new StringBuilder(key.toLowerCase(Locale.ROOT));
		for (int i = 0; i < sbuf.length(); i++) {
			if (i == 0 || sbuf.charAt(i - 1) == '-') {
				sbuf.setCharAt(i, Character.toUpperCase(sbuf.charAt(i)));
			}
		}
		return sbuf.toString();
	}

	/** No content type counts as text, so an empty 204 response gives content "". */
	private static boolean isText(String contentType) {
		return contentType.isEmpty() || contentType.startsWith("text/") || contentType.contains("json") || contentType.contains("xml")
				|| contentType.contains("javascript") || contentType.contains("x-www-form-urlencoded");
	}

	private static Charset charsetOf(String contentType) {
		int p = contentType.indexOf("charset=");
		if (p >= 0) {
			String name = contentType.substring(p + 8).split("[;\\s]")[0].replace("\"", "");
			try {
				return Charset.forName(name);
			}
			catch (RuntimeException e) {
				log.warning("Unknown charset " + name + ", use UTF-8");
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static void copy(InputStream in, OutputStream out, ProgressCallback cb) throws IOException {
		byte[] buf = new byte[16 * 1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
			if (cb != null) {
				cb.incrProgress(len);
			}
		}
	}
}
