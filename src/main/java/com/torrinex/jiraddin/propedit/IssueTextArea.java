/*
 * A wrapped-text JavaFX text area whose drag-and-drop and paste send files and clipboard images
 * through the Attachments object, then insert wiki-style references to the attachments that come
 * back. Plain text goes straight into the selection. Attachment work returns futures, and their
 * results reach the text only through insertFileNamesIntoTextArea, which posts the change to the
 * FX thread. setObservableAttachments can swap the Attachments target, and each later drop or
 * paste uses whichever target is current.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.Attachments;
import com.torrinex.itol.db.Attachment;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class IssueTextArea extends TextArea {

	private Logger log = Logger.getLogger("IssueTextArea");
	private Attachments attachments;
	
	public IssueTextArea(Attachments attachments) {
		this.attachments = attachments;
		init();
	}
	
	private void init() {
		setWrapText(true);
		setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				if (event.getGestureSource() != this && db.hasFiles()) {
					// Offering only COPY shows a copy cursor and leaves the dragged files where
					// they are.
					event.acceptTransferModes(TransferMode.COPY);
				}
				event.consume();
			}
		});
		
		setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (log.isLoggable(Level.FINE)) {
					log.fine("onDragDropped(");
				}
				boolean success = false;
				try {
					Dragboard db = event.getDragboard();
					if (db.hasFiles()) {
						List<File> files = db.getFiles();
						// Attachments are created asynchronously, so the handler returns before
						// the references appear; the names are inserted once the future completes.
						CompletableFuture<List<Attachment>> copies = attachments.dropFiles(files);
						copies.thenApply(f -> insertFileNamesIntoTextArea(f));
					}
					else if (db.hasString()) {
						replaceSelection(db.getString());
					}
					success = true;
				} finally {
					event.setDropCompleted(success);
					event.consume();
				}
				if (log.isLoggable(Level.FINE)) {
					log.fine(")onDragDropped");
				}
			}
		});
		
	}

	@Override
	public void paste() {
        if (log.isLoggable(Level.FINE)) log.fine("paste(");
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = clipboard.getContents(null);
        if (transferable != null) {
        	boolean isText = transferable.isDataFlavorSupported(DataFlavor.stringFlavor);
        	boolean isImage = transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor);
        	boolean isFiles = transferable != null && transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        	// Files win over text, and an image counts only when no text flavor is offered, so a
        	// clipboard carrying both image and text pastes as text.
        	if (isFiles || (isImage && !isText)) {
        		CompletableFuture<List<Attachment>> files = attachments.addAttachmentsFromClipboard();
				files.thenApply(f -> insertFileNamesIntoTextArea(f));
        	}
        	else if (isText) {
        		try {
        			String clipboardText = (String)transferable.getTransferData(DataFlavor.stringFlavor);
        			replaceSelection(clipboardText);
        		}
        		catch (Exception e) {log.log(Level.WARNING, "Failed to pase text from clipboard.", e); }
        	}
        	else {
        		// When the clipboard offers no files, image or text, the standard TextArea paste
        		// is used.
        		super.paste();
        	}
        }
        if (log.isLoggable(Level.FINE)) log.fine(")paste");
	}

	/**
	 * Returns Boolean only so it can serve as a thenApply function. Each link replaces the current
	 * selection, so several attachments land one after another. For example, shot.png becomes
	 * !shot.png|thumbnail! if Attachments.isImageFile accepts it, and log.txt otherwise becomes
	 * [^log.txt].
	 */
	private Boolean insertFileNamesIntoTextArea(List<Attachment> attachments) {
		// The future may complete off the FX thread, so the text change is posted to it.
		Platform.runLater(() -> {
			for (Attachment attachment : attachments) {
				String fileName = attachment.getFileName();
				String link = Attachments.isImageFile(fileName) ? "!" + fileName + "|thumbnail!" : ("[^" + fileName + "]");
				replaceSelection(link);
			}
		});
		return Boolean.TRUE;
	}

	public void setObservableAttachments(Attachments attachments) {
		this.attachments = attachments;
	}

}
