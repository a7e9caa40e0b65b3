package com.torrinex.jiraddin.connect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives an InputStream, for example of an attachment file, a name, content type and length.
 */
public class ContentStreamWrapper extends ContentStream {

	private final InputStream istream;

	public ContentStreamWrapper(InputStream istream, String name, String contentType, long contentLength) {
		super(name, contentType, contentLength);
		this.istream = istream;
	}

	@Override
	public int read() throws IOException {
		return istream.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return istream.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return istream.skip(n);
	}

	@Override
	public int available() throws IOException {
		return istream.available();
	}

	@Override
	public void close() throws IOException {
		istream.close();
	}
}
