package com.torrinex.jiraddin.connect;

import com.torrinex.itol.db.Default;
import com.torrinex.itol.db.HttpClient;
import com.torrinex.itol.db.HttpResponse;
import com.torrinex.itol.db.ProgressCallback;
import com.torrinex.jiraddin.AvatarIcons;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.JiraProfile;
import com.torrinex.jiraddin.LabelCache;
import com.torrinex.jiraddin.LabelCaches;
import com.torrinex.jiraddin.data.FieldClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javafx.scene.image.Image;

import org.json.JSONObject;
import org.json.XML;

/**
 * HTTP like access to Jira services.
 * 
 */
public class JiraConnection {
	/**
	 * Caps both the JVM-wide keep-alive connection limit set below and, doubled, the worker pool
	 * size.
	 */
	public static final int NB_OF_CONNECTIONS = 10;

	private ThreadPoolExecutor tpool;
	private String serviceUrl;
	private String apiUrl;
	private String authHeader;
	private AvatarIcons avatarIcons;
	private boolean disallowImagesFromGravatar;
	private LabelCaches labelCaches;
	private File tempDir;
	private Logger log = Logger.getLogger("JiraConnection");

	private static final String CONTENT_TYPE_ = "Content-Type: ";
	private static final String CONTENT_TYPE_JSON = "Content-Type: application/json";
	private static final String CONTENT_TYPE_MULTIPART_ = "Content-Type: multipart/form-data; boundary=";
	private static final String CONTENT_TRANSFER_ENCODING_BINARY = "Content-Transfer-Encoding: binary";
	private static final String AUTHORIZATION_BASIC_ = "Authorization: Basic ";
	private static final String X_Atlassian_Token_no_check = "X-Atlassian-Token: no-check";
	private static final String CRLF = "\r\n";

	public JiraConnection(JiraProfile profile) {
		// This system property applies to every HttpURLConnection in the JVM, not only to this
		// instance.
		System.setProperty("http.maxConnections", Integer.toString(NB_OF_CONNECTIONS));

		// A cached pool hands tasks straight to threads without queueing them. With the maximum
		// lowered to 20, a 21st concurrent task is rejected and goes to the handler below.
		tpool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		tpool.setMaximumPoolSize(NB_OF_CONNECTIONS * 2);
		// The submitting thread sleeps 123 ms and resubmits, which may recurse into this handler,
		// so callers block until a worker frees up. If interrupted, the task is refused and the
		// interrupt flag is kept.
		tpool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					Thread.sleep(123);
					executor.execute(r);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RejectedExecutionException(e);
				}
			}
		});

		String serviceUrl = profile.getServiceUrl();
		String userName = profile.getUserName();
		String encryptedPassword = profile.getEncryptedPassword();

		if (!serviceUrl.endsWith("/"))
			serviceUrl += "/";
		this.serviceUrl = serviceUrl;
		this.apiUrl = serviceUrl + "rest/api/2/";

		try {
			authHeader = AUTHORIZATION_BASIC_ + HttpClient.makeBasicAuthenticationHeader(userName, encryptedPassword);
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		this.disallowImagesFromGravatar = profile.isDisallowImagesFromGravatar();

		this.avatarIcons = new AvatarIcons(this);
		this.labelCaches = new LabelCaches(this);
		// Downloaded temporary files go under <profile temp dir>/HTTP. The result of mkdirs is not
		// checked.
		this.tempDir = new File(profile.getTempDir(), "HTTP");
		tempDir.mkdirs();
	}

	/**
	 * Renders a string of Jira wiki markup to html asynchronously.
	 * 
	 * @param unrenderedMarkup
	 *            Text to be rendered
	 * @param cb
	 *            Progress callback
	 * @return future of the rendered text
	 */
	public CompletableFuture<String> render(String unrenderedMarkup, ProgressCallback cb) {
		return render(unrenderedMarkup, "", cb);
	}

	/**
	 * Renders a string of Jira wiki markup to html asynchronously.
	 * 
	 * @param unrenderedMarkup
	 *            Text to be rendered
	 * @param issueKey
	 *            (Optional) issue key, not used
	 * @param cb
	 *            Progress callback
	 * @return future of the rendered text
	 */
	public CompletableFuture<String> render(String unrenderedMarkup, String issueKey, ProgressCallback cb) {
		CompletableFuture<String> ret = null;
		// Empty markup sends no request. The future is already complete with "" and cb is finished
		// here.
		if (Default.value(unrenderedMarkup).isEmpty()) {
			ret = new CompletableFuture<String>();
			ret.complete("");
			cb.setFinished();
		}
		else {
			String issueParam = "";
			// issueParam is always empty, so this posts to serviceUrl + "rest/api/1.0/render"
			// rather than under apiUrl.
			String uri = serviceUrl + "rest/api/1.0/" + issueParam + "render";
			JSONObject param = new JSONObject();
			param.put("rendererType", "atlassian-wiki-renderer");
			param.put("unrenderedMarkup", unrenderedMarkup);
			param.put("issueKey", "");
			String text = param.toString();
			String[] headers = new String[] { authHeader, CONTENT_TYPE_JSON };
			CompletableFuture<HttpResponse> respAsync = HttpClient.sendAsync(uri, "POST", headers, text, cb, tpool);
			// A non-2xx status fails the returned future with an IllegalStateException.
			ret = respAsync.thenApply(resp -> checkResponseForError(resp));
		}
		return ret;
	}

	/**
	 * Creates URL of a issue in Jira web ui
	 * 
	 * @param issueId
	 *            issue id or key
	 * @return URL
	 */
	public String getIssueBrowserUrl(String issueId) {
		return serviceUrl + "browse/" + issueId;
	}

	/**
	 * Creates URL of a issue search in Jira web ui
	 * 
	 * @param jql
	 *            JQL query
	 * @return URL
	 */

	public String getSearchIssuesUrl(String jql) {
		// Returns "" if encoding fails.
		String uri = "";
		try {
			uri = serviceUrl + "secure/IssueNavigator.jspa?reset=true&jqlQuery=" + URLEncoder.encode(jql, "UTF-8");
		}
		catch (Exception e) {
			log.log(Level.SEVERE, "Failed to create search url for jql=" + jql, e);
		}
		return uri;
	}

	/**
	 * Creates URL of the Jira help page for texteffects.
	 * 
	 * @return URL
	 */
	public String getHelpUrl() {
		return serviceUrl + "secure/WikiRendererHelpAction.jspa?section=texteffects";
	}

	/**
	 * Creates URL for the user profile page in Jira
	 * 
	 * @param name
	 *            user name
	 * @return URL
	 */
	public String getUserProfileUrl(String name) {
		String url = "";
		try {
			url = serviceUrl + "secure/ViewProfile.jspa?name=" + URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "Failed to create url for name=" + name, e);
		}
		return url;
	}

	/**
	 * Creates URL for the group profile page in Jira
	 * 
	 * @param name
	 *            group name
	 * @return URL
	 */
	public String getGroupProfileUrl(String name) {
		String url = "";
		try {
			url = serviceUrl + "secure/ViewGroup.jspa?name=" + URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "Failed to create url for name=" + name, e);
		}
		return url;
	}

	/**
	 * Creates URL for the project summary page in Jira
	 * 
	 * @param name
	 *            project key
	 * @return URL
	 */
	public String getProjectSummaryUrl(String name) {
		String url = "";
		try {
			url = serviceUrl + "plugins/servlet/project-config/" + URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "Failed to create url for name=" + name, e);
		}
		return url;
	}

	/**
	 * Asynchronous post to a Jira REST service
	 * 
	 * @param res
	 *            the resource path.
	 * @param msg
	 *            the message
	 * @return Response object
	 */
	public CompletableFuture<JSObject> post(String res, JSObject msg, ProgressCallback cb) {
		return send("POST", res, msg, cb);
	}

	/**
	 * Asynchronous put to a Jira REST service
	 * 
	 * @param res
	 *            the resource path.
	 * @param msg
	 *            the message
	 * @return Response object
	 */
	public CompletableFuture<JSObject> put(String res, JSObject msg, ProgressCallback cb) {
		return send("PUT", res, msg, cb);
	}

	/**
	 * Asynchronous get to a Jira REST service
	 * 
	 * @param res
	 *            the resource path.
	 * @return Response object
	 */
	public CompletableFuture<JSObject> get(String res, ProgressCallback cb) {
		return send("GET", res, null, cb);
	}

	/**
	 * Asynchronous delete to a Jira REST service
	 * 
	 * @param res
	 *            the resource path.
	 * @return Response object
	 */
	public CompletableFuture<JSObject> delete(String res, ProgressCallback cb) {
		return send("DELETE", res, null, cb);
	}

	/**
	 * Downloads from a Jira REST service.
	 * 
	 * @param res
	 *            the resource path.
	 * @return stream that connects on first access
	 */
	public ContentStream download(String res) {
		// No request is made here. The GET is sent on the first read or query of the returned
		// stream.
		String u = makeAbsoluteUrl(res);
		return new LazyHttpInputStream(u, authHeader);
	}

	/**
	 * Download an attachment. The file is downloaded to the temp folder and the file is returned. The caller has to
	 * move or delete the file.
	 * 
	 * @param res
	 *            the resource path or URL
	 * @param cb
	 *            progress callback
	 * @return future of the downloaded temporary file
	 * @throws Exception
	 */
	public CompletableFuture<File> downloadAttachment(String res, ProgressCallback cb) throws Exception {
		CompletableFuture<File> fret = null;
		String url = makeAbsoluteUrl(res);
		String[] headers = new String[] { authHeader, "Accept: */*" };

		fret = HttpClient.sendAsync(url, "GET", headers, null, cb, tpool).thenCompose(resp -> {
			CompletableFuture<File> finner = new CompletableFuture<>();
			File tempFile = null;
			try {
				// A transport error fails the future before any temporary file is created.
				if (!resp.getErrorMessage().isEmpty())
					throw new IOException(resp.getErrorMessage());
				// This already creates an empty file, so the move below needs REPLACE_EXISTING,
				// and writing with CREATE alone has nothing to truncate.
				tempFile = File.createTempFile("itol", ".tmp", tempDir);
				if (!resp.getContent().isEmpty()) {
					String charset = "UTF-8";
					String contentType = "";
					// Only the first header starting with "Content-Type" counts, matched
					// case-sensitively.
					for (String header : resp.getHeaders()) {
						if (header.startsWith("Content-Type")) {
							contentType = header;
							break;
						}
					}
					// Text content is re-encoded in the response charset, defaulting to UTF-8. For
					// example, "Content-Type: text/plain; charset=ISO-8859-1" yields "ISO-8859-1".
					int p = contentType.indexOf("charset=");
					if (p >= 0) {
						p = contentType.indexOf("=", p);
						if (p >= 0) {
							charset = contentType.substring(p + 1);
						}
					}
					Files.write(tempFile.toPath(), resp.getContent().getBytes(charset), StandardOpenOption.CREATE);
				}
				else {
					// An empty text body means the body was received into a file, which is moved
					// into tempDir.
					Files.move(resp.getFile().toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finner.complete(tempFile);
			}
			catch (Exception ex) {
				if (tempFile != null)
					tempFile.delete();
				finner.completeExceptionally(ex);
			}
			return finner;
		});

		return fret;
	}

	/**
	 * Asynchronously uploads to a Jira REST service
	 * 
	 * @param res
	 *            the resource path.
	 * @param ustream
	 *            upload stream
	 * @param cb
	 *            progress callback
	 * @return the returned JSON data as object.
	 */
	public CompletableFuture<JSObject> upload(String res, ContentStream ustream, ProgressCallback cb) {
		// The blocking upload runs on the pool. Its RuntimeException fails the returned future.
		return CompletableFuture.supplyAsync(() -> uploadSync(res, ustream, cb), tpool);
	}

	private JSObject uploadSync(String res, ContentStream ustream, ProgressCallback cb) throws RuntimeException {

		if (log.isLoggable(Level.FINE))
			log.fine("uploadSync(" + res);

		JSObject ret = null;
		String u = makeAbsoluteUrl(res);

		Reader reader = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(u).openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			String[] headers = new String[] { //
					authHeader, //
					X_Atlassian_Token_no_check, //
					"Accept-Encoding: gzip",
					"Accept: application/json" };

			setHeaders(conn, headers);

			// Progress is weighted 90% for sending and 10% for receiving. Sending progress is
			// counted in bytes against the content length.
			ProgressCallback cbUpload = cb.createChild(0.9);
			double uploadTotal = ustream.getContentLength();
			cbUpload.setTotal(uploadTotal);

			OutputStream ostream = null;
			try {
				// The multipart Content-Type must be set before getOutputStream, because request
				// properties cannot be changed once the connection is open.
				String boundary = beginMultiPart(conn);
				ostream = conn.getOutputStream();
				copyStream(ostream, boundary, ustream, cbUpload);
				endMultiPart(ostream, boundary);
			}
			finally {
				if (ostream != null) {
					try {
						// The body must be complete and closed before getResponseCode sends the
						// request and waits.
						ostream.close();
					}
					catch (Exception ingnore) {
					}
				}
				cbUpload.setFinished();
			}

			ProgressCallback cbRecv = cb.createChild(0.1);
			cbRecv.incrProgress(0.1);
			// Only 200 counts as success here, unlike checkResponseForError, which accepts any 2xx
			// status.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + "\n" + apiUrl);

			String contentEncoding = conn.getHeaderField("Content-Encoding");
			// Gzip is requested above, and HttpURLConnection does not inflate it, so the stream is
			// wrapped by hand.
			boolean gzip = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");

			InputStream istream = conn.getInputStream();
			if (gzip)
				istream = new GZIPInputStream(istream);
			reader = new InputStreamReader(istream, "UTF-8");

			StringBuilder sbuf = new StringBuilder();
			char[] buf = new char[10000];
			int len = 0;
			while ((len = reader.read(buf)) != -1)
				sbuf.append(buf, 0, len);

			cbRecv.setFinished();

			ret = new JSObject(sbuf.toString());
		}
		catch (Throwable e) {
			InputStream estream = conn != null ? conn.getErrorStream() : null;
			if (estream != null) {
				try {
					// Drain the error stream so the connection can be reused
					while (estream.read() >= 0) {
					}
				}
				catch (Exception ignore) {
				}
			}
			// Every failure reaches the caller as a RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
		finally {
			if (reader != null)
				try {
					reader.close();
				}
				catch (IOException ignore) {
				}
			if (conn != null)
				conn.disconnect();
			// The parent callback is finished on both success and failure.
			cb.setFinished();
		}

		return ret;
	}

	/**
	 * Writes one file part and always closes ustream, even when writing fails.
	 */
	private void copyStream(OutputStream ostream, String boundary, ContentStream ustream, ProgressCallback cb) throws IOException {
		if (log.isLoggable(Level.INFO))
			log.info("Start upload " + ustream.getName() + ", #bytes=" + ustream.getContentLength());
		long t1 = System.currentTimeMillis();
		try {
			beginFilePart(ostream, boundary, "file", ustream.getName());
			byte[] buf = new byte[10000];
			int len = 0;
			int total = 0;
			while ((len = ustream.read(buf)) != -1) {
				ostream.write(buf, 0, len);
				cb.incrProgress(len);
				total += len;
				if (log.isLoggable(Level.FINE))
					log.fine("uploaded #bytes=" + total);
			}
			endFilePart(ostream, boundary);
		}
		finally {
			if (ustream != null)
				try {
					ustream.close();
				}
				catch (IOException ignore) {
				}
		}
		long t2 = System.currentTimeMillis();
		if (log.isLoggable(Level.INFO))
			log.info("[" + (t2 - t1) + "] End upload " + ustream.getName() + ", #bytes=" + ustream.getContentLength());
	}

	private String beginMultiPart(HttpURLConnection conn) throws IOException {
		// A fixed boundary. It must not occur inside the uploaded bytes. The header carries it
		// bare, while body delimiters prefix "--".
		String boundary = "------------------------1f509c7186145eed";
		String[] headers = new String[] { CONTENT_TYPE_MULTIPART_ + boundary };
		setHeaders(conn, headers);
		return boundary;
	}

	private void endMultiPart(OutputStream ostream, String boundary) throws IOException {
		// Flushing before and after each short-lived writer keeps text and raw file bytes in order
		// on the stream. These writers are not closed, because closing them would close the
		// request stream.
		ostream.flush();
		Writer writer = new OutputStreamWriter(ostream, "UTF-8");
		writer.append("--").append(boundary).append("--").append(CRLF);
		writer.flush();
	}

	private void beginFilePart(OutputStream ostream, String boundary, String fieldName, String fileName) throws IOException {
		ostream.flush();
		Writer writer = new OutputStreamWriter(ostream, "UTF-8");
		writer.append("--" + boundary).append(CRLF);
		writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(CRLF);
		// The type is guessed from the file extension, falling back to application/octet-stream.
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null || contentType.isEmpty()) {
			contentType = "application/octet-stream";
		}
		writer.append(CONTENT_TYPE_).append(contentType).append(CRLF);
		writer.append(CONTENT_TRANSFER_ENCODING_BINARY).append(CRLF);
		writer.append(CRLF);
		writer.flush();
	}

	private void endFilePart(OutputStream ostream, String boundary) throws IOException {
		ostream.flush();
		Writer writer = new OutputStreamWriter(ostream, "UTF-8");
		writer.append(CRLF);
		writer.flush();
	}

	/**
	 * Adds the headers to the connection.
	 * 
	 * @param conn
	 *            Connection object
	 * @param headers
	 *            Array of header strings with format "key:value"
	 */
	public static void setHeaders(HttpURLConnection conn, String[] headers) {
		for (String header : headers) {
			int p = header.indexOf(":");
			String key = header.trim();
			String value = "";
			if (p >= 0) {
				key = header.substring(0, p).trim();
				value = header.substring(p + 1).trim();
			}
			conn.setRequestProperty(key, value);
		}
	}

	private String makeAbsoluteUrl(String res) {
		String u = "";
		// Anything starting with "http" in any case and longer than 4 characters is used
		// unchanged. A leading "/" resolves against serviceUrl, e.g. "/secure/x" becomes
		// serviceUrl + "secure/x". Anything else resolves against apiUrl, e.g. "issue/ABC-1".
		if (res.length() > 4 && res.substring(0, 4).equalsIgnoreCase("http")) {
			u = res;
		}
		else if (res.startsWith("/")) {
			u = serviceUrl + res.substring(1);
		}
		else {
			u = apiUrl + res;
		}
		return u;
	}

	private CompletableFuture<JSObject> send(String method, String res, JSObject msg, ProgressCallback progressCallback) {
		String uri = makeAbsoluteUrl(res);
		if (disallowImagesFromGravatar && uri.startsWith("http://www.gravatar.com")) {
			CompletableFuture<JSObject> fobj = new CompletableFuture<JSObject>();
			fobj.completeExceptionally( //
					new IllegalStateException("Access to http://www.gravatar.com is not allowed."));
			return fobj;
		}
		String text = msg != null ? msg.toString() : null;
		String[] headers = new String[] { authHeader, CONTENT_TYPE_JSON };
		CompletableFuture<HttpResponse> fresp = HttpClient.sendAsync(uri, method, headers, text, progressCallback, tpool);
		CompletableFuture<JSObject> fobj = fresp.thenApply((HttpResponse resp) -> {
			String rtext = checkResponseForError(resp);
			JSObject ret = null;
			long t1 = System.currentTimeMillis();
			// XML responses are converted to JSON so callers always get a JSObject.
			if (rtext.startsWith("<?xml")) {
				ret = new JSObject(XML.toJSONObject(rtext));
			}
			else {
				ret = new JSObject(rtext);
			}

			long t2 = System.currentTimeMillis();
			if (log.isLoggable(Level.INFO))
				log.info("[" + (t2 - t1) + "] Parsed response to JSObject");
			return ret;
		});
		return fobj;
	}

	private String checkResponseForError(HttpResponse resp) {
		// Integer division keeps 200 to 299. For example, 404 / 100 = 4 throws, with the status,
		// error message and body in the message.
		if (resp.getStatus() / 100 != 2) {
			String message = resp.getErrorMessage();
			String content = resp.getContent();
			throw new IllegalStateException("HTTP " + resp.getStatus() + "\n" + message + "\n" + content);
		}
		return resp.getContent();
	}

	/**
	 * Starts the download of an image and returns a CompletableFuture object. The image is set on
	 * the idn object when the download has completed.
	 * 
	 * @param idn
	 *            IdName object that will be populated with the image.
	 * @param cb
	 *            Image read callback
	 * @return future
	 */
	public CompletableFuture<Void> readImage(IdNameUrl idn, ProgressCallback cb) {
		CompletableFuture<Image> fimage = avatarIcons.add(idn.getUrl());
		CompletableFuture<Void> ret = fimage.thenApply(image -> {
			idn.setImage(image);
			cb.setFinished();
			return null;
		});
		return ret;
	}

	/**
	 * Read images for an array of IdNameUrl objects. When all object are updated with the images the given result object
	 * is returned. The result object is already present even if the import of the images is not finished.
	 * 
	 * @param <T>
	 *            type of the result object
	 * 
	 * @param idns
	 *            Array
	 * @param retval
	 *            object to be returned
	 * @param cb
	 *            progress callback
	 * @return future
	 */
	public <T> CompletableFuture<T> readImagesAndReturn(Collection<? extends IdNameUrl> idns, T retval, ProgressCallback cb) {
		if (log.isLoggable(Level.FINE))
			log.fine("readImagesAndReturn(" + idns);

		CompletableFuture<T> fret = null;
		List<CompletableFuture<Void>> lazyReadImages = new ArrayList<>();
		for (IdNameUrl idn : idns) {
			// Null entries and entries that already have an image are skipped. Each child weight
			// is still 1/size of the whole collection, so 4 entries with 1 to load give that child
			// 0.25.
			if (idn != null && idn.getImage() == null)
				lazyReadImages.add(readImage(idn, cb.createChild(1.0 / idns.size())));
		}

		fret = new CompletableFuture<>();
		// retval is already complete. When images are pending, the returned future waits for all
		// of them instead.
		fret.complete(retval);

		if (lazyReadImages.isEmpty()) {
			cb.setFinished();
		}
		else {
			CompletableFuture<T> fcompleted = fret;
			// allOf fails if any image load fails, so one failed image also fails the returned
			// future.
			CompletableFuture<Void> fimages = CompletableFuture.allOf(lazyReadImages.toArray(new CompletableFuture[0]));

			CompletableFuture<T> fall = fimages.thenCompose(unused -> {
				return fcompleted;
			});

			fret = fall;
		}

		if (log.isLoggable(Level.FINE))
			log.fine(")readImagesAndReturn=" + fret);
		return fret;
	}

	/**
	 * Returns the label cache for labels of the given class.
	 * 
	 * @param pclass
	 *            Enumerated data class
	 * @return Label cache instance
	 */
	public LabelCache getLabelCache(FieldClass pclass) {
		return labelCaches.get(pclass);
	}

	/**
	 * Returns the executor which is used to send requests.
	 * 
	 * @return ThreadPool executor.
	 */
	public Executor getExecutor() {
		return tpool;
	}

}
