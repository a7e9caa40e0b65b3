// Stand-in for the host application's class com.torrinex.itol.db.Attachment (the host is not in this repo).
package com.torrinex.itol.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A file attached to an issue. An empty id means it is not uploaded yet; its content is then read
 * from the local file.
 */
public class Attachment {

	private String id = "";
	private String fileName = "";
	private String contentType = "";
	private long contentLength;
	private String url = "";
	private String thumbnailUrl = "";
	private Date lastModified = new Date();
	private File localFile;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = Default.value(id);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = Default.value(fileName);
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = Default.value(contentType);
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = Default.value(url);
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = Default.value(thumbnailUrl);
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	/**
	 * Opens the local file. The caller closes the stream.
	 */
	public InputStream getStream() throws IOException {
		if (localFile == null) {
			throw new FileNotFoundException("Attachment " + fileName + " has no local file.");
		}
		return new FileInputStream(localFile);
	}

	@Override
	public String toString() {
		return "[id=" + id + ", fileName=" + fileName + ", contentType=" + contentType + ", length=" + contentLength + "]";
	}
}
