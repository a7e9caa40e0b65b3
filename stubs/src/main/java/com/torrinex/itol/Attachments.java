// Stand-in for the host application's class com.torrinex.itol.Attachments (the host is not in this repo).
package com.torrinex.itol;

import com.torrinex.itol.db.Attachment;
import com.torrinex.itol.db.Issue;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Adds files to the attachments of the issue shown in a task pane. The files are copied to a
 * temporary folder first, so the issue keeps them as they were when dropped.
 */
public class Attachments {

	private static final Logger log = Logger.getLogger("Attachments");
	private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "bmp", "svg", "webp", "tif", "tiff");

	private final IssueTaskPane taskPane;

	public Attachments(IssueTaskPane taskPane) {
		this.taskPane = taskPane;
	}

	public static boolean isImageFile(String fileName) {
		int p = fileName.lastIndexOf('.');
		return p >= 0 && IMAGE_EXTENSIONS.contains(fileName.substring(p + 1).toLowerCase(Locale.ROOT));
	}

	/**
	 * Copies the files (folders are skipped) and adds them as new attachments to the issue. The
	 * future gives the added attachments; on failure the error is shown in the task pane.
	 */
	public CompletableFuture<List<Attachment>> dropFiles(List<File> files) {
		Issue issue = taskPane.getIssue();
		List<File> sources = new ArrayList<>(files);
		CompletableFuture<List<Attachment>> ret = CompletableFuture.supplyAsync(() -> {
			List<Attachment> added = new ArrayList<>();
			try {
				Path dir = Files.createTempDirectory("attachments");
				dir.toFile().deleteOnExit();
				for (File source : sources) {
					if (source.isFile()) {
						Path target = Files.copy(source.toPath(), dir.resolve(source.getName()));
						target.toFile().deleteOnExit();
						added.add(makeAttachment(target.toFile()));
					}
				}
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			issue.getAttachments().addAll(added);
			log.info("Added attachments " + added);
			return added;
		});
		ret.whenComplete((added, ex) -> {
			if (ex != null) {
				taskPane.showMessageBoxError("Failed to add attachments: " + ex.getMessage());
			}
		});
		return ret;
	}

	/**
	 * Adds the files, or the image, of the system clipboard.
	 */
	@SuppressWarnings("unchecked")
	public CompletableFuture<List<Attachment>> addAttachmentsFromClipboard() {
		try {
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return dropFiles((List<File>) t.getTransferData(DataFlavor.javaFileListFlavor));
			}
			if (t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);
				BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bimage.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
				String name = "image-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".png";
				File file = Files.createTempDirectory("clipboard").resolve(name).toFile();
				ImageIO.write(bimage, "png", file);
				file.deleteOnExit();
				file.getParentFile().deleteOnExit();
				return dropFiles(List.of(file));
			}
			return CompletableFuture.completedFuture(new ArrayList<>());
		}
		catch (Exception e) {
			taskPane.showMessageBoxError("Failed to paste attachments: " + e);
			return CompletableFuture.failedFuture(e);
		}
	}

	private static Attachment makeAttachment(File file) {
		Attachment att = new Attachment();
		att.setFileName(file.getName());
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		att.setContentType(contentType != null ? contentType : "application/octet-stream");
		att.setContentLength(file.length());
		att.setLocalFile(file);
		return att;
	}
}
