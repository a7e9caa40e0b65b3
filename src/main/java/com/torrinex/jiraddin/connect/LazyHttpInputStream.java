/*
 * Defers an HTTP GET until the first read, skip, available, reset or metadata query, each of which
 * goes through ensureOpen. The first such call connects with the stored headers, requires a 200
 * response and caches the body stream for later calls. A failed connect reads the error body into
 * the exception and disconnects. close drains what is left of the body before closing the stream
 * and disconnecting.
 */
package com.torrinex.jiraddin.connect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InputStream that is connected to the HTTP request on first access.
 */
public class LazyHttpInputStream extends ContentStream {
	
	private String[] headers;
	private String url;
	private InputStream istream;
	private HttpURLConnection conn;
	
	public LazyHttpInputStream(String url, String authHeader) {
		super();
		this.url = url;
		// Each entry is a "key: value" string, split at the first colon by
		// JiraConnection.setHeaders.
		this.headers = new String[] {authHeader, "Accept: */*"};
	}
	
	@Override
	public long getContentLength() {
		// Stays -1 if connecting fails; getContentLengthLong also gives -1 when the server sends
		// no length.
		long ret = -1;
		try {
			ensureOpen();
			ret = conn.getContentLengthLong();
		}
		catch (IOException e) {
		}
		return ret;
	}
	
	@Override
	public String getContentType() {
		String ret = "";
		try {
			ensureOpen();
			ret = conn.getContentType();
		}
		catch (IOException e) {
		}
		return ret;
	}
	
	private InputStream ensureOpen() throws IOException {
		// istream is set only after a 200 response, so after a failure it stays null and the next
		// call tries to connect again.
		if (istream != null) return istream;
		conn = (HttpURLConnection)(new URL(url).openConnection());
		try {
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			JiraConnection.setHeaders(conn, headers);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + "\n" + url);
			log.info("GET " + url + " #" + conn.getContentLength());
			istream = conn.getInputStream();
		}
		catch (IOException e) {
			// Also reached when getResponseCode itself throws. A non-empty error body becomes the
			// message of a new exception that wraps the original; an empty body rethrows the
			// original unchanged.
			InputStream estream = conn.getErrorStream();
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			int len = 0;
			if (estream != null) {
				byte[] buf = new byte[1000];
				while ((len = estream.read(buf)) != -1) {
					ostream.write(buf, 0, len);
				}
				estream.close();
			}
			conn.disconnect();
			if (ostream.size() != 0) {
				e = new IOException(new String(ostream.toByteArray(), "UTF-8"), e);
			}
			log.log(Level.SEVERE, "Download " + url + " failed.", e);
			throw e;
		}
		return istream;
	}
	
	@Override
	public int available() throws IOException {
		return ensureOpen().available();
	}

	@Override
	public void close() throws IOException {
		try {
			if (istream != null) {
				// Reads the body to its end before closing so the connection can be reused; errors
				// here are swallowed so the finally block still closes and disconnects.
				while (istream.read() >= 0)
					; // Clear connection
			}
		}
		catch (Exception e) {
		}
		finally {
			if (istream != null)
				istream.close();
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return super.markSupported();
	}

	@Override
	public int read() throws IOException {
		return ensureOpen().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return ensureOpen().read(b, off, len);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return ensureOpen().read(b);
	}

	@Override
	public synchronized void reset() throws IOException {
		ensureOpen().reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return ensureOpen().skip(n);
	}
	
	private static final Logger log = Logger.getLogger("LazyHttpInputStream");
}
