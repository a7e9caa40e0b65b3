/*
 * Drives the text editors of an IssueTaskPane through Fx: description, notes with an access level,
 * a custom text area with a preview, and the History tabs. Pastes go through the system clipboard:
 * a file list or an image becomes an attachment, and a reference to it is appended to the text.
 * Saved results are checked on the issue read back and, for notes, in its comments HTML. Content
 * in WebViews is polled with Fx.until, because it shows up after the pane is built.
 */
package com.torrinex.jiraddin.propedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.JiraFixture;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;


/** Description, notes, the custom text area and the history, driven as in the task pane. */
class TextEditorsTest extends JiraFixture {

	/**
	 * First TextArea under the node.
	 */
	static TextArea area(Node node) {
		return Fx.first(node, TextArea.class, t -> true);
	}

	/**
	 * The comments HTML of the issue's history.
	 */
	static String comments(Issue issue) throws Exception {
		return history(issue).getCommentsHtml();
	}

	@Test
	void descriptionAndNotes() throws Exception {
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		Fx.run(() -> {
			// The description is typed straight into the grid editor, with no "..." page.
			area(pane.getEditor(Issue.DESCRIPTION).getNode()).setText("New description");
			Node notes = pane.getEditor("IssueProperty.Notes").getNode();
			area(notes).setText("A note for developers");
			// The first ComboBox in the notes editor is its access level.
			ComboBox<IdName> access = Fx.first(notes, ComboBox.class, c -> true);
			access.getSelectionModel().select(access.getItems().stream().filter(i -> i.getName().equals("Developers")).findFirst().get());
		});
		Issue back = Fx.save(pane);
		assertEquals("New description", back.getDescription());
		// The note shows in the comments with "(Developers)" before its text.
		assertTrue(comments(back).matches("(?s).*\\(Developers\\).*A note for developers.*"), comments(back));
	}

	@Test
	void pastedFileBecomesAttachment() throws Exception {
		// in the service desk, whose notes are internal by default
		Issue issue = srv.createIssue("With a file", "See", null, null, cb());
		// No project is set here, yet the id read back starts with "SD".
		srv.validateIssue(issue);
		IssueTaskPane pane = Fx.pane(srv, issue);
		// A real file in a fresh temporary folder, since a file list holds paths.
		File file = Files.createTempDirectory("paste").resolve("log.txt").toFile();
		Files.writeString(file.toPath(), "log text");
		TextArea text = Fx.call(() -> area(pane.getEditor(Issue.DESCRIPTION).getNode()));
		paste(text, DataFlavor.javaFileListFlavor, List.of(file));
		// Pasting a file appends an attachment reference, [^log.txt], to the text.
		Fx.until(text::getText, t -> t.equals("See[^log.txt]"));
		// an image becomes a thumbnail reference
		paste(text, DataFlavor.imageFlavor, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		// substring(14) drops "See[^log.txt]!" (3 + 10 + 1 characters), and the replace drops the
		// thumbnail suffix, leaving the image file name.
		String image = Fx.until(text::getText, t -> t.matches("See\\[\\^log.txt\\]!image-[-0-9]+\\.png\\|thumbnail!")).substring(14).replace("|thumbnail!", "");
		Issue back = Fx.save(pane);
		assertEquals("SD", back.getId().substring(0, 2));
		assertEquals(Fx.call(text::getText), back.getDescription());
		// Sorted, the generated image name ("image-…") comes before "log.txt".
		assertEquals(List.of(image, "log.txt"), back.getAttachments().stream().map(a -> a.getFileName()).sorted().toList());
	}

	/** Puts the data on the clipboard and pastes it at the end of the text. */
	static void paste(TextArea text, DataFlavor flavor, Object data) throws Exception {
		// The clipboard content offers only the one flavor and gives the same data for it. No
		// owner is passed.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return f.equals(flavor);
			}

			public Object getTransferData(DataFlavor f) {
				return data;
			}
		}, null);
		Fx.run(() -> {
			// Moving the caret to the end makes the paste append.
			text.end();
			text.paste();
		});
	}

	@Test
	void customTextArea() throws Exception {
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		// The grid editor node is taken before the page opens; it holds the preview WebView.
		Node view = pane.getEditor("customfield_10105").getNode();
		TextArea text = Fx.open(pane, "customfield_10105", TextArea.class, t -> true);
		Fx.run(() -> {
			text.setText("Call back *today*");
			Fx.back(pane);
		});
		// Back stores the raw markup text in the issue.
		assertEquals("Call back *today*", pane.getIssue().getPropertyString("customfield_10105", ""));
		WebView preview = Fx.first(view, WebView.class, w -> true);
		// The preview renders *today* as <b>today</b>. The body may not exist yet, hence the guard
		// in the script.
		Fx.until(() -> (String) preview.getEngine().executeScript("document.body ? document.body.innerHTML : ''"), h -> h.contains("<b>today</b>"));
		assertEquals("Call back *today*", Fx.save(pane).getPropertyString("customfield_10105", ""));
	}

	@Test
	void history() throws Exception {
		// The History editor's node is a TabPane.
		TabPane tabs = (TabPane) Fx.pane(srv, "DEMO-1").getEditor("IssueProperty.History").getNode();
		// One WebView is taken from each tab's content.
		List<WebView> views = Fx.call(() -> tabs.getTabs().stream().map(t -> Fx.first(t.getContent(), WebView.class, w -> true)).toList());
		// The tabs are "Comments" and "Work log", in that order.
		assertEquals(List.of("Comments", "Work log"), Fx.call(() -> tabs.getTabs().stream().map(Tab::getText).toList()));
		// Polls the body text until a known comment, and then a known work log entry, appear.
		Fx.until(() -> (String) views.get(0).getEngine().executeScript("document.body ? document.body.textContent : ''"), t -> t.contains("I can reproduce this with any user."));
		Fx.until(() -> (String) views.get(1).getEngine().executeScript("document.body ? document.body.textContent : ''"), t -> t.contains("Analysis"));
	}
}
