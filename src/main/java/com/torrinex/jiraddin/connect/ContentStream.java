package com.torrinex.jiraddin.connect;

import java.io.InputStream;

/**
 * An InputStream that also tells the name, content type and length of its content, as needed for
 * uploads and downloads.
 */
public abstract class ContentStream extends InputStream {

	protected String name;
	protected String contentType;
	protected long contentLength;

	protected ContentStream() {
		this("", "", -1);
	}

	protected ContentStream(String name, String contentType, long contentLength) {
		this.name = name != null ? name : "";
		this.contentType = contentType != null ? contentType : "";
		this.contentLength = contentLength;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * -1 when unknown.
	 */
	public long getContentLength() {
		return contentLength;
	}

	@Override
	public String toString() {
		// Reads the fields only, so a lazy stream is not opened by logging.
		return "[" + name + ", " + contentType + ", " + contentLength + "]";
	}
}
