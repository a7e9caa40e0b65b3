// Stand-in for the host application's class com.torrinex.itol.db.HttpResponse (the host is not in this repo).
package com.torrinex.itol.db;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of HttpClient.sendAsync. A text body is in getContent(); any other body is in the temp
 * file of getFile(), and getContent() is "". The error message is "" for a 2xx status, the HTTP
 * reason for other statuses and the exception text when no response arrived (status 0).
 */
public class HttpResponse {

	int status;
	String errorMessage = "";
	String content = "";
	final List<String> headers = new ArrayList<>();
	File file;

	public int getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The response headers as "Key: value", keys capitalized as in "Content-Type".
	 */
	public List<String> getHeaders() {
		return headers;
	}

	/**
	 * The file holding a non-text body; an empty body gives a new empty temp file.
	 */
	public synchronized File getFile() {
		if (file == null) {
			try {
				file = Files.createTempFile("http", ".tmp").toFile();
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return file;
	}

	@Override
	public String toString() {
		return "[status=" + status + ", errorMessage=" + errorMessage + ", file=" + file + "]";
	}
}
